/*
 * Wraps one developer-portal session for a single account and exposes team, device, app id and
 * provisioning-profile operations on it. Each remote call catches the library exception; when its
 * message is exactly "client not connected", the account is dropped from ClientRegistry and
 * ClientNotConnected is thrown, while other exceptions are rethrown unchecked through
 * @SneakyThrows. renew swaps in a freshly logged-in session on the same team and re-registers this
 * object. Clients can also be ordered by free-provisioning status and account expiration.
 */
package com.torlelin.device.ios.profile.devportal.clients;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountState;
import com.torlelin.device.ios.profile.devportal.cli.util.Checks;
import com.torlelin.device.ios.profile.devportal.spi.AccountResolver;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.device.ADPDevice;
import xign.client.entity.device.DeviceProvider;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.entity.identifiers.AppIdProvider;
import xign.client.entity.profile.ADPProfile;
import xign.client.entity.profile.ProfileProvider;
import xign.client.entity.team.ADPTeam;
import xign.client.entity.team.TeamProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

public class PortalClient implements Comparator {

    private static Logger _log = LoggerFactory.getLogger(PortalClient.class);
    /**
     * Replaced by renew(); each operation uses whichever session is current at call time.
     */
    private AppleDeveloperPortalClient client;
    private final AppleAccount account;
    /**
     * Epoch milliseconds of construction or of the last successful renew.
     */
    private long createdAt;

    public PortalClient(final AppleAccount account, AppleDeveloperPortalClient client) {
        Checks.requireNotNull(account, "can't create PortalClient, account is null");
        Checks.requireNotNull(account, "can't create PortalClient, client is null");
        this.client = client;
        this.account = account;
        createdAt = System.currentTimeMillis();
    }

    /**
     * The selected team is read from the old session before logging in again, so the new session
     * continues on the same team. userName must equal the account's id, or a RuntimeException is
     * thrown before any login. On login failure the error is logged and the account is removed
     * from the registry instead of throwing, leaving client and createdAt unchanged.
     */
    public void renew(String userName, String password) {
        ADPTeam selectedTeam = client.getSelectedTeam();
        if (!account.getAppleId().equals(userName)) {
            throw new RuntimeException("Failed to renew client to " + account + "mismatch of AppleId");
        }
        try {
            AppleDeveloperPortalClient newClient = AppleDeveloperPortalClient.create(account.getAppleId(), password);
            newClient.selectTeam(selectedTeam);
            client = newClient;
            createdAt = System.currentTimeMillis();
            // Re-registering replaces any entry under this account's key with this object.
            ClientRegistry.addClient(account, this);
        } catch (AppleDeveloperPortalClientException expection) {
            _log.error("Failed to renew  client for account " + account, expection);
            ClientRegistry.removeClient(account);
        }
    }

    @SneakyThrows
    public List<ADPTeam> listTeams() {
        try {
            return client.getProvider(TeamProvider.class).listTeams();
        } catch (AppleDeveloperPortalClientException exception) {
            // The match is on the exact message text; any other library failure is rethrown
            // unchanged and the registry entry stays.
            if ("client not connected".equals(exception.getMessage())) {
                _log.error("Failed to get list teams for account " + account, exception);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(exception.getMessage());
            } else {
                throw exception;
            }
        }
    }

    public ADPTeam getSelectedTeam() {
        return client.getSelectedTeam();
    }

    @SneakyThrows
    public List<ADPDevice> listDevices() {
        try {
            return client.getProvider(DeviceProvider.class).listDevices();
        } catch (AppleDeveloperPortalClientException exception) {
            if ("client not connected".equals(exception.getMessage())) {
                _log.error("Failed to get list device for account " + account, exception);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(exception.getMessage());
            } else {
                throw exception;
            }
        }
    }


