/*
 * Parses an iOS provisioning profile (an XML plist embedded in surrounding binary data) into its
 * name, bundle id, team id, development flag, expiry and provisioned devices, and uses it with a
 * PKCS12 signing key to re-sign an app bundle. A profile comes from a file, a stream, another
 * profile, or an indexed configuration property holding key path, password and optional profile
 * path separated by semicolons. init locates the plist between the DOCTYPE and closing plist tags,
 * fills the fields, and schedules the certificate entries to spill to disk after seven minutes.
 * signBundledApp serializes work per output path through a static map of timestamped locks, pruned
 * once it holds more than 100 entries.
 */
package com.torlelin.device.ios.profile;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceDirectories;
import com.torlelin.device.instrumentation.ios.DeveloperProfileLogic;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.Holder;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.AppInfoHelper;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvisionProfileInfo {
    /**
     * Package-private, so CertificateEntryOnDisk logs through this same logger.
     */
    static Logger _log = LoggerFactory.getLogger(ProvisionProfileInfo.class);
    private String          name;
    List<CertificateEntry>  certificates;                           // entries are spilled to disk after a delay
    private String          appId;
    private String          bundleId;
    private boolean         development;
    /**
     * expirationDate starts as the plist date, held in profileExpirationDate, and
     * readKeyStoreDates lowers it to the certificate's expiry when that comes first;
     * getExpirationType compares the three dates to tell which one is in force.
     */
    private Date            expirationDate;
    private Date            certificateExpirationDate;
    private Date            profileExpirationDate;
    private String          sourceName;
    private Collection<String> provisionedDevices;
    private               File                              signingKeyFile                   = null;
    private               File                              profileFile                      = null;
    private               String                            password                         = null;
    /**
     * Long.MAX_VALUE means no known timestamp. Because no file's lastModified exceeds it, profiles
     * built from a stream or copied from another profile always re-sign in signBundledApp.
     */
    private               long                              fileTimestamp                    = Long.MAX_VALUE;
    private               String                            entitlements                     = null;
    private               String                            teamId;
    private               String                            udid;
    private               Holder<List<String>>              applicationIdentifierPrefixes    = new Holder<>();

    /**
     * Keyed by the absolute path of the signed output, so all profiles writing the same file share
     * one lock.
     */
    private static volatile ConcurrentMap<String, TimestampedLock> fileLocks = new ConcurrentHashMap<>();
    private static final int                                    LOCK_LIMIT      = 100;
    /**
     * 600000 milliseconds is ten minutes.
     */
    private static final int                                    LOCK_MAX_AGE_MILLIS = 600_000;

    /**
     * Returns null on any failure. An IOException, such as data with no plist in it, is logged at
     * trace level; anything else is logged at debug level.
     */
    public static ProvisionProfileInfo fromFile(File profFile)  {
        ProvisionProfileInfo pp = null;
        try {
            pp = new ProvisionProfileInfo(profFile);
            pp.setProfileFile(profFile);
            _log.debug("found provision profile " + pp);
        } catch (IOException fileErr) {
            _log.trace("File error", fileErr);
        } catch (Exception e) {
            _log.debug(e.getMessage(), e);
        }

        return pp;
    }

    @SneakyThrows
    public ProvisionProfileInfo(int index) {
        // Index -1 reads ios.debug.instrumentation.prop, while index 2 reads
        // ios.debug.instrumentation.prop.2. The value must contain a semicolon, in the form
        // keyPath;password with an optional ;profilePath.
        String propIndexStr = "prop." + index;
        if (index == -1) {
            propIndexStr = "prop";
        }
        String propName = "ios.debug.instrumentation." + propIndexStr;

        String propValue = AppConfiguration.getInstance().getProperty3(propName);
        if (propValue == null || !propValue.contains(";")) {
            throw new IllegalStateException("Could not find proper value for ios.debug.instrumentation.prop.");
        }

        String[] parts       = propValue.split(";");
        String   keyPathStr  = parts[0];
        // The key file must exist before anything else is read, or the constructor fails with the
        // given path in the message.
        signingKeyFile = new File(keyPathStr);
        if (!signingKeyFile.exists()) {
            throw new RuntimeException("Signing key (p12) was not found at path: " + keyPathStr);
        }
        password = parts[1];
        if (parts.length > 2) {
            profileFile = new File(parts[2]);
        }
        // decrypt to plain text on the fly for rest of processing. Does not affect plain text passwords
        password = encryptConvert(password);

        // Parsing must come before readKeyStoreDates, which compares the key's expiry against the
        // expirationDate that init sets.
        try (FileInputStream fis = new FileInputStream(profileFile)) {
            init(fis);
        }

        // Load the certificate and use its expiration date when it is earlier
        readKeyStoreDates();

        // The .time property holds the milliseconds written by saveToPreferences and becomes
        // fileTimestamp, so signed output older than the last save is redone. A malformed value is
        // ignored, and Long.MAX_VALUE stays in place.
        String appIdTime = propName + ".time";
        String appIdTimeAt = AppConfiguration.getInstance().getProperty3(appIdTime);
        long timeAt = 0L;
        if (appIdTimeAt != null) {
            try {
                timeAt = Long.parseLong(appIdTimeAt);
                this.fileTimestamp = timeAt;
            } catch (Exception ignoreFormatError) {}
        }
    }

    /**
     * The copy shares the same certificate entries and wraps the device collection read-only. Key
     * file, password, profile file, UDID and the separate profile and certificate dates are not
     * copied, and fileTimestamp stays at Long.MAX_VALUE.
     */
    public ProvisionProfileInfo(ProvisionProfileInfo other) {
        this.name = other.name;
        this.certificates = other.certificates;
        this.appId = other.appId;
        this.bundleId = other.bundleId;
        this.sourceName = other.sourceName;
        this.development = other.development;
        this.expirationDate = other.expirationDate;
        this.provisionedDevices = Collections.unmodifiableCollection(other.provisionedDevices);
        this.entitlements = other.entitlements;
        this.teamId = other.teamId;
        this.applicationIdentifierPrefixes.set(other.applicationIdentifierPrefixes.get());
    }

    public ProvisionProfileInfo(String profileName, InputStream dataStream) {
        // sourceName is set before init so the not-a-profile IOException can name the source.
        this.sourceName = profileName;
        init(dataStream);
    }

    public ProvisionProfileInfo(File profileFile) throws IOException {
        this.profileFile = profileFile;
        FileInputStream fis = new FileInputStream(profileFile);
        try {
            init(fis);
            // The timestamp is recorded only after init succeeds; on failure the stream is still
            // closed quietly.
            fileTimestamp = profileFile.lastModified();
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Builds the candidate prefixes from teamId and then the application identifier prefixes. For
     * example, teamId ABC matches bundleId ABC.* exactly, while ABC.app.* does not.
     */
    public boolean matchesBundleWildcard() {
        List<String> prefixes = new ArrayList<>();
        prefixes.add(teamId);
        prefixes.addAll(applicationIdentifierPrefixes.get());

        return prefixes.stream().anyMatch(prefix -> this.bundleId.equals(prefix + ".*"));
    }

    public boolean isWildcard() {
        return bundleId.contains("*");
    }

    public void saveToPreferences() {
        // The stored form is keyPath;ENCRYPT:cipher with an optional ;profilePath. The password
        // gets a leading NUL before encryption so encryptConvert can tell a real decryption from
        // garbage. The index comes from getProfileIndex, which lets the int constructor read this
        // entry back.
        String prefValue = signingKeyFile.getAbsolutePath() + ";ENCRYPT:" +
                           EncryptUtils.encrypt("\0" + password, "<encryption-key>") +
                           (profileFile != null ? ";" + profileFile.getAbsolutePath() : "");
        int profileIndex = getProfileIndex();
        String prefName = "ios.debug.instrumentation.prop." + profileIndex;
        AppConfiguration.getInstance().setProperty(prefName, prefValue);
        // Stamps the save time, which the int constructor later uses as fileTimestamp.
        AppConfiguration.getInstance().setProperty(prefName + ".time", String.valueOf(System.currentTimeMillis()));
    }

    public File getDirectory() {
        return getDirectoryFor(null);
    }
    /**
     * Off macOS the key's parent directory is used; on macOS it is the profiles directory plus
     * this profile's UUID. In cloud mode AppInfoHelper.getProjectDir narrows that by projectId,
     * which getDirectory passes as null.
     */
    public File getDirectoryFor(Long projectId) {
        File dir = null;
        if (OsUtils2.isNotMacOs()) {
            dir = signingKeyFile.getParentFile();
        } else {
            File baseDir = DeviceDirectories.getProfilesDirectory();
            File dirToUse = new File(baseDir, getUdid());
            dir = dirToUse;
        }

        if (AppConfiguration.isCloud()){
            dir = AppInfoHelper.getProjectDir(dir, projectId);
        }

        return dir;
    }

    @SneakyThrows
    public void deleteFiles() {
        // The configuration entry is cleared on every OS, but files are removed only off macOS,
        // and that includes the whole parent directory of the profile file.
        int profileIndex = getProfileIndex();
        String prefName = "ios.debug.instrumentation.prop." + profileIndex;
        AppConfiguration.getInstance().setProperty(prefName, null);
        if (OsUtils2.isNotMacOs()) {
            if (signingKeyFile.exists()) {
                signingKeyFile.delete();
            }
            if (profileFile != null) {
                if (profileFile.exists()){
                    profileFile.delete();
                }
                FileUtils.deleteDirectory(profileFile.getParentFile());
            }
        }
    }

    /**
     * A key whose parent directory is named prof12 gives 12, and any other name gives 0.
     * substring(4) drops the four letters of prof; a digit run too long for an int makes parseInt
     * throw NumberFormatException.
     */
    public int getProfileIndex() {
        int profileIndex = 0;
        if (signingKeyFile != null) {
            String parentDirName = signingKeyFile.getParentFile().getName();
            Pattern regex = Pattern.compile("prof\\d+");
            if (Pattern.matches(regex.pattern(), parentDirName)) {
                profileIndex = Integer.parseInt(parentDirName.substring(4));
            }
        }
        return profileIndex;
    }

    public void validate() {
        // Loads the key with the SunJSSE PKCS12 provider first; any failure here, including an
        // unreadable file, surfaces as the password message before DeveloperProfileLogic checks
        // the key and profile together.
        try (FileInputStream istr = new FileInputStream(signingKeyFile)) {
            KeyStore ks = KeyStore.getInstance("pkcs12", "SunJSSE");
            ks.load(istr, password.toCharArray());
        } catch (Exception e) {
            throw new RuntimeException("Password is incorrect.");
        }
        DeveloperProfileLogic.validateSigningFiles(signingKeyFile, profileFile, password);
    }

    public File getProfileDirectory() {
        // Uses the same prof-plus-digits rule as getProfileIndex. Otherwise it falls back to the
        // profiles directory plus this profile's UUID and creates that directory if it is missing.
        if (signingKeyFile == null || !Pattern.matches("prof\\d+", signingKeyFile.getParentFile().getName())) {
            File profilesDir = new File(DeviceDirectories.getProfilesDirectory(), getUdid());
            if (!profilesDir.exists()) {
                profilesDir.mkdirs();
            }
            return profilesDir;
        } else {
            return signingKeyFile.getParentFile();
        }
    }

    public void validateForDevelopment() {
        // Throws on the first failed check, in the order development flag, expiry, then wildcard;
        // isUsableForDevelopment runs the same checks in the same order but logs and returns
        // false.
        if (!development) {
            throw new RuntimeException("The selected provisioning profile is not for development.");
        }
        if (expirationDate.before(new Date())) {
            throw new RuntimeException("The selected provisioning profile has expired.");
        }
        if (!bundleId.contains("*")) {
            throw new RuntimeException(
                "The selected provisioning profile is not a wild card. There should be an asterisk (*) on the App ID.");
        }
    }
    public boolean isUsableForDevelopment() {
        boolean result = true;
        if (!development) {
            _log.info("The selected provisioning profile is not for development: " + this.toString());
            result = false;
        } else if (expirationDate.before(new Date())) {
            _log.info("The selected provisioning profile has expired: " + this.toString());
            result = false;
        } else if (!bundleId.contains("*")) {
            _log.info("The selected provisioning profile is not a wild card. There should be an asterisk (*) on the App ID: " + this.toString());
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        return "ProvisionProfileInfo{" +
               "name='" + name + '\'' +
               ", team='" + teamId + '\'' +
               ", UDID='" + udid + '\'' +
               ", certificates='" + certificates.get(0).toString().substring(0, 25) + "...\"" +
               ", appId='" + appId + '\'' +
               ", bundleId='" + bundleId + '\'' +
               ", filename='" + (profileFile != null ? profileFile.getName() : name) + '\'' +
               ", dev='" + development + '\'' +
               '}';
    }

    public String toTableRow(int maxNameLen, int maxBundleIdLen) {
        // Produces tab-separated columns: UUID, name and bundle id padded to the given widths, the
        // profile type padded to 12, and the remaining days padded to 5 followed by days.
        return String.format("%s\t%s\t%s\t%s\t%sdays",
                             udid,
                             Funcs.leftAlign(name, maxNameLen),
                             Funcs.leftAlign(bundleId, maxBundleIdLen),
                             Funcs.leftAlign((development ? "Development" : "Distribution"), 12),
                             Funcs.leftAlign("" + getDaysUntilExpiration(), 5));
    }

    public long getDaysUntilExpiration() {
        Date now = new Date();
        long diffMillis = expirationDate.getTime() - now.getTime();
        // Integer division truncates toward zero: 36 hours left gives 1, 12 hours past expiry
        // gives 0, and 36 hours past gives -1.
        long diffDays = diffMillis / (24 * 60 * 60 * 1000);
        return diffDays;
    }

    @SneakyThrows
    private void init(final InputStream fisDataStream) {

        NSDictionary rootDict = null;
        // The plist sits inside surrounding binary data, so the whole stream is read into memory
        // and the XML is located by byte search.
        byte[] bytes = IOUtils.toByteArray(fisDataStream);

        char[] START = "<!DOCTYPE".toCharArray();
        char[] END = "</plist>".toCharArray();

        int indexStart = indexOfBytes(bytes, START);
        int indexEnd = indexOfBytes(bytes, END);

        if ((indexStart > -1) && (indexEnd > -1)) {
            // If DOCTYPE starts at offset 100 and the closing tag at offset 900, the copy is 900 +
            // 8 - 100 = 808 bytes, ending just after the tag.
            byte[] range = new byte[(indexEnd + "</plist>".length()) - indexStart];
            System.arraycopy(bytes, indexStart, range, 0, range.length);

            try { rootDict = (NSDictionary) XMLPropertyListParser.parse(range); }
            catch (Exception e) {
                throw new InternalException(e, "Unable to load: " + name, "USER_INPUT_ERROR");
            }

            // String.valueOf turns a missing key into the text null rather than a null field.
            name = String.valueOf(rootDict.objectForKey("Name"));
            appId = String.valueOf(rootDict.objectForKey("AppIDName"));

            NSArray aCertArr = (NSArray) rootDict.objectForKey("DeveloperCertificates");
            NSObject[] certArray = aCertArr.getArray();
            List<CertificateEntry> aCertificates = new LinkedList();
            for (NSObject data : certArray) {
                String base64EncodedData = ((NSData) data).getBase64EncodedData();
                aCertificates.add(new CertificateEntry(base64EncodedData));
            }

            // getting entitlements (also of bundle id)
            NSDictionary aEntitlements = (NSDictionary) rootDict.objectForKey("Entitlements");
            String aBundleId = aEntitlements.objectForKey("application-identifier").toString();
            String entitlementsString = aEntitlements.toXMLPropertyList();
            // The get-task-allow entitlement decides the development flag, and the method fails if
            // it is absent or not a number.
            boolean aDevelopment = ((NSNumber) aEntitlements.objectForKey("get-task-allow")).boolValue();
            NSDate aExpirationDate = (NSDate) rootDict.objectForKey("ExpirationDate");
            NSObject aUdid = (rootDict.objectForKey("UUID"));
            NSObject teamIdObject = (NSObject) aEntitlements.objectForKey("com.apple.developer.team-identifier");
            String aTeamId = teamIdObject == null ? null : teamIdObject.toString();

            // without a team id in the entitlements, fall back to the application identifier prefix array
            NSObject prefixObject = rootDict.get("ApplicationIdentifierPrefix");
            List<String> applicationIdentifierPrefixes = new ArrayList<>();
            if (prefixObject != null && prefixObject instanceof NSArray) {
                NSArray ApplicationIdentifierPrefix = (NSArray) prefixObject;
                for (int i = 0; i < ApplicationIdentifierPrefix.count(); ++i) {
                    String value = ApplicationIdentifierPrefix.objectAtIndex(i).toString();
                    applicationIdentifierPrefixes.add(value);
                }
            }
            // Only the first prefix becomes the team id, and only when the entitlements lack one.
            if (aTeamId == null && applicationIdentifierPrefixes.size() > 0) {
                aTeamId = applicationIdentifierPrefixes.get(0);
            }

            LinkedList<String> aProvisionedDevices = new LinkedList();
            NSArray udids = (NSArray) rootDict.objectForKey("ProvisionedDevices");
            if (udids != null) {
                NSObject[] udidArray = udids.getArray();
                for (NSObject object : udidArray) {
                    aProvisionedDevices.add(object.toString());
                }
            }

            // Fields are assigned only after every lookup and cast above has succeeded, so a parse
            // failure leaves them untouched.
            certificates = aCertificates;
            bundleId = aBundleId;
            development = aDevelopment;
            expirationDate = aExpirationDate.getDate();
            // Both fields get the plist date; readKeyStoreDates may later lower expirationDate
            // alone.
            profileExpirationDate = aExpirationDate.getDate();
            provisionedDevices = aProvisionedDevices;
            entitlements = entitlementsString;
            teamId = aTeamId;
            udid = String.valueOf(aUdid);
            this.applicationIdentifierPrefixes.set(applicationIdentifierPrefixes);
            _log.info("Will schedule Zip CertificateEntries. Number of certificates: " + aCertificates.size());
            // The task captures this parse's list, so copies made with the copy constructor, which
            // share it, see their entries spill too. After seven minutes each entry moves to disk
            // independently.
            BackgroundExecutor.getInstance().scheduleNamedTask("Zip CertificateEntries", () -> aCertificates.forEach(CertificateEntry::spillToDisk), 7, TimeUnit.MINUTES);
        } else {
            throw new IOException("Not a provisioning profile: " + sourceName);
        }
    }

    /**
     * Scans byte by byte, comparing each byte against the phrase's characters as ASCII values. The
     * first byte of a run is remembered and returned once the whole phrase has matched; for
     * example, a closing tag found at offset 900 returns 900.
     */
    private static int indexOfBytes(final byte[] bytes, final char[] phrase) {
        int indexOf = -1;

        int matched = 0;
        for (int iii = 0; iii < bytes.length; ++iii) {
            byte b = bytes[iii];
            if (phrase[matched] == b) {
                if (matched == 0) {
                    indexOf = iii;
                }
                ++matched;
                if (matched == phrase.length) {
                    return indexOf;
                }
            } else {
                indexOf = -1;
                matched = 0;
            }
        }
        return indexOf;
    }


    public boolean isDeviceProvisioned(String udid) {
        // A null argument never matches; otherwise UDIDs are compared case-insensitively by
        // lowercasing both sides.
        if (udid == null) {
            return false;
        }
        boolean result = false;
        for (String wdi : provisionedDevices) {
            if (wdi.toLowerCase().equals(udid.toLowerCase())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Iterable<String> getCertificates() {
        // Each iteration builds a new iterator over the current list, and each element is read
        // through CertificateEntry.toString.
        return () -> new ProfileCertificateIterator(this);
    }

    public String getAppId() {
        return appId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public boolean isDevelopment() {
        return development;
    }

    public void setDevelopment(boolean development) {
        this.development = development;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Collection<String> getProvisionedDevices() {
        return provisionedDevices;
    }

    public boolean hasNoProvisionedDevices() {
        // The collection is empty when the plist has no ProvisionedDevices key.
        return provisionedDevices.isEmpty();
    }

    public String getUdid() {
        return udid;
    }

    public void setProvisionedDevices(Collection<String> provisionedDevices) {
        this.provisionedDevices = provisionedDevices;
    }

    public boolean isExpired() {
        return expirationDate.before(new Date());
    }

    public ProfileType getExpirationType() {
        if (expirationDate != null) {
            // Profile expiry is checked first, so when both dates are equal the result is
            // PROVISION. CERTIFICATE means readKeyStoreDates lowered the date, and UNKNOWN covers
            // a null or later-changed date.
            if (expirationDate.equals(profileExpirationDate)) {
                return ProfileType.PROVISION;
            } else if (expirationDate.equals(certificateExpirationDate)) {
                return ProfileType.CERTIFICATE;
            }
        }
        return ProfileType.UNKNOWN;
    }

    private static String encryptConvert(String property) {
        String result = property;
        // Only values starting with ENCRYPT: are touched, and the eight-character prefix is
        // stripped before decryption. The decrypted text must begin with the NUL that
        // saveToPreferences adds, or the original string is returned; plain passwords and any
        // failure also return the input unchanged.
        if (property != null && property.startsWith("ENCRYPT:")) {
            try {
                result = EncryptUtils.decrypt(result.substring(8), "<encryption-key>");
                if (result.startsWith("\0")) {
                    result = result.substring(1);
                } else {
                    result = property;
                }
            } catch (Exception e) {
                _log.error("Failed to process encrypted property", e);
                result = property;
            }
        }
        return result;
    }

    public File getDefaultIpa() {
        // The path is relative to the working directory and is signed under
        // ProfileInstaller.defaultBundlePrefix.
        File baseIpa = new File("./bin/native/Paltiel.ipa");
        return getBundledAppForInstall(baseIpa, ProfileInstaller.defaultBundlePrefix);
    }

    public File getBundledAppForInstall(File baseIpa, String bundlePrefix) {
        return signBundledApp(baseIpa, bundlePrefix, false);
    }

    public File signBundledApp(File baseIpa, String bundlePrefix, boolean forceResign) {
        // Output is bundlePrefix.1.ipa in this profile's directory, and its absolute path keys the
        // lock, so concurrent callers for the same file run one at a time.
        File bundledApp = new File(getProfileDirectory(), bundlePrefix + ".1.ipa");
        String key = bundledApp.getAbsolutePath();
        TimestampedLock fileLock = getFileLock(key);
        _log.info("getBundeledAppForInstall - perform lock for key: " + key);
        Lock lock = fileLock.getLock();
        lock.lock();
        _log.info("getBundeledAppForInstall - acquired lock for key: " + key);

        try {
            // Reuse needs the output to be newer than both the base IPA and fileTimestamp. With
            // base 1000, output 2000 and timestamp 1500 it is returned as is; with the default
            // Long.MAX_VALUE timestamp it is always rebuilt.
            if (!forceResign && bundledApp.exists() && (bundledApp.lastModified() > baseIpa.lastModified()) &&
                (bundledApp.lastModified() > fileTimestamp)) {
                return bundledApp;
            }
            bundledApp.delete();
            File entitlements = new File("./bin/native/debug-ent.xml");
            IosInstrumentation inst = null;
            String a = null;
            File p = null;

            if (!this.isDevelopment()) {
                String msg = "iOS code signing is not configured with developer provisioning profile.";
                throw new RuntimeException(msg);
            }

            try {
                inst = new IosInstrumentation(baseIpa, bundledApp.getParentFile(), a, p, NoOpProgressMonitor.getInstance()) ;
                inst.setEntitlementsFile(entitlements);
                inst.setOutputFileOverride(bundledApp);
                inst.setProvisioningProfile(this);
                inst.resign();
            } catch (InternalException intErr) {
                // InternalException passes through unchanged, while any other failure is wrapped
                // with INTERNAL_ERROR; cleanUp runs in every case once the instrumentation exists.
                throw intErr;
            } catch (Exception e) {
                throw new InternalException(e, "Unable to sign " + baseIpa, "INTERNAL_ERROR");
            } finally {
                if (null != inst) {
                    inst.cleanUp();
                }
            }
            // Runs only after a successful re-sign and still under the lock.
            ProfileInstaller.bindProfile(bundledApp.getAbsolutePath(), (String)null);
        }
        finally {
            fileLock.getLock().unlock();
            _log.info("getBundeledAppForInstall - released lock for key: " + key);
        }
        return bundledApp;
    }

    private TimestampedLock getFileLock(String key){
        // putIfAbsent makes every caller for a key share whichever lock got in first; the new lock
        // is discarded when one already exists.
        final TimestampedLock fileLock = new TimestampedLock(this);
        final TimestampedLock value = this.fileLocks.putIfAbsent(key, fileLock);
        _log.info("getBundeledAppForInstall - previous value: " + value);
        _log.info("Size of file locks map: " + this.fileLocks.size());
        // Pruning runs after the insert, so the 101st entry is what first triggers
        // removeStaleLocks.
        if(this.fileLocks.size() > LOCK_LIMIT){
            _log.info("Maximum of: " + LOCK_LIMIT + " was reached. Will remove old locks");
            removeStaleLocks();
        }
        return value == null ? fileLock : value;
    }

    /**
     * Drops every entry older than ten minutes by its own timestamp, unless it is still held or
     * waited on; such a lock is only logged. ConcurrentHashMap iterators are weakly consistent, so
     * removing through the iterator while other threads insert raises no
     * ConcurrentModificationException.
     */
    private void removeStaleLocks(){
        Iterator<String> iterator = this.fileLocks.keySet().iterator();
        // Access the keys through the iterator
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // The entry may have been removed by another thread since the iterator returned its
            // key, which is why null is skipped.
            final TimestampedLock timestampedLock = this.fileLocks.get(key);
            if (timestampedLock == null) {
                continue;
            }
            final long timeStamp = timestampedLock.getTimestamp();
            final long nowInMillis = System.currentTimeMillis();
            final long diff = nowInMillis - timeStamp;
            _log.info("Lock age in millis: " + diff);
            if(diff > LOCK_MAX_AGE_MILLIS){
                final ReentrantLock lock = timestampedLock.getLock();
                final boolean locked = lock.isLocked();
                final boolean hasQueuedThreads = lock.hasQueuedThreads();
                if(locked || hasQueuedThreads){
                    _log.warn("Old locked lock was detected. Lock age in milliseconds: " + diff );
                    continue;
                }
                _log.info("Remove lock. Lock age in millis: " + diff + " Maximum lock age in millis: " + LOCK_MAX_AGE_MILLIS);
                iterator.remove();
            }
        }
    }


    public File getSigningKeyFile() {
        return signingKeyFile;
    }

    public void setSigningKeyFile(File signingKeyFile) {
        this.signingKeyFile = signingKeyFile;
    }

    /**
     * Every alias is visited, and each X509 certificate overwrites certificateExpirationDate, so
     * the last one wins there, while expirationDate keeps the earliest date seen. Any failure,
     * such as a wrong password, becomes a RuntimeException.
     */
    private void readKeyStoreDates() {
        FileInputStream fis = null;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            fis = new FileInputStream(signingKeyFile);
            ks.load(fis, password.toCharArray());
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = ks.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Cert = (X509Certificate) cert;
                    certificateExpirationDate = x509Cert.getNotAfter();
                    if (certificateExpirationDate.before(expirationDate)) {
                        expirationDate = certificateExpirationDate;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse key file", e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    public File getProfileFile() {
        return profileFile;
    }

    public void setProfileFile(File profileFile) {
        this.profileFile = profileFile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs equal expiry, bundle id and development flag plus the same devices in the
        // same iteration order. A null expiry or bundle id makes a profile unequal even to itself.
        if (o == null || !(o instanceof ProvisionProfileInfo)) {
            return false;
        }
        ProvisionProfileInfo other = (ProvisionProfileInfo) o;
        if (this.expirationDate == null || !this.expirationDate.equals(other.getExpirationDate())) {
            return false;
        }
        if (this.bundleId == null || !this.bundleId.equals(other.getBundleId())) {
            return false;
        }
        if (this.development != other.isDevelopment()) {
            return false;
        }
        return new ArrayList<>(this.provisionedDevices).equals(new ArrayList<>(other.provisionedDevices));
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal profiles get equal hashes.
        return Objects.hash(expirationDate, bundleId, development);
    }

    public String getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(String entitlements) {
        this.entitlements = entitlements;
    }

    public String getTeamId() {
        return teamId;
    }

    public List<String> getApplicationIdentifierPrefixes() {
        // Returns the held list itself, so changes made by a caller show up in
        // matchesBundleWildcard.
        return applicationIdentifierPrefixes.get();
    }
}
