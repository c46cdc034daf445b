/*
 * Declares an empty package-private class with no members.
 */
package com.torlelin.licenseutil;

class EmptyLicensePlaceholder {

}
