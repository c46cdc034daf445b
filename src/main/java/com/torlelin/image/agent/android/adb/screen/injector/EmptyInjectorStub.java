/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

class EmptyInjectorStub {
}
