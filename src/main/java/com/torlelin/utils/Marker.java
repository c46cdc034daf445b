/*
 * Package-private empty class with no fields, methods or behavior.
 */
package com.torlelin.utils;

class Marker {}
