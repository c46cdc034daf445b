package com.torlelin.licenseutil;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The customer that a product key is registered to.
 */
public class CustomerInfo {
	private final String productKey;
	private final String email;
	private final String firstName;
	private final String lastName;

	public CustomerInfo(String productKey, String email, String firstName, String lastName) {
		this.productKey = productKey;
		this.email = email == null ? "" : email.trim();
		this.firstName = firstName == null ? "" : firstName.trim();
		this.lastName = lastName == null ? "" : lastName.trim();
	}

	public String getProductKey() {
		return productKey;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * The customer as the entitlement server's customer request takes it.
	 */
	public String getCustomerXml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
				+ "<customer>\n"
				+ "<name>" + escape(firstName + " " + lastName) + "</name>\n"
				+ "<contact>\n"
				+ "<emailId>" + escape(email) + "</emailId>\n"
				+ "<firstName>" + escape(firstName) + "</firstName>\n"
				+ "<lastName>" + escape(lastName) + "</lastName>\n"
				+ "</contact>\n"
				+ "</customer>\n";
	}

	private static String escape(String text) {
		return StringEscapeUtils.escapeXml10(text.trim());
	}
}
