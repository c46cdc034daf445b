package com.torlelin.device.instrumentation.android;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.configuration.ICommonConfigurationEngineDHM;

class SeeTestProduct extends AppConfiguration {
    @Override
    public ICommonConfigurationEngineDHM getConfigurationEngine() {
        return null;
    }

    public SeeTestProduct(String productName) {
        PRODUCT_NAME = "seetest";
        configurationFile  = this.getAppDataDir();
        PRODUCT_NAME = productName;
        AppConfiguration.setInstance(this);
    }
}
