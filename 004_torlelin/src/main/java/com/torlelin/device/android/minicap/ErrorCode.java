/*
 * Status codes whose numeric value is the declaration position, so the numbering depends on
 * constant order.
 */
package com.torlelin.device.android.minicap;

enum ErrorCode {
	E_NO_ERROR,
	E_NOT_MODIFIED,
	E_DISPATCH_FAILED,
	E_ILLEGAL_ARGUMENT,
	E_OPERATION_FAILED,
	E_NOT_YET_READY,
	E_MODIFIED,
	E_NOT_GIVEN,
	
	E_UNHANDLED_ERROR,
	E_EXCEPITON_IN_READING;

	/**
	 * Equals ordinal(), so E_NO_ERROR is 0 and E_NOT_GIVEN is 7.
	 */
	private int value = ordinal();
	
	@Override
	final public String toString() {
		return name() + '(' + value + ')';
	}
	
	/**
	 * Matches by ordinal; a number outside 0 to 9, such as -1 or 10, yields E_UNHANDLED_ERROR.
	 */
	final static public ErrorCode fromValue(final int value) {
		for (final ErrorCode current : values()) {
			if (value == current.ordinal()) {
				return current;
			}
		}
		
		return E_UNHANDLED_ERROR;
	}
}
