/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.torlelin.utils;

class EmptyHolder {
}
