/*
 * Multiplier roles; NO_ROLL means neither leader nor follower.
 */
package com.torlelin.image.multiplier;

public enum Role {

	LEADER, FOLLOWER, NO_ROLL
}
