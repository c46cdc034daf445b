/*
 * Defines the three execution policy codes, 1 to 3, each stored at index code minus one.
 * getPolicies returns a copy, whose length sizes ActionCodeMaps.policyMap.
 */
package com.torlelin.image.deviceactions;

public final class ExecutionPolicy {

	public static final int POLICY_ONE;
	public static final int POLICY_TWO;
	public static final int POLICY_WINDOWS_PHONE;
	private static final int[] POLICIES = new int[3];

	static {
		POLICY_ONE = 1;
		POLICY_TWO = 2;
		POLICY_WINDOWS_PHONE = 3;
		POLICIES[POLICY_ONE - 1] = POLICY_ONE;
		POLICIES[POLICY_TWO - 1] = POLICY_TWO;
		POLICIES[POLICY_WINDOWS_PHONE - 1] = POLICY_WINDOWS_PHONE;

	}

	public static int[] getPolicies() {
		return POLICIES.clone();
	}

}
