/*
 * Keeps a process-wide registry of AppleAccount objects in a static map keyed by
 * AccountKey.toKeyString, mirrored by per-account directories under
 * <configuration>/apple-accounts. load walks that directory tree and registers one account per
 * appleId/teamId folder. addAccount writes a new keystore first and registers the account only
 * when the write succeeds. removeAccount deletes the folder and then the map entry. The map is
 * static, while most methods synchronize on the manager instance, and some also take a static lock
 * object.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.ios.profile.devportal.AccountNotAddedException;
import com.torlelin.device.ios.profile.devportal.cli.util.Checks;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppleAccountManager {

    private static Logger _log = LoggerFactory.getLogger(AppleAccountManager.class);
    private static final String APPLE_ACCOUNTS_DIR_NAME = "apple-accounts";
    /**
     * Static, so every manager instance reads and writes the same registry.
     */
    private final static ConcurrentHashMap<String, AppleAccount> accounts = new ConcurrentHashMap<>();
    /**
     * Guards getAccount and both addAccount overloads.
     */
    private static Object lock = new Object();

    public static File getAccountsDir() {
        File accountsDir = new File(AppConfiguration.getConfigurationFile(), APPLE_ACCOUNTS_DIR_NAME);
        if (!accountsDir.exists()) {
            accountsDir.mkdirs();
            _log.info("Created apple account dir at: " + accountsDir);
        }
        return accountsDir;
    }

    public static AppleAccount getAccount(String appleId, String teamId) {
        synchronized (lock) {
            // AccountKey.of throws on a null ID; an unregistered pair returns null.
            return accounts.get(AccountKey.of(appleId, teamId).toKeyString());
        }
    }


    public AppleAccount findAccount(String appleId, String teamId) {
        // Same lookup as getAccount without taking the lock; reads on a ConcurrentHashMap need no
        // external locking.
        return accounts.get(AccountKey.of(appleId, teamId).toKeyString());
    }

    @SneakyThrows
    public synchronized AppleAccount addAccount(String appleId, String teamId, Certificate certificate, PrivateKey pk) {
        synchronized (lock) {
            // A duplicate throws a RuntimeException before any file is written.
            requireAccountAbsent(appleId, teamId);
            AppleAccount account = new AppleAccount(AccountKey.of(appleId, teamId));
            try {
                // The map entry is added only after the keystore write returns, so a failed write
                // leaves the registry unchanged.
                account.storeP12(pk, certificate);
                accounts.put(account.getKeyString(), account);
                _log.info("Account: " + account + " added.");
                return account;
            } catch (Exception e) {
                _log.error("Failed to add account: " + account, e);
                // The cause is only logged; the thrown exception carries the message alone.
                throw new AccountNotAddedException("Failed to add account: " + account);
            }
        }

    }

    @SneakyThrows
    public synchronized AppleAccount addAccount(String appleId, String teamId, Certificate certificate, PrivateKey pk, String password) {
        synchronized (lock) {
            requireAccountAbsent(appleId, teamId);
            AppleAccount account = new AppleAccount(AccountKey.of(appleId, teamId));
            try {
                // Identical to the other overload except that the keystore uses the caller's
                // password.
                account.storeP12(pk, certificate, password);
                accounts.put(account.getKeyString(), account);
                _log.info("Account: " + account + " added.");
                return account;
            } catch (Exception e) {
                _log.error("Failed to add account: " + account, e);
                throw new AccountNotAddedException("Failed to add account: " + account);
            }
        }

    }

    private synchronized void loadAccount(String appleId, String teamId) {
        // A duplicate throws here, outside the try block, so it propagates out of load and ends
        // the scan. Only failures inside the try are logged and skipped.
        requireAccountAbsent(appleId, teamId);
        AppleAccount account = new AppleAccount(AccountKey.of(appleId, teamId));
        try {
            // Registration checks only the keystore path; the keystore itself is not read at load
            // time.
            account.load();
            accounts.put(account.getKeyString(), account);
            _log.info("Loaded account: " + account);

        } catch (Exception e) {
            _log.warn("Failed to load account: " + account, e);
        }
    }

    public synchronized void removeAccount(String appleId, String teamId) {
        Checks.requireNonNull(appleId, "Cannot remove account: " + AccountKey.APPLE_ID + " is null");
        Checks.requireNonNull(teamId, "Cannot remove account: " + AccountKey.TEAM_ID_LABEL + " is null");
        AccountKey accountKey = AccountKey.of(appleId, teamId);
        // Does nothing when the pair is not registered; otherwise the files are deleted before the
        // map entry is dropped.
        if (accounts.containsKey(accountKey.toKeyString())) {
            AppleAccount account = accounts.get(accountKey.toKeyString());
            account.remove();
            accounts.remove(accountKey.toKeyString());
            _log.info("Removed account: " + account);
        }

    }

    public synchronized boolean isAccountAvailable(String appleId, String teamId) {
        Checks.requireNonNull(appleId, "Cannot add account: " + AccountKey.APPLE_ID + "");
        Checks.requireNonNull(teamId, "Cannot add account: " + AccountKey.TEAM_ID_LABEL + "");
        // True means the key is free, that is, not yet registered, which is the condition
        // addAccount and loadAccount require.
        return !accounts.containsKey(AccountKey.of(appleId, teamId).toKeyString());
    }

    private void requireAccountAbsent(String appleId, String teamId) {
        if (!isAccountAvailable(appleId, teamId)) {
            String message = "The account: " + appleId + ":" + teamId + " already exist";
            _log.error(message);
            throw new RuntimeException(message);
        }
    }

    public void load() {
        File accountsDir = getAccountsDir();

        // layout on disk: <accounts dir>/<appleId>/<teamId>
        for (File appleIdDir : accountsDir.listFiles(arg -> arg.isDirectory())) {
            for (File teamIdDir : appleIdDir.listFiles(arg -> arg.isDirectory())) {
                // Directory names are used directly as the Apple ID and team ID.
                loadAccount(appleIdDir.getName(), teamIdDir.getName());
            }
        }
    }

    public List<AppleAccount> getAccounts() {
        // Returns a snapshot copy; later additions and removals do not show up in it.
        return new ArrayList<>(accounts.values());
    }

    public static void main(String[] args) {
    }


}
