package com.torlelin.device.ios.profile;

import java.util.Comparator;

final class ProfileComparator implements Comparator<ProvisionProfileInfo> {
	
	private ProvisionProfileCache cache;

	ProfileComparator(ProvisionProfileCache cache) {
		this.cache = cache;
	}

	/**
	 * Negative ranks o1 first. With priority -1 development profiles lead, with 1 distribution
	 * profiles lead. Ties go to wildcard bundle ids, then to the earliest expiry.
	 */
	@Override
	public final int compare(ProvisionProfileInfo o1, ProvisionProfileInfo o2) {
		// Development vs distribution order follows distributionPriority
		if (o1.getTaskAllow && !o2.getTaskAllow) {
			return this.cache.distributionPriority;
		}
		if (o2.getTaskAllow && !o1.getTaskAllow) {
			return -this.cache.distributionPriority;
		}
		// Prefer wildcard profile - to specific profile
		if (o1.bundleId.contains("*") && !o2.bundleId.contains("*")) {
			return -1;
		}
		if (o2.bundleId.contains("*") && !o1.bundleId.contains("*")) {
			return 1;
		}
		return o1.expirationDate.compareTo(o2.expirationDate);
	}
}
