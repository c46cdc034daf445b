package com.torlelin.licenseutil;

/**
 * The product a licence manager licenses.
 */
public enum Product {
	SEETEST
}
