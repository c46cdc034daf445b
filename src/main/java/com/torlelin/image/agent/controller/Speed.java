/*
 * Three swipe speed levels; ExecutionConfig defaults to NORMAL.
 */
package com.torlelin.image.agent.controller;

public enum Speed {
	FAST,
	NORMAL,
	SLOW
}
