/*
 * Answers developer portal account questions from saved state or by asking the user through
 * dialogs. The password callback returns the account's saved password when there is one and
 * prompts otherwise. Certificate conflicts become a yes/no revoke dialog mapped to REVOKE or
 * CANCEL. Device-add requests become a yes/no dialog, except for free provisioning teams, which
 * are accepted silently.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountRecord;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountState;
import com.torlelin.device.ios.profile.devportal.spi.AccountAction;
import com.torlelin.device.ios.profile.devportal.spi.PortalError;
import com.torlelin.utils.Dialogs;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class DevPortalCallbacks implements com.torlelin.device.ios.profile.devportal.spi.AccountResolver {
    private static final Logger _log = Logger.getLogger(DevPortalCallbacks.class);

    @Override
    public String getTeamPassword(AppleAccount account, String errorMessage) {
        // A saved password is returned without prompting, so errorMessage is shown only when
        // nothing is stored.
        String password = ProfileInstaller.getInstance().getDeveloperPortal().getSavedPassword(account);
        if (password == null) {
            password = Dialogs.promptPassword(errorMessage, "iOS Developer Account - Login Required", true);
            _log.info("Got password from user");
        }
        return password;
    }

    @Override
    public Pair<AccountAction, Object> resolveAccount(AppleAccount account,
                                                       AccountRecord certificate,
                                                       PortalError error,
                                                       String errorMessage) {
        // errorMessage is joined directly in front of the question, with no separator added.
        boolean confirmed = Dialogs.confirm(errorMessage + "do you want to revoke the certificate (" + certificate + ")? \n" +
                "Note: applications that are signed with this certificate might not run anymore if you choose to revoke.",
                "iOS Developer Account");
        String message = "Got respond from the user - chosen " + (confirmed ? "to" : "not to") + " revoke the cert " + certificate;
        _log.debug(message);

        Pair<AccountAction, Object> certificate1;
        // Only the action carries meaning; the second element of the pair is null in both
        // branches.
        if (confirmed) {
            certificate1 = new MutablePair<AccountAction, Object>(AccountAction.REVOKE, null);
        } else {
            certificate1 = new MutablePair<AccountAction, Object>(AccountAction.CANCEL, null);
        }
        return certificate1;

    }

    @Override
    public boolean isAccountAllowed(AppleAccount account, AccountState device) {
        // The result starts as allowed and changes only if the user is asked and declines.
        boolean confirmed = true;
        boolean autoProvisioning = false;
        // With no team, autoProvisioning stays false and the user is asked.
        if (account.getTeam() != null) {
            autoProvisioning = account.getTeam().isFreeProvisioningProgram();
            _log.debug("addDeviceRequest for device:" + device + "the account " + account + " is Free Provisioning Program will add it automaticly");
        }
        // Free provisioning teams get true without any dialog.
        if (!autoProvisioning) {
            confirmed = Dialogs.confirm("For signing Apps for device:" + device + " need to add it to iOS Developer Account." + '\n' +
                    "Do you want to add to account: " + account + "?", "iOS Developer Account - Add Device Request");
            String message = "addDeviceRequest for device:" + device + "for the account " + account + "  got respond from the user" + (confirmed ? "  " : " not ") + "add the device";
            _log.debug(message);

        }
        return confirmed;
    }
}
