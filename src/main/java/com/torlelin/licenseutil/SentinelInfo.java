package com.torlelin.licenseutil;

/**
 * What activating a Sentinel licence needs: the product key and the customer it is registered to.
 */
public class SentinelInfo {
	private final CustomerInfo customerInfo;

	public SentinelInfo(CustomerInfo customerInfo) {
		this.customerInfo = customerInfo;
	}

	public String getProductKey() {
		return customerInfo.getProductKey();
	}

	public CustomerInfo getCustomerInfo() {
		return customerInfo;
	}
}
