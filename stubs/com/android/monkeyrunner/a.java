// Stand-in for com.android.monkeyrunner.a (monkeyrunner, not served by Maven Central): the phase of
// a touch or key press that an injector sends.
package com.android.monkeyrunner;

public enum a {
	DOWN, UP, DOWN_AND_UP
}
