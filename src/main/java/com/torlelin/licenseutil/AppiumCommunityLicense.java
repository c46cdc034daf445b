/*
 * Community-edition license manager that defers the real validity check to a LicenseDelegate,
 * while most other overrides return fixed answers: no expiry, not temporary, not unlimited,
 * network required, no license URL. The constructor builds the delegate first, then registers this
 * instance with LicenseManager4 and initialises the shared LicenseManager2 manager. Closing and
 * resetting are forwarded to the delegate.
 */
package com.torlelin.licenseutil;

import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.Dialogs;

import java.io.File;

import net.padlocksoftware.license.LicenseStatus;

import org.apache.log4j.Logger;

public class AppiumCommunityLicense extends LicenseManager3 {
    private final static Logger log = LoggerFactory2.getLogger(AppiumCommunityLicense.class);
    private LicenseDelegate licenseDelegate;
    private WebHelper startupAction = WebHelper.SHOW_DIALOG;

    protected AppiumCommunityLicense() {
        licenseDelegate = new LicenseDelegate();
        LicenseManager4.register(this);
        LicenseManager2.getManager().init();
    }

    @Override
    public int getMaxUsers() {
        return licenseDelegate.getMaxUsers();
    }

    @Override
    public WebHelper checkLicense(boolean checkPassword) {
        // The delegate is re-initialised on every call, so each check reads fresh state; any
        // status other than Valid, including null, yields EXIT.
        licenseDelegate.init();
        if (licenseDelegate.getStatus() != LicenseStatus.Valid) {
            return WebHelper.EXIT;
        }
        return WebHelper.OK;
    }

    @Override
    public boolean isTemporary() {
        return false;
    }

    @Override
    public LicenseStatus getStatus() {
        return LicenseStatus.Valid;
    }

    @Override
    public long getExpiryTime() {
        return -1;
    }

    @Override
    public boolean isUnlimited() {
        return false;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public void setLicenseFile(File file) {

    }

    @Override
    public void handleEvent(LicenseEvent event) {

    }

    @Override
    public void showLicenseDialog(boolean force) {
        Dialogs.showLicenseInfo(false, "Appium Studio Community License");
    }

    @Override
    public void close() {
        licenseDelegate.close();
    }

    @Override
    public LicenseType getLicenseType() {
        return LicenseType.APPIUM;
    }

    @Override
    public String getLicenseUrl() {
        return null;
    }

    @Override
    public boolean isCommunityEnabled() {
        return LicenseCheck.isEnabled();
    }

    @Override
    public WebHelper checkLicenseWith(String license, boolean checkPassword) {
        return checkLicense(checkPassword);
    }

    @Override
    public void resetDelegate() {
        licenseDelegate.reset();
    }
    @Override
    public boolean hasDelegateLicense() {
        return licenseDelegate.hasDelegateLicense();
    }



}
