/*
 * Sets up the configuration for an iOS product: it stores the product name, uses the app data
 * directory as the configuration file and registers itself with setInstance.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.configuration.ICommonConfigurationEngineDHM;

public class IosProduct extends AppConfiguration {

	public IosProduct(String productName) {
		super();
		this.PRODUCT_NAME = productName;
		this.configurationFile = getAppDataDir();
				
		setInstance(this);
	}

	@Override
	public ICommonConfigurationEngineDHM getConfigurationEngine() {
		// No configuration engine is supplied, so callers get null.
		return null;
	}

}
