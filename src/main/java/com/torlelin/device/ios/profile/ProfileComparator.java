/*
 * Orders provisioning profiles for findProfile in three steps. Development versus distribution
 * comes first, by the sign of the cache's distributionPriority. Then wildcard bundle ids come
 * before specific ones, and then the earlier expiration date comes first.
 */
package com.torlelin.device.ios.profile;

import java.util.Comparator;

final class ProfileComparator implements Comparator<ProvisionProfileInfo> {
	
	private ProvisionProfileCache cache;

	ProfileComparator(ProvisionProfileCache cache) {
		this.cache = cache;
	}

	@Override
	public final int compare(ProvisionProfileInfo o1, ProvisionProfileInfo o2) {
		// Development vs distribution order follows distributionPriority
		if (o1.isDevelopment() && !o2.isDevelopment()) {
			// With the default -1, a development o1 sorts first; with 1 it sorts after the
			// distribution profile.
			return this.cache.distributionPriority;
		}
		if (o2.isDevelopment() && !o1.isDevelopment()) {
			return -this.cache.distributionPriority;
		}
		// Prefer wildcard profile - to specific profile
		if (o1.getBundleId().contains("*") && !o2.getBundleId().contains("*")) {
			return -1;
		}
		if (o2.getBundleId().contains("*") && !o1.getBundleId().contains("*")) {
			return 1;
		}
		return o1.getExpirationDate().compareTo(o2.getExpirationDate());
	}
}
