/*
 * Contract for license back ends: the app reads loaded state, status, expiry, features, platform
 * properties, version, signature and permitted instance count through it.
 */
package com.torlelin.License;

import imagestudio.LicenseFeature;

import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

public interface LicenseProvider {
    void close();
    
    boolean isLoaded();
    
    Properties getProperties();
    
    boolean isEnabled(final LicenseFeature feature);
    
    long getTimeRemaining();
    
    LicenseStatus getLicenseStatus();
    
    String getLicenseSignature();
    
    boolean isEvaluation();
    
    boolean isExpired();
    
    int getVersion2();
    
    String getErrorMessage();
    
    int getInstances();
}
