/*
 * Immutable identity of an account, made of an Apple ID and a team ID, and created only through
 * of, which rejects a null part via Checks. There is no equals or hashCode, so other code compares
 * keys through the toKeyString form.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.cli.util.Checks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountKey {
    private static Logger _log = LoggerFactory.getLogger(AccountKey.class);

    public static final String APPLE_ID = "AppleId";
    public static final String TEAM_ID_LABEL = "teamId";

    private final String appleId;
    private final String teamId;


    public static AccountKey of( String appleId, String teamId) {
        Checks.requireNonNull(appleId, APPLE_ID + " is null");
        Checks.requireNonNull(teamId, TEAM_ID_LABEL + " is null");
        return new AccountKey( appleId, teamId);
    }

    private AccountKey( String appleId, String teamId) {
        this.appleId = appleId;
        this.teamId = teamId;

    }

    public String getAppleId() {
        return appleId;
    }

    public String getTeamId() {
        return teamId;
    }

    @Override
    public String toString() {
        return toKeyString();
    }

    public String toKeyString(){
        // For Apple ID user and team T1, this yields user:T1. The manager uses this string as its
        // map key and as the keystore alias.
        return appleId + ":" + teamId ;
    }
}
