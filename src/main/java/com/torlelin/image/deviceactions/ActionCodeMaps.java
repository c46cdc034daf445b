/*
 * Lookup tables that turn policy and mode codes into the case numbers the executor switches on,
 * indexed by code minus one. A slot left unset stays 0, so that code reaches the switch's default
 * branch.
 */
package com.torlelin.image.deviceactions;

final class ActionCodeMaps {

	static final int[] policyMap = new int[ExecutionPolicy.getPolicies().length];
	static final int[] modeMap;
	static {
		try {
			policyMap[ExecutionPolicy.POLICY_ONE - 1] = 1;
		} catch (NoSuchFieldError e1) {
		}
		try {
			policyMap[ExecutionPolicy.POLICY_TWO - 1] = 2;
		} catch (NoSuchFieldError e1) {
		}
		try {
			policyMap[ExecutionPolicy.POLICY_WINDOWS_PHONE - 1] = 3;
		} catch (NoSuchFieldError e1) {
		}

		modeMap = new int[ExecutionMode.getModes().length];
		try {
			modeMap[ExecutionMode.MODE_DIRECT - 1] = 1;
		} catch (NoSuchFieldError e1) {
		}
		try {
			modeMap[ExecutionMode.MODE_WINDOWS_PHONE - 1] = 2;
		} catch (NoSuchFieldError e1) {
		}
	}
}
