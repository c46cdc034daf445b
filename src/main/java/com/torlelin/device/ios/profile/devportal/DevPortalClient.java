package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.accounts.AccountKey;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccountManager;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountState;
import com.torlelin.device.ios.profile.devportal.clients.ClientNotConnected;
import com.torlelin.device.ios.profile.devportal.clients.ClientRegistry;
import com.torlelin.device.ios.profile.devportal.clients.PortalClient;
import com.torlelin.device.ios.profile.devportal.spi.AccountResolver;
import com.torlelin.device.ios.profile.devportal.spi.Credentials;
import com.torlelin.device.ios.profile.devportal.spi.DiskEntry;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xign.client.AppleDeveloperPortalClient;
import xign.client.entity.identifiers.ADPAppId;
import xign.client.entity.profile.ADPProfile;
import xign.client.entity.team.ADPTeam;
import xign.client.entity.team.TeamProvider;
import xign.client.execption.AppleDeveloperPortalClientException;

/**
 * Entry point to the developer portal: logs accounts in (one portal client per account, kept in
 * ClientRegistry), lists teams, registers devices and downloads provisioning profiles into the
 * account's profiles folder. Questions (passwords, adding a device) go to the AccountResolver; a
 * null resolver takes the defaults.
 */
public class DevPortalClient {

    private static Logger _log = LoggerFactory.getLogger(DevPortalClient.class);

    private static final AtomicBoolean accountsLoaded = new AtomicBoolean();

    private final AccountResolver resolver;
    private final AppleAccountManager accountManager = new AppleAccountManager();
    private final DiskEntryProvider diskEntries = new DiskEntryProvider();
    private final Map<String, String> savedPasswords = new ConcurrentHashMap<>();

    public DevPortalClient(AccountResolver resolver) {
        this.resolver = resolver != null ? resolver : new AccountResolver() {
        };
    }

    public boolean isLoggedIn() {
        return !ClientRegistry.listClients().isEmpty();
    }

    /**
     * True while a portal session with a selected team is open.
     */
    public boolean isConnected() {
        return ClientRegistry.listClients().stream().anyMatch(client -> client.getSelectedTeam() != null);
    }

    /**
     * Wildcard app IDs exist only for paid programs, so a session on a paid team is needed.
     */
    public boolean allowsWildcardProfiles() {
        return ClientRegistry.listClients().stream()
                .anyMatch(client -> client.getSelectedTeam() != null && !client.getSelectedTeam().isFreeProvisioningProgram());
    }

    /**
     * The accounts stored on disk, read once per process.
     */
    public List<AppleAccount> getAccounts() {
        if (accountsLoaded.compareAndSet(false, true)) {
            accountManager.load();
        }
        return accountManager.getAccounts();
    }

    /**
     * The newest provisioning profile stored for the account, or null when it holds none.
     */
    public DiskEntry findTrustedProfile(AppleAccount account) {
        File[] profiles = account.getProfilesDir().listFiles(file -> file.getName().endsWith(".mobileprovision"));
        if (profiles == null || profiles.length == 0) {
            return null;
        }
        File newest = profiles[0];
        for (File profile : profiles) {
            if (profile.lastModified() > newest.lastModified()) {
                newest = profile;
            }
        }
        return read(newest);
    }

    /**
     * The password of the last login of this account, else the one of enabled credentials that the
     * resolver holds for its team, else null.
     */
    public String getSavedPassword(AppleAccount account) {
        String password = savedPasswords.get(account.getKeyString());
        if (password != null) {
            return password;
        }
        Credentials credentials = resolver.findCredentials(account.getTeamId());
        if (credentials != null && credentials.isEnabled() && account.getAppleId().equals(credentials.getAppleId())
                && credentials.getPwd() != null) {
            return String.valueOf(credentials.getPwd());
        }
        return null;
    }

    /**
     * Registers the device with the account (the given one, else the best logged-in or stored
     * account), gets the app ID for the bundle ("*" or null for the wildcard one), downloads the
     * team profile and stores it in the account's profiles folder.
     */
    public DiskEntry fetchProfile(AccountState device, String bundleId, AppleAccount account) throws AppleDeveloperPortalClientException {
        PortalClient client = account != null ? connect(account) : bestClient();
        client.addDeviceIfMissing(device, resolver);
        ADPAppId appId = bundleId == null || "*".equals(bundleId) ? client.getOrCreateWildCardAppId() : client.getOrCreateAppId(bundleId);
        ADPProfile profile = client.downloadProfile(appId);
        File file = client.getAccount().writeProfile(profile.encodedProfile, profile.UUID + ".mobileprovision");
        _log.info("Downloaded profile " + profile.UUID + " of " + client.getAccount() + " for " + device);
        return read(file);
    }

