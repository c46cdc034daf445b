/*
 * Extension points for account handling, each with a default that allows everything or supplies
 * nothing, so implementations override only the decisions they care about.
 */
package com.torlelin.device.ios.profile.devportal.spi;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountRecord;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountState;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public interface AccountResolver {

    /**
     * The left side of the pair is the action and the right side an optional payload; the default
     * asks for a new account and gives no payload.
     */
    default Pair<AccountAction, Object> resolveAccount(AppleAccount oldAccount, AccountRecord existingAccount,
                                                       PortalError error, String errorMessage) {
        return new MutablePair<>(AccountAction.CREATE_NEW, null);
    }

    default boolean isAccountAllowed(AppleAccount account, AccountState accountState) {
        return true;
    }

    default String getTeamPassword(AppleAccount account, String role) {
        return null;
    }

    /**
     * Null means no credentials are available for that team.
     */
    default Credentials findCredentials(String teamId) {
        return null;
    }
}
