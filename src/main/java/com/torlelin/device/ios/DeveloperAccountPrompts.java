/*
 * Answers developer-portal account questions by asking the user through dialogs. A team password
 * comes from the portal's saved passwords when one exists, and from a password prompt otherwise. A
 * certificate problem becomes a yes/no choice between revoking and cancelling. Adding a device to
 * an account is approved automatically for free-provisioning teams and confirmed by the user
 * otherwise. Every answer is also logged.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.profile.devportal.spi.AccountAction;
import com.torlelin.device.ios.profile.devportal.spi.AccountResolver;
import com.torlelin.device.ios.profile.devportal.spi.PortalError;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountRecord;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountState;
import com.torlelin.utils.Dialogs;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class DeveloperAccountPrompts implements AccountResolver {

    private static final Logger _log = Logger.getLogger(DeveloperAccountPrompts.class);



    @Override
    public  String getTeamPassword(AppleAccount acc, String err) {
        // A saved password wins, so the prompt and the err text appear only when the portal has
        // nothing stored for this account.
        String pass = ProfileInstaller.getInstance().getDeveloperPortal().getSavedPassword(acc);
        if (pass == null) {
            pass = Dialogs.promptPassword(err, "iOS Developer Account - Login Required",true);
            _log.info("Got password from user");
        }
        return pass;
    }


    @Override
    public Pair<AccountAction, Object> resolveAccount(AppleAccount acc,
            AccountRecord certificateRecord, PortalError err, String errMessage) {
        // The caller's error message is placed directly before the question, so it should end with
        // its own separator or space.
        boolean revoke = Dialogs.confirm(errMessage + "do you want to revoke the certificate (" + certificateRecord +")? \nNote: applications that are signed with this certificate might not run anymore if you choose to revoke.", "iOS Developer Account");
        _log.debug("Got respond from the user - chosen " + (revoke ? "to" : "not to") + " revoke the cert " + certificateRecord);
        // Both outcomes carry a null payload; only the action tells the caller what to do.
        if (revoke) {
            return new MutablePair<AccountAction,Object>(AccountAction.REVOKE, null);
        } else {
            return new MutablePair<AccountAction,Object>(AccountAction.CANCEL, null);
        }
    }

    @Override
    public boolean isAccountAllowed(AppleAccount acc, AccountState accstate)
    {
        boolean addDevice = true;
        boolean freeProvisioningProgram = false;
         // With no team the account is treated as not in the free program, so the user is asked.
         if (acc.getTeam() !=null ){
        	 freeProvisioningProgram = acc.getTeam().isFreeProvisioningProgram();
        	 _log.debug("addDeviceRequest for device:"+accstate +"the account "+acc+" is Free Provisioning Program will add it automaticly");
         }
        if (!freeProvisioningProgram) {
        	addDevice = Dialogs.confirm("For signing Apps for device:" + accstate + " need to add it to iOS Developer Account.\nDo you want to add to account: " + acc + "?", "iOS Developer Account - Add Device Request");
        	_log.debug("addDeviceRequest for device:"+accstate +"for the account "+acc+"  got respond from the user"+ (addDevice ? "  ":" not ")+"add the device");
        }
        return addDevice;
    }


}