    /**
     * Teams of the Apple ID, without the free provisioning ones when filterFreeProgram is set.
     */
    @SneakyThrows
    public List<ADPTeam> getTeams(String appleId, String password, boolean filterFreeProgram) {
        AppleDeveloperPortalClient portal = AppleDeveloperPortalClient.create(appleId, password);
        List<ADPTeam> teams = new ArrayList<>(portal.getProvider(TeamProvider.class).listTeams());
        if (filterFreeProgram) {
            teams.removeIf(ADPTeam::isFreeProvisioningProgram);
        }
        return teams;
    }

    /**
     * Logs in to the team and returns its account with the p12 of its signing certificate. The
     * certificate is issued by the developer portal; an account that holds none is not added.
     */
    @SneakyThrows
    public AppleAccount createP12(Credentials credentials) {
        getAccounts();
        AppleAccount account = AppleAccountManager.getAccount(credentials.getAppleId(), credentials.getTeamId());
        if (account == null) {
            account = new AppleAccount(AccountKey.of(credentials.getAppleId(), credentials.getTeamId()));
        }
        login(account, String.valueOf(credentials.getPwd()));
        if (!account.getP12File().exists()) {
            throw new AccountNotAddedException("No signing certificate from the developer portal for: " + account);
        }
        return account;
    }

    /**
     * Logs in to the team, adds the devices missing from it and downloads the team's wildcard
     * profile.
     */
    @SneakyThrows
    public ADPProfile createProfile(Credentials credentials, List<AccountState> devices) {
        AppleAccount account = new AppleAccount(AccountKey.of(credentials.getAppleId(), credentials.getTeamId()));
        PortalClient client = login(account, String.valueOf(credentials.getPwd()));
        if (devices != null) {
            for (AccountState device : devices) {
                client.addDeviceIfMissing(device, resolver);
            }
        }
        return client.downloadProfile(client.getOrCreateWildCardAppId());
    }

    /**
     * The registered client of the account, else a new login with the password that the resolver
     * gives.
     */
    private PortalClient connect(AppleAccount account) throws AppleDeveloperPortalClientException {
        PortalClient client = ClientRegistry.getClient(account);
        if (client != null) {
            return client;
        }
        String password = resolver.getTeamPassword(account, "Log in to the iOS developer account " + account);
        if (password == null) {
            throw new ClientNotConnected("No password for " + account);
        }
        return login(account, password);
    }

    /**
     * The first logged-in client in PortalClient's order; with none, the stored accounts are logged
     * in first.
     */
    private PortalClient bestClient() throws AppleDeveloperPortalClientException {
        List<PortalClient> clients = ClientRegistry.listClients();
        if (clients.isEmpty()) {
            for (AppleAccount account : getAccounts()) {
                clients.add(connect(account));
            }
        }
        if (clients.isEmpty()) {
            throw new ClientNotConnected("Not logged in to the developer portal");
        }
        PortalClient best = clients.get(0);
        for (PortalClient client : clients) {
            if (best.compareAccounts(client, best) < 0) {
                best = client;
            }
        }
        return best;
    }

    private PortalClient login(AppleAccount account, String password) throws AppleDeveloperPortalClientException {
        AppleDeveloperPortalClient portal = AppleDeveloperPortalClient.create(account.getAppleId(), password);
        ADPTeam team = null;
        for (ADPTeam candidate : portal.getProvider(TeamProvider.class).listTeams()) {
            if (candidate.teamId.equals(account.getTeamId())) {
                team = candidate;
            }
        }
        if (team == null) {
            throw new AppleDeveloperPortalClientException("No team " + account.getTeamId() + " for " + account.getAppleId());
        }
        portal.selectTeam(team);
        account.setTeam(team);
        PortalClient client = new PortalClient(account, portal);
        ClientRegistry.addClient(account, client);
        savedPasswords.put(account.getKeyString(), password);
        _log.info("Logged in to the developer portal as " + account);
        return client;
    }

    private DiskEntry read(File file) {
        try {
            return diskEntries.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
