/*
 * Empty package-private class with no members or behavior.
 */
package com.torlelin.device.dump;

class Placeholder
{
}
