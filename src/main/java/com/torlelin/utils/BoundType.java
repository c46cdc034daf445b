package com.torlelin.utils;

/**
 * Which of the matches found at several depths to keep: all of them, the shallowest (Max) or the
 * deepest (Min).
 */
public enum BoundType {
	All,
	Max,
	Min
}
