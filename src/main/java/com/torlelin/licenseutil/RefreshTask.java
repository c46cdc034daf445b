/*
 * Runnable that calls refresh on the SentinelLicenseMgr it was constructed with.
 */
package com.torlelin.licenseutil;

class RefreshTask implements Runnable {
    
    final SentinelLicenseMgr manager;
    
    RefreshTask(SentinelLicenseMgr activator) {
        this.manager = activator;
    }

    @Override
    public void run() {
        manager.refresh();
    }

}
