package com.torlelin.device.ios.profile.devportal.accounts.model;

import java.util.Date;

/**
 * The signing certificate that an account holds: the key string of the account ("appleId:teamId")
 * and the date the certificate expires (null when unknown).
 */
public class AccountRecord {

    private final String accountKey;
    private final Date expiration;

    public AccountRecord(String accountKey, Date expiration) {
        this.accountKey = accountKey;
        this.expiration = expiration;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public Date getExpiration() {
        return expiration;
    }

    @Override
    public String toString() {
        return accountKey + (expiration != null ? ", expires " + expiration : "");
    }
}