    /**
     * Device numbers are matched ignoring case, so "ABC" on the portal counts as present for
     * "abc"; only a missing device reaches addDeviceToAccount, and the resolver is consulted only
     * then.
     */
    public void addDeviceIfMissing(AccountState device, final AccountResolver accountResolver) {
        Checks.requireNotNull(device, "can't add device account, device is null");
        List<ADPDevice> devices = listDevices();
        ADPDevice adpDevice = findDevice(device, devices);
        if (adpDevice == null) {
            addDeviceToAccount(device, accountResolver);
        }
    }

    @SneakyThrows
    public void addDeviceToAccount(AccountState device, final AccountResolver accountResolver) {
        try {
            // A null resolver skips the permission check and the device is added without asking.
            if (accountResolver != null) {
                if (!accountResolver.isAccountAllowed(getAccount(), device)) {
                    throw new RuntimeException("User refused to add device to account");
                }
            }
            client.getProvider(DeviceProvider.class).addDevice(device.getDeviceNumber(), device.getDeviceName());
            // After adding, the device list is fetched again and lower-cased to confirm the new
            // number appears; an add that did not take effect surfaces as a RuntimeException here.
            Set<String> deviceNames = client.getProvider(DeviceProvider.class).listDevices().
                    stream().
                    map(device1 -> device1.deviceNumber.toLowerCase()).collect(Collectors.toSet());
            if (!deviceNames.contains(device.getDeviceNumber().toLowerCase())) {
                throw new RuntimeException("Failed to add device to account " + account);
            }
            _log.debug("Added device: " + device + " to account " + account);
        } catch (AppleDeveloperPortalClientException exception) {
            _log.error("Failed to add device to account " + account, exception);
            if ("client not connected".equals(exception.getMessage())) {
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(exception.getMessage());
            } else {
                throw exception;
            }
        }
    }

    /**
     * Linear scan returning the first device whose number matches ignoring case, or null when the
     * list is empty or has no match.
     */
    private ADPDevice findDevice(AccountState device, List<ADPDevice> devices) {
        for (ADPDevice deviceFromAccount : devices) {
            if (deviceFromAccount.deviceNumber.equalsIgnoreCase(device.getDeviceNumber())) {
                return deviceFromAccount;
            }
        }
        return null;
    }

    @SneakyThrows
    public List<ADPAppId> listAppIds() {
        try {
            return client.getProvider(AppIdProvider.class).listAppIds();
        } catch (AppleDeveloperPortalClientException exception) {
            if ("client not connected".equals(exception.getMessage())) {
                _log.error("Failed to get list of app IDs for account " + account, exception);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(exception.getMessage());
            } else {
                throw exception;
            }
        }
    }

    @SneakyThrows
    public ADPAppId getOrCreateAppId(String appId) {
        Checks.requireNotNull(appId, "Can't to add app ID to account " + account + " app ID is null.");
        // Any id containing an asterisk is rejected here; the wildcard id is handled by
        // getOrCreateWildCardAppId.
        if (appId.contains("*")) {
            throw new RuntimeException("In order to add WildCardAppID use the method addWildCardAppIDIfNeeded()");
        }
        // An existing iOS app id with the same identifier, ignoring case, is returned as is
        // without a remote add.
        List<ADPAppId> appIds = listAppIds();
        ADPAppId adpAppId = findAppId(appId, appIds);
        if (adpAppId != null) {
            return adpAppId;
        }
        try {
            // The new id is explicit (false), and its display name turns every character other
            // than letters, digits and whitespace into a space, e.g. "com.foo-bar" gives the
            // suffix "com foo bar".
            return client.getProvider(AppIdProvider.class).addAppId(
                    false, appId, "Experitest Explicit " + appId.replaceAll("[^a-zA-Z0-9\\s]", " "));
        } catch (AppleDeveloperPortalClientException exception) {
            if ("client not connected".equals(exception.getMessage())) {
                _log.error("Failed to add app ID:" + appId + " to account " + account, exception);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(exception.getMessage());
            } else {
                throw exception;
            }
        }
    }

    /**
     * Only entries whose platform is exactly "ios" count; the first match wins, otherwise null.
     */
    private ADPAppId findAppId(String appId, List<ADPAppId> appIds) {
        return appIds.stream()
                .filter(adpAppId -> adpAppId.appIdPlatform.equals("ios"))
                .filter(adpAppId -> adpAppId.identifier.equalsIgnoreCase(appId))
                .findFirst()
                .orElse(null);
    }

    @SneakyThrows
    public ADPAppId getOrCreateWildCardAppId() {
        ADPTeam team = client.getSelectedTeam();
        // Teams on the free provisioning program are refused before any remote call.
        if (team.isFreeProvisioningProgram()) {
            throw new RuntimeException("Can't add WildCardAppID to free provisioning program");
        }
        List<ADPAppId> appIds = listAppIds();
        ADPAppId adpAppId = findWildCardAppId(appIds);
        if (adpAppId != null) {
            return adpAppId;
        }
        try {
            // The wildcard id uses the literal identifier "*", which is what findWildCardAppId
            // looks for on the next call.
            return client.getProvider(AppIdProvider.class).addAppId(true, "*",
                    "Experitest WildCard");
        } catch (AppleDeveloperPortalClientException exception) {
            if ("client not connected".equals(exception.getMessage())) {
                _log.error("Failed to add wildCard app ID to account: " + account, exception);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(exception.getMessage());
            } else {
                throw exception;
            }
        }
    }

    private ADPAppId findWildCardAppId(List<ADPAppId> appIds) {
        return findAppId("*", appIds);
    }

    @SneakyThrows
    public ADPProfile downloadProfile(ADPAppId appId) {
        Checks.requireNotNull(appId, "Can't downLoad profile for the account " + account + " app ID is null.");
        try {
            return client.getProvider(ProfileProvider.class).downloadTeamProvisioningProfile(appId);
        } catch (AppleDeveloperPortalClientException exception) {
            if ("client not connected".equals(exception.getMessage())) {
                _log.error("Failed to downLoad profile for the account: " + account, exception);
                ClientRegistry.removeClient(account);
                throw new ClientNotConnected(exception.getMessage());
            } else {
                throw exception;
            }
        }
    }

    /**
     * The prefix comes from the selected team's id, e.g. team "T1" and "app" give "com.T1_app";
     * the app id string is appended unchanged.
     */
    public String getBundleId(String appIdString) {
        Checks.requireNotNull(appIdString, "App ID is null.");
        String bundlePrefix = "com." + getSelectedTeam().teamId + "_";
        return bundlePrefix + appIdString;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public AppleAccount getAccount() {
        return account;
    }

    /**
     * Both arguments are cast to PortalClient, so sorting a collection with other element types
     * throws ClassCastException.
     */
    @Override
    public int compare(Object firstObject, Object secondObject) {
        return compareAccounts((PortalClient) firstObject, (PortalClient) secondObject);
    }

    /**
     * Returns -1 when only the first client's team is on free provisioning, or when both teams
     * match in that respect and the first account expires later. Returns 0 when both match and
     * expirations are equal, and 1 otherwise.
     */
    public int compareAccounts(PortalClient o1, PortalClient o2) {
        // Free-provisioning clients sort first; among clients with equal status a later expiration
        // sorts first, so an ascending sort puts the longest-lived account at the front of each
        // group.
        boolean firstFree = o1.getSelectedTeam().isFreeProvisioningProgram();
        if (firstFree != o2.getSelectedTeam().isFreeProvisioningProgram()) {
            return firstFree ? -1 : 1;
        } else if (o1.getAccount().getExpiration().after(o2.getAccount().getExpiration())) {
            return -1;
        } else if (o2.getAccount().getExpiration().after(o1.getAccount().getExpiration())) {
            return 1;
        }
        return 0;
    }
}
