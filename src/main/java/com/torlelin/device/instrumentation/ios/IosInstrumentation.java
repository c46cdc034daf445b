/*
 * Unpacks an IPA into a temporary work directory, reads the app bundle's Info.plist metadata, can
 * inject a test dylib into the main executable, and then re-signs the bundle and zips it back into
 * an IPA. On macOS, signing goes through codesign with a signing identity. On other systems, the
 * profile's p12 is converted to PEM and DER keys with a bundled openssl, and each Mach-O file is
 * signed with a bundled ldid. The constructor fills workDir, toolsDir, appFolder and the bundle
 * metadata that every later step reads. processApp ends by deleting both temp directories, so an
 * instance serves a single operation. main exposes the same operations as command-line
 * subcommands.
 */
package com.torlelin.device.instrumentation.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.CustomProperties;
import com.torlelin.device.instrumentation.android.ProcessResult;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.profile.ProvisionProfileInfo;
import com.torlelin.device.ios.profile.ProvisionProfileUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.EntitlementsUtils;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.PlistUtils;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.Waiter;
import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.python.core.PyException;
import org.python.util.PythonInterpreter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

public class IosInstrumentation {

    /**
     * Computed once at class load from the lower-cased os.name, so "Windows 11" matches. It only
     * picks the java launcher name for the child JVM. Every other OS branch in this class asks
     * OsUtils2 instead.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    /**
     * Name that determineInstrumentationStatus looks for in the app folder. processApp always
     * leaves a file under this name, even in basic-frameworks mode.
     */
    public static final String TEST_LIB_DYLIB = "TestLib.dylib";
    /**
     * Copied only in basic-frameworks mode, and then renamed to TEST_LIB_DYLIB inside the app
     * folder.
     */
    public static final String TEST_LIB_VANILLA_DYLIB = "TestLib_Vanilla.dylib";
    public static final String CODE_RESOURCES_FILE = "CodeResources";
    /**
     * Read by loadBasicFrameworksFlag. Only the exact string "true" turns basic mode on.
     */
    public static final String BASIC_FRAMEWORKS_PROPERTY = "ios.instrument.with.basic.frameworks";
    /**
     * The bundle id is appended to form the configuration key, e.g.
     * "override.entitlements.file.path_com.a.b". Plugin entitlements use the same key with
     * "_plugins" added.
     */
    public static final String OVERRIDE_ENTITLEMENTS_PROPERTY_PREFIX = "override.entitlements.file.path_";
    /**
     * When this configuration value is exactly "true", profile entitlements are merged with the
     * executable's current entitlements before signing.
     */
    public static final String FIX_KEYCHAIN_PROPERTY = "ios.entitlements.fix.keychain";
    static Logger log = LoggerFactory.getLogger(IosInstrumentation.class);
    /**
     * Serializes Jython interpreter use inside one JVM, so two patch runs in the same process
     * never share an interpreter session.
     */
    private static final Object LOCK = new Object();
    private File sourceIpa;
    private File provisionFile;
    /**
     * Starts as the destination directory. packageIpa replaces it with the path of the written
     * .ipa file, which is what getOutputFile then returns.
     */
    private File outputFolder;
    private String signingIdentity;
    /**
     * Holds the extracted IPA. packageIpa zips this whole directory, so nothing meant to stay out
     * of the IPA may be written here.
     */
    private File workDir;
    /**
     * Holds the unpacked tool bundle, the extracted keys and the generated entitlements. Keeping
     * them outside workDir keeps them out of the packaged IPA.
     */
    private File toolsDir;
    /**
     * The .app folder name without its suffix. It is the first executable candidate in
     * determineInstrumentationStatus.
     */
    private String appName;
    private String executableName;
    private String bundleId;
    private String bundleVersion;
    private String bundleName;
    private String shortBundleVersion;
    /**
     * First *.app directory found under workDir. Every Info.plist read, copy and signing path
     * starts from here.
     */
    private File appFolder;
    private ProgressReporter progressReporter;
    /**
     * Null means codesign and ldid run without entitlements. fetchEntitlements points it at
     * toolsDir/ents.xml when an override or a profile is available.
     */
    private File entitlementsFile;
    /**
     * Once non-null, loadProvisioningProfile no longer reparses provisionFile.
     */
    private ProvisionProfileInfo provisioningProfile = null;
    /**
     * Optional exact output path. It takes precedence over the default "<bundleId>.1.ipa" name
     * inside outputFolder.
     */
    private File outputFile = null;
    /**
     * Cached result of determineInstrumentationStatus, filled on first request.
     */
    private InstrumentationStatus instrumentationStatus;
    private File overrideEntitlementsFile;
    private boolean includeBasicFrameworksOnly = false;

    /**
     * The order of steps matters. setProvisionFile runs before load, and loadOverrideEntitlements
     * runs last because it needs the bundleId read from Info.plist. Any failure deletes both temp
     * directories and is rethrown as an InternalException with code INTERNAL_ERROR, even when the
     * cause was a USER_INPUT_ERROR from load or from the override lookup.
     */
    public IosInstrumentation(File sourceIpa, File outputFolder, String signingIdentity, File provisionFile, ProgressReporter progressReporter) {
        this.sourceIpa = sourceIpa;
        this.progressReporter = progressReporter;
        this.outputFolder = outputFolder;
        this.signingIdentity = signingIdentity;
        setProvisionFile(provisionFile);
        try {
            // Two separate temp directories are used, so the tools and keys written to toolsDir
            // never end up inside the zipped work directory.
            this.workDir = TempFileManager.getInstance().createTempDirectory();
            this.toolsDir = TempFileManager.getInstance().createTempDirectory();
            this.toolsDir.mkdirs();
            log.debug("work dir: " + this.workDir);
            // Extracts the IPA, reads metadata, unpacks tools and parses the profile. The profile
            // parse runs a second time here, but it does nothing if setProvisionFile already
            // parsed one.
            load();
            loadOverrideEntitlements();
        } catch (Exception e) {
            cleanUp();
            throw new InternalException(e, "Failed to prepare signing/instrumentation resources for " + sourceIpa + ".", "INTERNAL_ERROR");

        }

    }

    /**
     * Replaces the profile and points provisionFile at the profile's file. A null argument clears
     * the profile but leaves the previous provisionFile. Call this before instrument or resign,
     * because signing reads both fields.
     */
    public void setProvisioningProfile(ProvisionProfileInfo provisioningProfile) {
        this.provisioningProfile = provisioningProfile;
        if (provisioningProfile != null) {
            this.provisionFile = provisioningProfile.getProfileFile();
        }
    }

    /**
     * Any value other than exactly "true", including a missing property, resets the flag to false
     * rather than leaving it unchanged.
     */
    public void loadBasicFrameworksFlag() {
        if ("true".equals(AppConfiguration.getInstance().getProperty3(BASIC_FRAMEWORKS_PROPERTY))) {
            log.debug("iOS instrumentation - found property to include only basic frameworks.");
            this.includeBasicFrameworksOnly = true;
        } else {
            this.includeBasicFrameworksOnly = false;
        }
    }

    public void setIncludeBasicFrameworksOnly(boolean includeBasicFrameworksOnly) {
        this.includeBasicFrameworksOnly = includeBasicFrameworksOnly;
    }

    public boolean isIncludeBasicFrameworksOnly() {
        return includeBasicFrameworksOnly;
    }

    /**
     * Each direct child whose name ends in ".lproj" becomes one properties file named after the
     * part before the last dot, e.g. "en.lproj" becomes "en.properties" in outputFolder. A
     * directory contributes every file below it, at any depth, and a plain file is parsed as a
     * single plist. Other entries are ignored, a folder that cannot be listed produces nothing,
     * and store failures are only logged.
     */
    public static void convertLprojStrings(File folder, File outputFolder, Boolean xmlFormat) {
        File[] files = folder.listFiles();
        if (null != files) {
            for (File currentFile : files) {
                if (currentFile.getName().endsWith(".lproj")) {
                    String name = currentFile.getName().substring(0, currentFile.getName().lastIndexOf('.'));
                    CustomProperties props = new CustomProperties();
                    if (currentFile.isDirectory()) {
                        collectPlistProperties(currentFile, props);
                    } else {
                        parsePlistInto(props, currentFile);
                    }
                    File outFile = new File(outputFolder, name + ".properties");
                    try (FileWriter out = new FileWriter(outFile)) {
                        props.store(out, null, xmlFormat);
                    } catch (Exception e) {
                        log.warn("Could not store file " + outFile, e);
                    }
                }
            }
        }
    }

    /**
     * Walks the tree depth first and puts every file's keys into the same Properties object. When
     * two files share a key, whichever is parsed later wins, and that depends on the order
     * listFiles returns.
     */
    private static void collectPlistProperties(File folder, Properties props) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    parsePlistInto(props, f);
                } else {
                    collectPlistProperties(f, props);
                }
            }
        }
    }

    /**
     * The root of the plist must be a dictionary. Each value is stored as its NSObject string
     * form. None of the catch blocks rethrows; they only choose how the failure is logged. A
     * non-dictionary root ends up in the generic catch as a cast failure, so a bad file simply
     * adds no keys.
     */
    private static void parsePlistInto(Properties props, File f) {
        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(f);
            for (String key : rootDict.allKeys()) {
                String value = rootDict.objectForKey(key).toString();
                props.put(key, value);
            }
        } catch (StringIndexOutOfBoundsException e) {
            log.debug("Could not parse, file may be empty. " + f.getName());
        } catch (ParseException e) {
            log.debug("Could not parse file. " + f.getName());
        } catch (SAXParseException e) {
            log.debug("Could not parse, file may not contain plist. " + f.getName());
        } catch (Exception e) {
            log.warn("Could not parse. " + f.getName(), e);
        }
    }

    /**
     * Expects "p12path;password", optionally with a third path. Each failed check overwrites the
     * error text, so the last failure is the one reported. For "missing.p12" on Windows, the part
     * count check sets "invalid", then the existence check replaces it with "missing.p12 does not
     * exist". On macOS only the null check and the part count check apply. Every failure ends in a
     * RuntimeException at the bottom.
     */
    public static void validateSigningDetails(String signingDetails) {
        String error = "Failure. Signing details are not configured.";
        if (signingDetails != null) {
            String[] s = signingDetails.split(";");
            if (s.length < 2) {
                signingDetails = null;
                error = "Failure. Signing details are invalid.";
            }
            if (OsUtils2.isNotMacOs()) {

                // Once any check has nulled signingDetails, the keystore load below is skipped,
                // but the remaining existence checks still run.
                if (!new File(s[0]).exists()) {
                    signingDetails = null;
                    error = "Failure. Signing details are invalid: " + s[0] + " does not exist.";
                }
                if ((s.length >= 3) && !new File(s[2]).exists()) {
                    signingDetails = null;
                    error = "Failure. Signing details are invalid: " + s[2] + " does not exist.";
                }
                if (signingDetails != null) {
                    InputStream is = null;
                    try {
                        is = new FileInputStream(new File(s[0]));
                        // The password may carry the "ENCRYPT:" prefix and is turned into plain
                        // text before the PKCS12 load.
                        s[1] = encryptConvert(s[1]);
                        KeyStore store = KeyStore.getInstance("PKCS12");
                        // Loads the p12 with the given password. I/O failures while reading are
                        // reported as "Can't access file", and keystore or certificate errors go
                        // to the GeneralSecurityException branch.
                        store.load(is, s[1].toCharArray());
                        Enumeration<String> ee = store.aliases();
                        boolean hasValid = false;
                        if (!ee.hasMoreElements()) {
                            log.warn("Failure. The certificate file seems to be empty.");
                        }
                        // Stops at the first X.509 entry whose validity period covers the current
                        // time. Expired or not-yet-valid entries are logged and skipped, and
                        // entries that are not X.509 are ignored.
                        while (ee.hasMoreElements()) {
                            String alias = ee.nextElement();
                            Certificate cert = store.getCertificate(alias);
                            if (cert instanceof X509Certificate) {
                                try {
                                    ((X509Certificate) cert).checkValidity();
                                    hasValid = true;
                                    break;

                                } catch (Exception e) {
                                    log.warn("Configured certificate is not valid", e);
                                }
                            }
                        }
                        if (!hasValid) {
                            signingDetails = null;
                            error = "Configured certificate is not valid";
                        }
                    } catch (IOException e) {
                        signingDetails = null;
                        error = "Can't access file " + s[0];
                    } catch (GeneralSecurityException e) {
                        signingDetails = null;
                        error = "Cannot load the certificate file " + s[0] + " : " + e.getMessage();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
        if (signingDetails == null) {
            throw new RuntimeException(error);
        }
    }

    /**
     * Only values that start with "ENCRYPT:" are decrypted, using the text after the prefix. The
     * decrypted text is used only if it starts with a NUL character, which is then dropped.
     * Otherwise, or when decryption throws, the input is returned unchanged, prefix included.
     */
    private static String encryptConvert(String name) {
        if ((name != null) && (name.startsWith("ENCRYPT:"))) {
            try {
                String str = EncryptUtils.decrypt(name.substring("ENCRYPT:".length()), "texprhyxy");
                if (str.startsWith("\000")) {
                    return str.substring(1);
                }
            } catch (Exception e) {
                log.error("Failed to process encrypted value", e);
            }
        }
        return name;
    }

    /**
     * With no arguments, or with "-h" alone, it prints usage. Otherwise the first argument selects
     * the subcommand, and each helper reads its positional arguments from args itself.
     */
    public static void main(String[] args) {
        if ((args.length == 0) || ((args.length == 1) && (args[0].equals("-h")))) {
            printUsage();
            return;
        }

        switch (args[0]) {

            // This is the entry point that runMachOPatcherProcess starts in a separate JVM,
            // passing the absolute path of the executable.
            case "patch-mach-o-file":
                patchMachOFile(new File(args[1]));
                break;
            case "list-provisions":
                printProvisioningProfiles();
                break;

            case "instrument":
                instrumentCommand(args);
                break;

            case "info":
                infoCommand(args);
                break;

            case "change_bundle_id":
                changeBundleIdCommand(args);
                break;


            case "compare":
                compareCommand(args);
                break;

            case "resign":
                resignCommand(args);
                break;

            case "resign-app":
                resignAppCommand(args);
                break;
            case "entitlements":
                entitlementsCommand(args);
                break;

            default:
                System.out.println("Invalid parameters");
                printUsage();
                break;
        }
    }

    /**
     * Column widths start at 16, grow to the longest profile name or bundle id, and are capped at
     * 128. A longest name of 40 characters gives a width of 40; one of 200 characters gives 128.
     */
    private static void printProvisioningProfiles() {
        ProfileInstaller installer = ProfileInstaller.getInstance();

        ArrayList<ProvisionProfileInfo> profiles = installer.getProfilesCopy();

        int maxNameLen = 16;
        int maxBundleIdLen = 16;

        for (ProvisionProfileInfo profile : profiles) {
            if (profile.getBundleId() != null) {
                maxBundleIdLen = Math.max(maxBundleIdLen, profile.getBundleId().length());
            }

            if (profile.getName() != null) {
                maxNameLen = Math.max(maxNameLen, profile.getName().length());
            }
        }

        maxNameLen = Math.min(maxNameLen, 128);
        maxBundleIdLen = Math.min(maxBundleIdLen, 128);

        StringBuilder header = buildProfileTableHeader(maxNameLen, maxBundleIdLen);

        printProfileTable(profiles, maxNameLen, maxBundleIdLen, header);
    }

    /**
     * Rows are numbered from 1. Each row gets the same widths as the header so the columns line
     * up.
     */
    private static void printProfileTable(ArrayList<ProvisionProfileInfo> profiles, int maxNameLen, int maxBundleIdLen, StringBuilder header) {
        int index = 1;

        System.out.println("Provisions profile list:");
        System.out.println();
        System.out.println(header);

        for (ProvisionProfileInfo profile : profiles) {
            System.out.println(index + "\t" + profile.toTableRow(maxNameLen, maxBundleIdLen));
            index++;
        }
    }

    /**
     * The UUID column is fixed at 36 characters, the length of a canonical UUID string, and the
     * type column at 12. The name and app id widths come from printProvisioningProfiles.
     */
    private static StringBuilder buildProfileTableHeader(int maxNameLen, int maxBundleIdLen) {
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append("\t");
        sb.append(Funcs.leftAlign("- UUID -", 36));
        sb.append("\t");
        sb.append(Funcs.leftAlign("- Name -", maxNameLen));
        sb.append("\t");
        sb.append(Funcs.leftAlign("- AppID -", maxBundleIdLen));
        sb.append("\t");
        sb.append(Funcs.leftAlign("- Type -", 12));
        sb.append("\t");
        sb.append("- Expiration -");

        return sb;
    }

    /**
     * Each argument may be a CodeResources-style plist. When its root has a "files" dictionary,
     * only that subtree is compared; otherwise the whole root is. A parse failure, or a root that
     * is not a dictionary, is rethrown as a RuntimeException naming the file.
     */
    private static void compareCommand(String[] args) {
        File f1 = new File(args[1]);
        File f2 = new File(args[2]);
        NSDictionary plist1;
        try {
            plist1 = (NSDictionary) PropertyListParser.parse(f1);
            if (plist1.objectForKey("files") != null) {
                plist1 = (NSDictionary) plist1.objectForKey("files");
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse " + f1.getName(), e);
        }
        NSDictionary plist2;
        try {
            plist2 = (NSDictionary) PropertyListParser.parse(f2);
            if (plist2.objectForKey("files") != null) {
                plist2 = (NSDictionary) plist2.objectForKey("files");
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse " + f2.getName(), e);
        }
        PlistUtils.comparePlistFiles(f1, f2, plist1, plist2);
    }

    /**
     * Arguments are the new bundle id, the source IPA and the target folder. Any status other than
     * YES prints the message and returns without writing anything. Only Info.plist changes and the
     * IPA is zipped again without signing. The output is named from the bundleId field read at
     * load time, so changing com.a.b to com.x.y writes "com.a.b.1.ipa".
     */
    private static void changeBundleIdCommand(String[] args) {

        if (args.length < 4) {
            System.out.println("Expected ipa filename, target folder");
            printUsage();
            return;
        }

        String bundleId = args[1];
        File sourceIpa = new File(args[2]);
        File targetFolder = new File(args[3]);

        IosInstrumentation instrumentation = new IosInstrumentation(sourceIpa, targetFolder, null, null, new IosProgressListener());

        try {
            if (instrumentation.checkInstrumentationStatus() != InstrumentationStatus.YES) {

                System.out.println("The .IPA file provided is already instrumented.");
                return;
            }

            instrumentation.changeBundleIdAndPackage(bundleId);
            System.out.println("Created ipa " + instrumentation.getOutputFile());

        } finally {
            instrumentation.cleanUp();
        }
    }

    /**
     * The source IPA is also passed as the output folder, but nothing is written. Construction
     * alone extracts the IPA and reads the two values printed here.
     */
    private static void infoCommand(String[] args) {

        if (args.length < 2) {
            System.out.println("Expected ipa filename");
            printUsage();
            return;
        }

        File sourceIpa = new File(args[1]);

        IosInstrumentation instrumentation = null;
        try {

            instrumentation = new IosInstrumentation(sourceIpa, sourceIpa, null, null, new IosProgressListener());

            String bundleId = instrumentation.getBundleId();
            String bundleVersion = instrumentation.getBundleVersion();

            System.out.println("Bundle ID: " + bundleId);
            System.out.println("Bundle Version: " + bundleVersion);

        } finally {
            if (null != instrumentation) {
                instrumentation.cleanUp();
            }

        }

    }

    /**
     * Prints the entitlements XML embedded in the app's executable, read with codesign on macOS or
     * with ldid elsewhere.
     */
    private static void entitlementsCommand(String[] args) {

        if (args.length < 2) {
            System.out.println("Expected ipa filename");
            printUsage();
            return;
        }

        File sourceIpa = new File(args[1]);

        IosInstrumentation instrumentation = null;

        try {

            instrumentation = new IosInstrumentation(sourceIpa, sourceIpa, null, null, new IosProgressListener());

            String entitlements = instrumentation.extractEntitlementsXml();

            System.out.println(entitlements);

        } finally {

            if (null != instrumentation) {
                instrumentation.cleanUp();
            }

        }
    }

    /**
     * After the IPA and the target folder, the optional positional arguments are: profile UUID,
     * exact output file, basic-frameworks flag and entitlements file. Boolean.parseBoolean turns
     * any text other than "true", in any letter case, into false.
     */
    private static void instrumentCommand(String[] args) {
        if (args.length < 3) {
            System.out.println("Expected ipa filename and target folder");
            printUsage();
            return;
        }
        File ipaFile = new File(args[1]);
        File destFolder = new File(args[2]);

        String provisioningId = null;

        if (args.length > 3) {
            provisioningId = args[3];
        }

        File outputFile = null;

        if (args.length > 4) {
            outputFile = new File(args[4]);
        }

        boolean includeBasicFrameworksOnly = false;

        try {
            if (args.length > 5) {
                includeBasicFrameworksOnly = Boolean.parseBoolean(args[5]);
            }
        } catch (NumberFormatException numberFormatException) {
            log.error("Failed to parse boolean for 'basic frameworks only' flag. Defaulting to false.",
                    numberFormatException);
        }

        File entitlementsFile = null;

        if (args.length > 6 && args[6] != null) {
            entitlementsFile = new File(args[6]);
        }

        // The profile is looked up before the instance is built, so an unknown UUID fails before
        // any extraction happens. An empty UUID string does not raise this error even when no
        // profile matches.
        ProvisionProfileInfo provisioningProfile = provisioningId != null ? ProfileInstaller.getInstance().getProfileByUuid(provisioningId) : null;

        if (provisioningId != null && !provisioningId.isEmpty() && provisioningProfile == null) {
            throw new InvalidParameterException("profile " + provisioningId + " was not found");
        }

        // The constructor gets no signing identity and no profile file. The profile is applied
        // later through setProvisioningProfile.
        IosInstrumentation instrumentation = new IosInstrumentation(ipaFile, destFolder, null, null, new IosProgressListener());

        try {
            // Encrypted binaries and unreadable binaries also give a status other than YES, so
            // they stop here as well.
            if (instrumentation.checkInstrumentationStatus() != InstrumentationStatus.YES) {
                System.out.println("The .IPA file provided is already instrumented.");
                return;
            }

            if (provisioningProfile != null) {
                instrumentation.setProvisioningProfile(provisioningProfile);
            }

            if (outputFile != null) {
                instrumentation.setOutputFileOverride(outputFile);
            }

            instrumentation.setIncludeBasicFrameworksOnly(includeBasicFrameworksOnly);

            if (entitlementsFile != null) {
                instrumentation.setOverrideEntitlementsFile(entitlementsFile);
            }

            System.out.println("Start Instrumentation ...");

            // instrument already deletes the temp directories in its finally block. The cleanUp
            // below runs again, and deleteQuietly ignores directories that are already gone.
            instrumentation.instrument();

            System.out.println("Created ipa " + instrumentation.getOutputFile());

        } finally {
            instrumentation.cleanUp();
        }
    }

    /**
     * Same argument layout as instrumentCommand without the basic-frameworks flag, so the
     * entitlements file is at index 5. There is no instrumentation status check, because nothing
     * is injected.
     */
    private static void resignAppCommand(String[] args) {
        if (args.length < 3) {
            System.out.println("Expected ipa filename and target folder");
            printUsage();
            return;
        }
        File ipaFile = new File(args[1]);
        File destFolder = new File(args[2]);

        String provisioningId = null;

        if (args.length > 3) {
            provisioningId = args[3];
        }

        File outputFile = null;

        if (args.length > 4) {
            outputFile = new File(args[4]);
        }

        File entitlementsFile = null;

        if (args.length > 5 && args[5] != null) {
            entitlementsFile = new File(args[5]);
        }

        ProvisionProfileInfo provisioningProfile = provisioningId != null ? ProfileInstaller.getInstance().getProfileByUuid(provisioningId) : null;

        if (provisioningId != null && !provisioningId.isEmpty() && provisioningProfile == null) {
            throw new InvalidParameterException("profile " + provisioningId + " was not found");
        }

        IosInstrumentation instrumentation = new IosInstrumentation(ipaFile, destFolder, null, null, new IosProgressListener());

        try {

            if (provisioningProfile != null) {
                instrumentation.setProvisioningProfile(provisioningProfile);
            }

            if (outputFile != null) {
                instrumentation.setOutputFileOverride(outputFile);
            }

            if (entitlementsFile != null) {
                instrumentation.setOverrideEntitlementsFile(entitlementsFile);
            }

            System.out.println("Start Resigning ...");

            instrumentation.resign();

            System.out.println("Created ipa " + instrumentation.getOutputFile());

        } finally {
            instrumentation.cleanUp();
        }
    }

    /**
     * Arguments are app mode, source IPA, target folder and device id. The target folder is
     * created if missing. The profile comes from ProfileInstaller.getProfile for the device rather
     * than from a UUID.
     */
    private static void resignCommand(String[] args) {
        if (args.length < 5) {
            System.out.println("Expected app mode, ipa filename, target folder and target device id");
            printUsage();
            return;
        }
        new IosProduct(args[1]);
        File ipaFile = new File(args[2]);
        File destFolder = new File(args[3]);
        String deviceId = args[4];
        if (!destFolder.exists()) {
            if (!destFolder.mkdirs()) {
                throw new IllegalStateException("Could not create folder " + destFolder);
            }
        }

        IosInstrumentation instrumentation = new IosInstrumentation(ipaFile, destFolder, null, null, new IosProgressListener());

        try {

            ProvisionProfileInfo prof = ProfileInstaller.getInstance().getProfile(deviceId, true);
            instrumentation.setProvisioningProfile(prof);
            instrumentation.resign();
            System.out.println("Created ipa " + instrumentation.getOutputFile());

        } finally {
            instrumentation.cleanUp();
        }
    }

    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println("\tiosinstrumentation instrument source_ipa target_ipa_folder");
        System.out.println("\tiosinstrumentation info source_ipa ");
        System.out.println("\tiosinstrumentation change_bundle_id new.bundle.id source_ipa target_ipa_folder ");
        System.out.println("\tiosinstrumentation resign app_mode source_ipa target_ipa_folder target_device_udid");
        System.out.println("\t\t\t  app_mode is one of {seetest, seetestmanual, cloud}");
    }

    /**
     * Returns only the first element of readBundleIdAndVersion, so the version is read and then
     * dropped.
     */
    public static String readBundleId(File ipa) {
        return readBundleIdAndVersion(ipa)[0];

    }

    /**
     * Extracts only the entry that ends in "/Info.plist" into a throwaway temp directory, instead
     * of unpacking the whole IPA. A missing key comes back as the string "null". The temp folder
     * is deleted on every path, and IOExceptions are rethrown unchecked.
     */
    public static String[] readBundleIdAndVersion(File ipa) {
        File fldr = null;
        try {
            fldr = TempFileManager.getInstance().createTempDirectory();
            File plist = new File(fldr, "Info.plist");
            IpaExtractor.extractEntryBySuffix(ipa, plist, "/Info.plist");

            byte[] plistData = FileUtils.readFileToByteArray(plist);
            NSDictionary plistDict;
            try {
                plistDict = (NSDictionary) PropertyListParser.parse(plistData);
            } catch (Exception e) {
                throw new RuntimeException("Could not parse " + plist.getName(), e);
            }

            String id = String.valueOf(plistDict.objectForKey("CFBundleIdentifier"));
            String version = String.valueOf(plistDict.objectForKey("CFBundleVersion"));
            return new String[]{id, version};
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);

        } finally {
            if (fldr != null) {
                FileUtils.deleteQuietly(fldr);
            }
        }
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public String getShortBundleVersion() {
        return shortBundleVersion;
    }

    public File getSourceIpa() {
        return sourceIpa;
    }

    /**
     * Before packageIpa runs this is the destination directory; after it runs, it is the written
     * .ipa file.
     */
    public File getOutputFile() {
        return outputFolder;

    }

    public String getSigningIdentity() {
        return signingIdentity;
    }

    public void setSigningIdentity(String signingIdentity) {
        this.signingIdentity = signingIdentity;
    }

    /**
     * Parsing only happens while no profile object is set. After setProvisioningProfile, this only
     * updates the file reference.
     */
    private void setProvisionFile(File file) {
        this.provisionFile = file;
        loadProvisioningProfile();
    }

    /**
     * Copies the bundled "/l.zip" classpath resource into toolsDir and unpacks it there. Later
     * steps look up openssl, ldid, lipo, certificate files and the keys folder by name in
     * toolsDir.
     */
    @SneakyThrows
    private void copyLibraryResources() {
        File zipFile = new File(this.toolsDir, "l.zip");
        FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/l.zip"), zipFile);
        IpaExtractor.extractIpa(zipFile, this.toolsDir);
        zipFile.delete();
    }

    /**
     * Progress step 1. Order: extract, locate the .app folder, read metadata, unpack the tools,
     * parse the profile. An IPA without a .app folder raises a USER_INPUT_ERROR, which the
     * constructor wraps again.
     */
    private void load() {
        progressReporter.setProgressStat(1, "Loading application metadata");
        IpaExtractor.extractIpa(sourceIpa, workDir);
        appFolder = findAppFolder(workDir);
        if (appFolder == null) {
            throw new InternalException(null, "Found no *.app folder in " + sourceIpa.getAbsolutePath(), "USER_INPUT_ERROR");
        }
        loadAppMetadata(appFolder);
        copyLibraryResources();
        loadProvisioningProfile();

    }

    /**
     * Returns the folder itself when its name ends in ".app". Otherwise it returns the first match
     * found depth first, or null. With two .app folders, the one returned depends on listFiles
     * order.
     */
    public static File findAppFolder(File folder) {
        File appFolder = findAppFolderRecursive(folder);
        if (appFolder == null) {
            log.debug("Found no *.app folder under directory " + folder.getAbsolutePath());
        }
        return appFolder;
    }

    private static File findAppFolderRecursive(File folder) {
        if (folder.getName().endsWith(".app")) {
            return folder;
        }

        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File res = findAppFolderRecursive(file);
                    if (res != null) {
                        return res;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A read failure is only logged, and the profile stays null. Signing then runs without profile
     * data: no embedded profile copy and no team id.
     */
    private void loadProvisioningProfile() {
        if ((provisionFile != null) && (provisioningProfile == null)) {
            try (FileInputStream fis = new FileInputStream(provisionFile)) {
                provisioningProfile = new ProvisionProfileInfo(provisionFile.getName(), fis);
            } catch (IOException e) {
                log.warn("Could not parse provisioning profile " + provisionFile);
            }
        }
    }

    public ProvisionProfileInfo getProvisioningProfile() {
        return provisioningProfile;
    }

    /**
     * Computed once per instance. Later calls return the cached status even if the bundle has
     * changed since.
     */
    public InstrumentationStatus checkInstrumentationStatus() {
        if (null == instrumentationStatus) {
            instrumentationStatus = determineInstrumentationStatus();
        }

        return instrumentationStatus;
    }

    /**
     * Progress step 2. The executable is looked up by folder name, then by CFBundleName, then
     * through findExecutable, which throws if nothing matches; that exception is not caught here.
     * Checks run in order: TestLib.dylib present, the marker bytes in the executable, then the
     * encrypted flag of any fat slice or of the thin binary. A Mach-O read error is only logged
     * and the result still falls through to YES. An IOException from the pattern search gives
     * NO_UNKNOWN.
     */
    private InstrumentationStatus determineInstrumentationStatus() {
        progressReporter.setProgressStat(2, "Checking instrumentation");

        try {
            File file = new File(appFolder, appName);
            if (!file.exists()) {
                file = new File(appFolder, bundleName);
            }
            if (!file.exists()) {
                file = findExecutable();
            }

            if (new File(appFolder, TEST_LIB_DYLIB).exists()) {
                log.info("Application was already instrumented.");
                return InstrumentationStatus.ALREADY_INSTRUMENTED;
            }
            if (FilePatternSearch.containsPattern(file, "ExperiTestDumpCommand".getBytes())) {
                log.info("Application " + appName + " is already instrumented.");
                return InstrumentationStatus.ALREADY_INSTRUMENTED;
            }

            MachOReader machoReader = null;

            try {
                machoReader = new MachOReader(file.getAbsolutePath());

                // A fat binary holds several architecture slices. Finding the encrypted flag on
                // any single slice is enough to refuse.
                if (machoReader.isFat()) {
                    for (Object machO : machoReader.getFatFile().getSlices()) {
                        if (((MachOReader2) machO).getHeader().encrypted) {
                            log.info("Application " + appName + " is encrypted, can not instrument it.");
                            return InstrumentationStatus.NO_ENCRYPTED;
                        }
                    }
                } else {
                    if (machoReader.getMachO().getHeader().encrypted) {
                        log.info("Application " + appName + " is encrypted, can not instrument it.");
                        return InstrumentationStatus.NO_ENCRYPTED;
                    }

                }

            } catch (IOException e) {
                log.error("Cloud not process Mach-O binary", e);
            } finally {
                if (machoReader != null) {
                    machoReader.close();
                }
            }

        } catch (IOException e) {
            log.error("Failure. Cannot test the application " + appFolder, e);
            return InstrumentationStatus.NO_UNKNOWN;
        }

        return InstrumentationStatus.YES;
    }

    /**
     * Only on non-macOS systems, and a profile must be set. Three openssl runs in toolsDir extract
     * the private key to keys\priv.pem and the client certificate to keys\cert.pem, then convert
     * the certificate to DER as keys\cert.cer. The same password protects the PEM key, and
     * signBinary passes it to ldid next to priv.pem. Returns the password, or null on macOS.
     */
    private String prepareOpenSslSigningKey() {
        String password = null;
        if (OsUtils2.isNotMacOs()) {
            if (!provisioningProfile.getSigningKeyFile().exists()) {
                throw new RuntimeException("Signing key (p12) was not found at path: " + provisioningProfile.getSigningKeyFile());
            }
            setProvisionFile(provisioningProfile.getProfileFile());

            password = provisioningProfile.getPassword();

            Map<String, String> env = new HashMap<>();
            // The openssl config and random-seed files are pointed into toolsDir.
            env.put("OPENSSL_CONF", new File(this.toolsDir, "openssl.cfg").getAbsolutePath());
            env.put("RANDFILE", new File(this.toolsDir, "openssl.rnd").getAbsolutePath());
            String path = new File(this.toolsDir, "openssl.exe").getAbsolutePath();

            // The relative "keys\..." output paths resolve against toolsDir, the working directory
            // of each run. These are the same names signBinary passes to ldid with -kkeys.
            ProcessResult result = runProcessWithEnv(this.toolsDir, 10000L, env, path, "pkcs12", "-in", provisioningProfile.getSigningKeyFile().getAbsolutePath(), "-passin", "pass:" + password, "-nocerts", "-out", "keys\\priv.pem", "-passout", "pass:" + password);
            checkProcessResult(result, new Object[]{"Cannot extract the information from signing key: ", result.result});

            result = runProcessWithEnv(this.toolsDir, 10000L, env, path, "pkcs12", "-in", provisioningProfile.getSigningKeyFile().getAbsolutePath(), "-passin", "pass:" + password, "-clcerts", "-out", "keys\\cert.pem", "-passout", "pass:" + password);
            checkProcessResult(result, new Object[]{"Cannot extract the information from signing key: ", result.result});

            result = runProcessWithEnv(this.toolsDir, 10000L, env, path, "x509", "-in", "keys\\cert.pem", "-out", "keys\\cert.cer", "-outform", "DER");
            checkProcessResult(result, new Object[]{"Cannot extract the information from signing key: ", result.result});
        }
        return password;
    }

    /**
     * Only runs when no identity was given and a profile file exists. It takes the first identity
     * name from the profile and throws IllegalStateException when the profile lists none.
     */
    private void resolveSigningIdentity() {
        String ret[];
        if ((signingIdentity == null) && (provisionFile != null)) {

            ret = ProvisionProfileUtils.getIdentityNames(provisionFile);
            if ((ret == null) || (ret.length <= 0)) {
                throw new IllegalStateException("Could not fin signing identity for given profile " + provisioningProfile);
            }
            signingIdentity = ret[0];

        }
    }

    /**
     * Writes the new id into Info.plist and zips the work directory. The binaries are not signed
     * again.
     */
    public void changeBundleIdAndPackage(String newBundleId) {
        writeBundleId(newBundleId);
        packageIpa();
    }

    public void setOutputFileOverride(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * The plist is always saved as XML, whatever its original format. The bundleId field is not
     * updated here; updateBundleIdFromProfile sets it itself.
     */
    private void writeBundleId(String newBundleId) {
        log.debug("Changing bundle id to " + newBundleId);
        File infoplist = new File(this.appFolder, "Info.plist");

        try {

            NSDictionary plistDict = (NSDictionary) PropertyListParser.parse(infoplist);
            plistDict.put("CFBundleIdentifier", newBundleId);
            PropertyListParser.saveAsXML(plistDict, infoplist);
        } catch (Exception e) {
            throw new RuntimeException("Could not process " + infoplist, e);
        }
    }

    /**
     * Same pipeline as instrument, but without URL scheme, dylib copy or Mach-O patch.
     */
    public void resign() {
        log.debug("Started signing " + this.sourceIpa);
        processApp(false);
    }

    public void instrument() {
        log.debug("Started instrumenting " + this.sourceIpa);
        processApp(true);
    }

    /**
     * Progress steps 3, 4, 6 and 7. When instrumenting: add the URL scheme, copy the dylib, patch
     * the executable. Then write entitlements, sign, update CodeResources and zip.
     * fetchEntitlements must run before signing, because both signing paths read entitlementsFile.
     * The finally block deletes both temp directories, so the instance cannot be reused
     * afterwards.
     */
    @SneakyThrows
    private void processApp(boolean instrument) {
        try {
            progressReporter.setProgressStat(3, "Preparing instrumentation");
            File appFile = findExecutable();

            log.debug("app file: " + appFile);
            // Executables whose name contains "UITests-Runner" are only re-signed, never
            // instrumented.
            if (appFile.getName().contains("UITests-Runner")) {
                instrument = false;
            }

            if (instrument) {
                addUrlScheme();
                String nativePrefix = "/";
                if (!includeBasicFrameworksOnly) {
                    copyDylib(this.appFolder, TEST_LIB_DYLIB, nativePrefix);
                } else {
                    log.info("iOS instrumentation - will use basic testLib - TestLib_Vanilla instead of TestLib.");
                    copyDylib(this.appFolder, TEST_LIB_VANILLA_DYLIB, nativePrefix);

                    File originalLibFile = Paths.get(this.appFolder.getAbsolutePath(), TEST_LIB_DYLIB).toFile();
                    File renamedLibFile = Paths.get(this.appFolder.getAbsolutePath(), TEST_LIB_VANILLA_DYLIB).toFile();

                    // The rename's return value is not checked. When it succeeds, the vanilla
                    // build sits under the TestLib.dylib name, which is the name the status check
                    // looks for.
                    renamedLibFile.renameTo(originalLibFile);
                }
                // Only an IOException from starting or reading the child JVM is retried, once,
                // after 3 seconds. A non-zero exit throws a RuntimeException and is not retried.
                try {
                    runMachOPatcherProcess(appFile);
                } catch (IOException e) {
                    log.debug("Could not patch application, will retry in 3 sec. (" + e.getMessage() + ")");
                    Waiter.sleep(3000L);
                    runMachOPatcherProcess(appFile);
                }
            }

            progressReporter.setProgressStat(4, "Signing");

            fetchEntitlements();
            if (provisioningProfile != null && this.bundleId != null) {
                log.debug("For the application: " + this.bundleId + " using the profile: " + this.provisioningProfile);
            }

            // On macOS the identity-based codesign path is used; elsewhere the ldid path, which
            // first needs the p12-derived keys.
            if (OsUtils2.isMacOs()) {
                signAppWithIdentity(appFile);
            } else {
                signAppBundle(new File(this.appFolder, TEST_LIB_DYLIB), appFile);
            }

            progressReporter.setProgressStat(6, "Creating IPA");

            // Runs after signing, so it edits the CodeResources file that signing left on disk.
            patchCodeResources();

            packageIpa();

        } finally {
            cleanUp();
        }
    }

    /**
     * Tries CFBundleExecutable first, then the folder name, then CFBundleName. A missing
     * Info.plist key yields the literal file name "null", which usually does not exist, so the
     * lookup moves on to the next candidate.
     */
    private File findExecutable() {
        File executableFile = new File(this.appFolder, this.executableName);
        if (!executableFile.exists()) {
            executableFile = new File(this.appFolder, this.appName);
        }
        if (!executableFile.exists()) {
            executableFile = new File(this.appFolder, this.bundleName);
        }
        if (!executableFile.exists()) {
            throw new RuntimeException("Could not determine application executable name");
        }
        return executableFile;
    }

    /**
     * A copy at "./bin/native" plus prefix plus name, resolved against the process working
     * directory, takes precedence over the classpath resource. With prefix "/" that is
     * "./bin/native/TestLib.dylib", falling back to the resource "/TestLib.dylib".
     */
    @SneakyThrows
    private void copyDylib(File baseFolder, String name, String nativePrefix) {
        File lib = new File(baseFolder, name);
        File sourceLibFile = new File("./bin/native" + nativePrefix + name);
        if (sourceLibFile.exists()) {
            FileUtils.copyFile(sourceLibFile, lib);
        } else {
            FileUtils.copyInputStreamToFile(getClass().getResourceAsStream(nativePrefix + name), lib);
        }
    }

    /**
     * IpaExtractor reports the files it renamed during extraction. Each current name found in the
     * CodeResources text is replaced with the mapped string. It does nothing when the map is
     * empty. An unreadable or unwritable file is logged and skipped, for example when the
     * _CodeSignature folder no longer exists.
     */
    private void patchCodeResources() {
        Map<File, String> map = IpaExtractor.getRenamedFiles();
        if ((map != null) && (!map.isEmpty())) {
            File codeSignatureFolder = new File(this.appFolder, "_CodeSignature");
            File codeResources = new File(codeSignatureFolder, CODE_RESOURCES_FILE);

            String content;

            try {
                content = FileUtils.readFileToString(codeResources);
            } catch (IOException e) {
                log.warn("could not read " + codeResources);
                return;
            }

            for (Map.Entry<File, String> entry : map.entrySet()) {
                content = content.replace(entry.getKey().getName(), entry.getValue());
            }

            try {
                FileUtils.writeStringToFile(codeResources, content);
            } catch (IOException e) {
                log.warn("could not write " + codeResources);
            }
        }

    }

    /**
     * Worked cases for a profile app id "TEAM.com.ex.*": the team prefix up to the first dot is
     * dropped, leaving "com.ex.*". The wildcard form becomes "com.ex.", so "org.foo" becomes
     * "com.ex.org.foo", while "com.ex.app" stays unchanged. A bare "*" becomes "", which every id
     * starts with, so nothing changes. An explicit id such as "TEAM.com.ex.app" replaces any other
     * bundle id. Failures are only logged.
     */
    private void updateBundleIdFromProfile() {
        if (this.provisioningProfile != null) {
            try {
                String profileBundleId = this.provisioningProfile.getBundleId();
                profileBundleId = profileBundleId.substring(profileBundleId.indexOf(".") + 1);

                log.info("App bundle id: " + this.bundleId + ", prov. prof. app id: " + this.provisioningProfile.getBundleId());
                String newBundleId = null;
                if ((profileBundleId.endsWith(".*")) || (profileBundleId.equals("*"))) {
                    profileBundleId = profileBundleId.substring(0, profileBundleId.length() - 1);
                    if (!this.bundleId.startsWith(profileBundleId)) {
                        newBundleId = profileBundleId + this.bundleId;
                    }
                } else if (!profileBundleId.equals(this.bundleId)) {
                    newBundleId = profileBundleId;
                }

                if (newBundleId != null) {
                    log.info("Will change the bundle id to: " + newBundleId);
                    writeBundleId(newBundleId);
                    // The field is updated along with Info.plist, so the output file name and
                    // ldid's -i identifier use the new id.
                    this.bundleId = newBundleId;
                }
            } catch (Exception e) {
                log.warn("Could not change bundle ID", e);
            }
        }
    }

    /**
     * Searches every CFBundleURLTypes entry for a URL scheme equal to the bundle id. If there is
     * none, it adds an Editor entry whose scheme is the bundle id and whose name is the bundle id
     * plus the current milliseconds. With two existing entries, the new array has three slots and
     * the new entry goes at index 2. The plist is saved as XML. A non-array value under the key
     * fails the cast and propagates.
     */
    @SneakyThrows
    private void addUrlScheme() {
        NSDictionary rootDict = readInfoPlist(this.appFolder);
        NSObject urlTypesObj = rootDict.objectForKey("CFBundleURLTypes");

        NSArray urlTypes;

        if (urlTypesObj == null) {
            urlTypes = new NSArray(new NSObject[0]);
        } else {
            urlTypes = (NSArray) urlTypesObj;
        }
        boolean hasExperitestScheme = false;
        NSObject[] array = urlTypes.getArray();
        for (NSObject item : array) {
            NSArray urlSchemes = (NSArray) ((NSDictionary) item).objectForKey("CFBundleURLSchemes");
            if (urlSchemes != null) {
                for (NSObject obj : urlSchemes.getArray()) {
                    if (this.bundleId.equals(obj.toString())) {
                        hasExperitestScheme = true;
                        break;
                    }
                }
                if (hasExperitestScheme) {
                    break;
                }
            }
        }
        if (!hasExperitestScheme) {
            NSDictionary scheme = new NSDictionary();
            scheme.put("CFBundleTypeRole", "Editor");
            scheme.put("CFBundleURLName", this.bundleId + System.currentTimeMillis());
            scheme.put("CFBundleURLSchemes", new NSArray(new NSObject[]{new NSString(this.bundleId)}));
            NSArray newUrlTypes = new NSArray(urlTypes.count() + 1);
            rootDict.put("CFBundleURLTypes", urlTypes);
            for (int i = 0; i < array.length; i++) {
                newUrlTypes.setValue(i, array[i]);
            }
            newUrlTypes.setValue(urlTypes.count(), scheme);
            rootDict.put("CFBundleURLTypes", newUrlTypes);
            PropertyListParser.saveAsXML(rootDict, new File(this.appFolder, "Info.plist"));
        }
    }


    /**
     * Progress step 7. The output is the override path, or "<outputFolder>/<bundleId>.1.ipa", with
     * parent folders created. Only Payload/.DS_Store at the top level is removed before the whole
     * work directory is zipped. From here on, outputFolder holds the IPA file path.
     */
    private void packageIpa() {
        String provisionUDID = null;

        if (this.provisioningProfile != null) {
            provisionUDID = this.provisioningProfile.getUdid();
        }

        log.debug("Started creating IPA from " + this.workDir + " to " + this.outputFolder + " Provision UDID: " + provisionUDID);

        progressReporter.setProgressStat(7, "Storing application");
        if (outputFile != null) {
            this.outputFolder = this.outputFile;
        } else {
            this.outputFolder = new File(this.outputFolder, bundleId + ".1.ipa");
        }

        if (!this.outputFolder.getAbsoluteFile().getParentFile().exists()) {
            this.outputFolder.getAbsoluteFile().getParentFile().mkdirs();
        }
        deleteDsStore();

        IpaExtractor.zip(this.workDir, this.outputFolder);

        log.debug("Finished creating IPA from " + this.workDir + " to " + this.outputFolder + " Provision UDID: " + provisionUDID);
    }

    private void deleteDsStore() {
        File dsStore = new File(this.workDir + File.separator + "Payload", ".DS_Store");
        if (dsStore.exists()) {
            dsStore.delete();
        }
    }

    private void runMachOPatcherChmod(File machOFile) {
        File file;
        if (OsUtils2.isMacOs()) {
            file = new File(this.toolsDir, "for_mac");
        } else {
            file = new File(this.toolsDir, "for_win.exe");
        }
        ProcessResult result;
        log.debug("patching app... ");
        if (OsUtils2.isMacOs()) {
            result = runProcess(this.workDir, 10000L, new String[]{"/bin/chmod", "+x", file.getAbsolutePath()});
            waitForProcess(result);
            checkProcessResult(result, new Object[]{"Unable to instrument the application."});
        }

        result = runProcess(this.workDir, 10000L, new String[]{file.getAbsolutePath(), machOFile.getAbsolutePath()});
        waitForProcess(result);
        checkProcessResult(result, new Object[]{"Unable to instrument the application."});
    }

    // Runs the Mach-O patcher in a separate JVM through this class's "patch-mach-o-file" command.
    private static void runMachOPatcherProcess(File machOFile) throws IOException {
        // Uses java.home/bin/java (java.exe on Windows) when java.home is set, and otherwise
        // relies on the command being found on PATH.
        String exec = IS_WINDOWS ? "java.exe" : "java";
        if (System.getProperty("java.home") != null) {
            exec = new File(System.getProperty("java.home"), "bin").getAbsolutePath() + File.separator + exec;
        }
        log.debug("calling mach-o patcher, java is " + exec);
        // The child JVM runs this class's "patch-mach-o-file" command with the same classpath and
        // a 128 MB heap. The parent blocks until the child's merged output stream closes. Its exit
        // code must be zero.
        ProcessResult result = runProcess(new File("."), 60000L, new String[]{exec, "-cp", System.getProperty("java.class.path"), "-Xmx128m", IosInstrumentation.class.getName(), "patch-mach-o-file", machOFile.getAbsolutePath()});

        // result.result holds everything the child printed, stdout and stderr together, and it is
        // included in the failure message below.
        log.debug("xxx DONE mach-o patcher: " + result.result);
        try {
            if (result.process.waitFor() != 0) {
                throw new RuntimeException("Unable to instrument the application: " + result.result);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Unable to instrument the application.", e);
        }
    }

    /**
     * Runs inside the child JVM. The executable is first copied to a temp file and the Jython
     * module edits only that copy, so a Python failure leaves the original untouched; the error
     * text is taken from the Python exception value. The patched copy is then written back with up
     * to ten attempts, 2 seconds apart, and the tenth failure is rethrown. Finally the temp file
     * is deleted and the result printed.
     */
    @SneakyThrows
    private static void patchMachOFile(File machOFile) {
        System.out.println("patching app... " + machOFile.getPath());
        System.out.println("classpath... " + System.getProperty("java.class.path"));

        File temp = TempFileManager.getInstance().createTempFile();
        FileUtils.copyFile(machOFile, temp);

        String tempPath = temp.getAbsolutePath();

        System.out.println("temp file: " + tempPath);

        synchronized (LOCK) {
            try (PythonInterpreter interpreter = new PythonInterpreter()) {
                System.out.println("invoking python... ");

                interpreter.setOut(System.out);
                interpreter.setErr(System.err);
                // The add_lc_load_dylib_command module must be importable by this interpreter; its
                // change_file function receives the temp path through the "path" variable.
                interpreter.exec("import add_lc_load_dylib_command");
                interpreter.set("path", tempPath);
                interpreter.exec("add_lc_load_dylib_command.change_file(path)");

                System.out.println("invoking python... DONE");
            } catch (PyException e) {
                e.printStackTrace();
                Object value = e.value;
                String str = String.valueOf(value);
                throw new RuntimeException(str);
            }

        }

        for (int i = 0; i < 10; i++) {
            try {
                FileUtils.copyFile(temp, machOFile);
                break;
            } catch (Exception e) {
                if (i == 9) {
                    throw e;
                }
                System.err.println("File to copy file: " + temp + ", will sleep and try again - " + e.getMessage());
                Waiter.sleep(2000L);
            }
        }

        boolean b = temp.delete();
        System.out.println("deleted " + temp.getPath() + ": " + b);
    }


    private void waitForProcess(ProcessResult result) {
        if (result.process != null) {
            try {
                result.process.waitFor();
            } catch (InterruptedException e) {
            }
            return;
        }
    }

    /**
     * Deletes both temp directories. deleteQuietly ignores missing folders, so repeated calls are
     * harmless. Any operation that needs the extracted bundle fails after this.
     */
    public void cleanUp() {
        FileUtils.deleteQuietly(this.workDir);
        FileUtils.deleteQuietly(this.toolsDir);
    }

    /**
     * Signing path for non-macOS systems. Order: extract keys, adjust the bundle id, embed the
     * profile as embedded.mobileprovision, delete ResourceRules.plist and _CodeSignature, give
     * non-ASCII folder and executable names temporary ASCII names, sign every dylib, then
     * frameworks and plugins, then the main executable, and finally restore the original names.
     */
    @SneakyThrows
    private void signAppBundle(File testLib, File appFile) {
        String password = prepareOpenSslSigningKey();

        updateBundleIdFromProfile();
        if (provisionFile != null) {
            FileUtils.copyFile(provisionFile, new File(this.appFolder, "embedded.mobileprovision"));
        }
        File resRules = new File(this.appFolder, "ResourceRules.plist");
        if (resRules.exists()) {
            FileUtils.forceDelete(resRules);
        }
        File codeSignature = new File(this.appFolder, "_CodeSignature");
        if (codeSignature.exists()) {
            FileUtils.forceDelete(codeSignature);
        }
        File appFolder = appFile.getParentFile();
        String appFileName = appFile.getName();
        String appFolderName = appFolder.getName();

        // A name such as "Café.app" is moved to "app_folder_<millis>" while signing runs. The
        // executable keeps its original name within the renamed folder.
        if (!isAsciiName(appFolderName)) {
            File newAppFolder = new File(appFolder.getParentFile(), "app_folder_" + System.currentTimeMillis());
            if (!appFolder.renameTo(newAppFolder)) {
                throw new IllegalStateException("could not rename " + appFolder + " to " + newAppFolder);
            }
            appFolder = newAppFolder;
            appFile = new File(appFolder, appFileName);
        }


        if (!isAsciiName(appFileName)) {
            File newAppFile = new File(appFolder, "exec_file_" + System.currentTimeMillis());
            if (!appFile.renameTo(newAppFile)) {
                throw new IllegalStateException("could not rename " + appFile + " to " + newAppFile);
            }
            appFile = newAppFile;
        }

        // Dylibs are signed with addTestLibId set, so each gets an identifier from
        // getSigningIdentifier rather than the bundle id.
        for (File lib : findDylibs(appFolder)) {
            signBinary(lib, password, true);
        }

        signFrameworksAndPlugins(password, appFolder);

        // The main executable is the one binary signed with the bundle id and the app
        // entitlements.
        signBinary(appFile, password, false);

        // Compares against the original folder name, so the folder is renamed back only when the
        // ASCII rename happened.
        if (!appFile.getParentFile().getName().equals(appFolderName)) {
            File newAppFolder = new File(appFile.getParentFile().getParentFile(), appFolderName);
            if (!appFile.getParentFile().renameTo(newAppFolder)) {
                throw new IllegalStateException("could not rename " + appFile.getParentFile() + " to " + newAppFolder);
            }
            appFile = new File(newAppFolder, appFile.getName());
        }

        if (!appFile.getName().equals(appFileName)) {
            File newAppFile = new File(appFile.getParentFile(), appFileName);
            if (!appFile.renameTo(newAppFile)) {
                throw new IllegalStateException("could not rename " + appFile + " to " + newAppFile);
            }
        }
    }


    /**
     * Collects files with the .dylib extension at each level, then recurses into every
     * subdirectory except ones named "Watch". A folder's own dylibs come before those found below
     * it.
     */
    private static LinkedList<File> findDylibs(File in) {
        LinkedList<File> list = new LinkedList<>();
        list.addAll(FileUtils.listFiles(in, new String[]{"dylib"}, false));
        File[] files = in.listFiles();
        if (files != null) {
            for (File f : files) {
                if ((f.isDirectory()) && (!f.getName().equals("Watch"))) {
                    LinkedList<File> libs = findDylibs(f);
                    if ((libs != null) && (!libs.isEmpty())) {
                        list.addAll(libs);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Frameworks are signed before plugins, on both signing paths.
     */
    private void signFrameworksAndPlugins(String password, File appFolder) {
        signFrameworks(password, appFolder);

        signPlugins(password, appFolder);

    }

    /**
     * Each Frameworks/X.framework directory is handled, with its binary at X.framework/X, e.g.
     * "Foo.framework/Foo". Off macOS, that binary is signed with ldid. On macOS, the whole
     * .framework folder is signed with codesign, keeping the identifier and without a timestamp,
     * with entitlements when set. Only top-level frameworks are visited.
     */
    @SneakyThrows
    private void signFrameworks(String password, File appFolder) {
        boolean isAutomaticSigning = OsUtils2.isNotMacOs();
        File frameworksFolder = new File(appFolder, "Frameworks");
        if (frameworksFolder.exists() && frameworksFolder.isDirectory()) {
            File[] frameworkFileList = frameworksFolder.listFiles();
            if (frameworkFileList != null) {
                for (File currentEntry : frameworkFileList) {
                    String currentEntryName = currentEntry.getName();
                    if (currentEntryName.endsWith(".framework") && currentEntry.isDirectory()) {
                        int index = currentEntry.getName().indexOf(".framework");
                        String frameworkName = currentEntry.getName().substring(0, index);
                        File frameworkFile = new File(currentEntry, frameworkName);

                        log.info("Found framework to sign: " + frameworkName);

                        if (isAutomaticSigning) {
                            signBinary(frameworkFile, password, true);
                        } else {
                            ProcessResult result;
                            if (this.entitlementsFile == null) {
                                result = runProcess(this.workDir, 10000L, new String[]{"codesign", "-f", "-s", this.signingIdentity, "--preserve-metadata=identifier", "--timestamp=none", currentEntry.getAbsolutePath()});
                            } else {
                                result = runProcess(this.workDir, 10000L, new String[]{"codesign", "-f", "-s", this.signingIdentity, "--preserve-metadata=identifier", "--entitlements", this.entitlementsFile.getCanonicalPath(), "--timestamp=none", currentEntry.getAbsolutePath()});
                            }
                            checkProcessResult(result, new Object[]{"Cannot sign the framework ", currentEntry, " with the given identity: ", result.result});
                        }
                    }
                }
            }
        }
    }

    /**
     * Only .xctest and .appex folders that already contain _CodeSignature are signed. The binary
     * name is the folder name before the last dot, so "Share.appex" gives "Share.appex/Share". On
     * macOS the whole plugin folder goes to codesign without keeping its identifier, unlike
     * frameworks.
     */
    @SneakyThrows
    private void signPlugins(String password, File appFolder) {
        boolean isAutomaticSigning = OsUtils2.isNotMacOs();
        File plugInFolder = new File(appFolder, "Plugins");
        // If the folder doesn't exist directly under AppFolder, try the PlugIns folder.
        if (!plugInFolder.exists() || !plugInFolder.isDirectory()) {
            // On a case-insensitive file system both spellings point at the same folder; on a
            // case-sensitive one, this is the second place to look.
            plugInFolder = new File(appFolder, "PlugIns");
        }

        if (plugInFolder.exists() && plugInFolder.isDirectory()) {
            File[] pluginsFileList = plugInFolder.listFiles();
            if (pluginsFileList != null) {
                for (File currentEntry : pluginsFileList) {
                    String currentEntryName = currentEntry.getName();

                    if ((currentEntryName.endsWith(".xctest") || currentEntryName.endsWith(".appex")) && currentEntry.isDirectory()) {
                        File codeSignatureFolder = new File(currentEntry, "_CodeSignature");

                        if (codeSignatureFolder.exists() && codeSignatureFolder.isDirectory()) {
                            int index = currentEntry.getName().lastIndexOf(".");
                            String plugInName = currentEntry.getName().substring(0, index);
                            File plugInBundleFile = new File(currentEntry, plugInName);

                            log.info("Found plugin to sign: " + currentEntry.getName());

                            if (isAutomaticSigning) {
                                signBinary(plugInBundleFile, password, true);
                            } else {
                                ProcessResult result;
                                if (this.entitlementsFile == null) {
                                    result = runProcess(this.workDir, 10000L, new String[]{"codesign", "-f", "-s", this.signingIdentity,
                                            currentEntry.getAbsolutePath()});
                                } else {
                                    result = runProcess(this.workDir, 10000L, new String[]{"codesign", "-f", "-s", this.signingIdentity,
                                            "--entitlements",
                                            this.entitlementsFile.getCanonicalPath(),
                                            currentEntry.getAbsolutePath()});
                                }

                                checkProcessResult(result, new Object[]{"Cannot sign the plugin " + currentEntry + " with the given identity: " + result.result});
                            }
                        }

                        if (currentEntry.getName().endsWith(".appex")) {
                            findAppFolder(currentEntry);
                        }
                    }
                }
            }
        }
    }


    private String[] getArchitectures(File testLib) {
        String lipo = new File(this.toolsDir, "lipo.exe").getAbsolutePath();

        ProcessResult checkResult = runProcess(this.toolsDir, 10000L, lipo, "-info", testLib.getAbsolutePath());
        checkProcessResult(checkResult, new Object[]{"Unable to process the application binaries."});
        return parseArchitectures(checkResult);
    }


    @SneakyThrows
    private void signFatBinary(File testLib, String password, String[] archs, boolean addTestLibId) {
        LinkedList<File> thinedFiles = new LinkedList<>();
        for (String arch : archs) {
            if (!arch.isEmpty()) {

                log.debug("processing arch: " + arch);
                ProcessResult thinResult;
                File thinedFile = new File(this.toolsDir, arch);
                thinedFiles.add(thinedFile);
                String lipo = new File(this.toolsDir, "lipo.exe").getAbsolutePath();
                thinResult = runProcess(this.toolsDir, 10000L, new String[]{lipo, testLib.getAbsolutePath(), "-thin", arch, "-output", thinedFile.getAbsolutePath()});
                checkProcessResult(thinResult, new Object[]{"Unable to process application binary."});
            }
        }
        for (File thined : thinedFiles) {
            FileUtils.forceDelete(testLib);
            FileUtils.copyFile(thined, testLib);
            signBinary(testLib, password, addTestLibId);
            FileUtils.copyFile(testLib, thined);
        }
        FileUtils.forceDelete(testLib);
        LinkedList<String> command = new LinkedList<>();
        command.add(new File(this.toolsDir, "lipo.exe").getAbsolutePath());
        for (File thined : thinedFiles) {
            command.add(thined.getAbsolutePath());
        }
        command.add("-create");
        command.add("-output");
        command.add(testLib.getAbsolutePath());

        ProcessResult mergeResult = runProcess(this.toolsDir, 10000L, command.toArray(new String[command.size()]));
        checkProcessResult(mergeResult, new Object[]{"Unable to process the application binaries."});
    }

    /**
     * Fixed signing identifiers for the listed Swift runtime dylibs. getSigningIdentifier checks
     * this map before deriving an identifier from the file name.
     */
    private static Map<String, String> dylibIdentities = new HashMap<>();

    static {
        dylibIdentities.put("libswiftCore.dylib", "com.apple.dt.runtime.swiftCore");
        dylibIdentities.put("libswiftCoreGraphics.dylib", "com.apple.dt.runtime.swiftCoreGraphics");
        dylibIdentities.put("libswiftCoreImage.dylib", "com.apple.dt.runtime.swiftCoreImage");
        dylibIdentities.put("libswiftDarwin.dylib", "com.apple.dt.runtime.swiftDarwin");
        dylibIdentities.put("libswiftDispatch.dylib", "com.apple.dt.runtime.swiftDispatch");
        dylibIdentities.put("libswiftFoundation.dylib", "com.apple.dt.runtime.swiftFoundation");
        dylibIdentities.put("libswiftObjectiveC.dylib", "com.apple.dt.runtime.swiftObjectiveC");
        dylibIdentities.put("libswiftUIKit.dylib", "com.apple.dt.runtime.swiftUIKit");
    }

    /**
     * ldid is run from toolsDir, with -kkeys pointing at the extracted keys and -S listing
     * cert.cer, two Apple CA certificates and priv.pem plus the password. The main executable gets
     * the entitlements path (a bare "-E" when none is set), -C, -I and the bundle id as
     * identifier. The other binaries get their own identifier: "-iTestLib" at index 3 is a
     * placeholder that set(3) replaces. When a profile is present, a team id flag is inserted at
     * index 4, for binaries outside appFolder only.
     */
    @SneakyThrows
    private void signBinary(File machOFile, String password, boolean addTestLibId) {
        // When entitlements were resolved, fetchEntitlements has already written them into
        // entitlementsFile, and that copy is what gets passed.
        String entitlementsPath = (this.entitlementsFile != null) ? this.entitlementsFile.getCanonicalPath() : "";
        ProcessResult result;

        String ldid = new File(this.toolsDir, "ldid.exe").getAbsolutePath();

        if (!addTestLibId) {
            result = runProcess(this.toolsDir, 10000L, new String[]{ldid, "-kkeys", "-Scert.cer:AppleIncRootCertificate.cer:AppleWWDRCA.cer:priv.pem:" + password, "-E" + entitlementsPath, "-C", "-I", "-i" + this.bundleId, machOFile.getAbsolutePath()});
        } else {
            // Starts as [ldid, -kkeys, -S..., -iTestLib, path]. For Frameworks/Foo.framework/Foo
            // with a profile, it becomes [ldid, -kkeys, -S..., -i<id>, -t<team>, path].
            ArrayList<String> command = new ArrayList<>(Arrays.asList(new String[]{ldid, "-kkeys", "-Scert.cer:AppleIncRootCertificate.cer:AppleWWDRCA.cer:priv.pem:" + password, "-i" + "TestLib", machOFile.getAbsolutePath()}));

            String signingIdentifier = getSigningIdentifier(machOFile);
            command.set(3, "-i" + signingIdentifier);
            if (provisioningProfile != null) {
                if (!machOFile.getParentFile().equals(appFolder)) {
                    command.add(4, "-t" + provisioningProfile.getTeamId());
                }
            }

            // True when the binary sits directly in an .appex folder; only those get the plugin
            // entitlements below.
            if (machOFile.getParent().endsWith(".appex")) {
                String entitlementsFile = resolvePluginEntitlements();
                if (!entitlementsFile.isEmpty()) {
                    // The file is read only for trace logging. ldid receives the path itself,
                    // appended after the file argument.
                    String fileContent = Files.readAllLines(Paths.get(entitlementsFile)).stream().reduce("",
                            (r, c) -> r + System.lineSeparator() + c);
                    log.trace("Entitlements for plugin:" + fileContent);
                    command.add("-E" + entitlementsFile);
                }
            }

            result = runProcess(this.toolsDir, 10000L, command.toArray(new String[command.size()]));
        }

        checkProcessResult(result, new Object[]{"Cannot sign a file ", machOFile});
    }


    /**
     * Worked cases: "TestLib.dylib" gives "TestLib"; "libswiftCore.dylib" gives its mapped
     * identifier; "libFoo.dylib" gives "libFoo". A file without an extension inside a .framework,
     * .appex or .xctest folder takes CFBundleIdentifier from the Info.plist next to it, or its own
     * name if there is no plist. Everything else keeps its file name. An Info.plist that fails to
     * parse throws.
     */
    private String getSigningIdentifier(File file) {
        String name = file.getName();
        String id = "TestLib";
        if (name.equals("TestLib.dylib")) {
            return id;
        }

        String identity = dylibIdentities.get(name);
        if (identity != null) {
            id = identity;
        } else {
            int dotIndex = name.lastIndexOf('.');
            if (name.endsWith(".dylib") && (dotIndex > 0)) {
                id = name.substring(0, dotIndex);
            } else if ((dotIndex == -1) && ((file.getParentFile().getName().endsWith(".framework"))
                    || (file.getParentFile().getName().endsWith(".appex"))
                    || (file.getParentFile().getName().endsWith(".xctest")))) {
                File info = new File(file.getParentFile(), "Info.plist");
                if (info.exists()) {
                    try {
                        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(info);
                        id = String.valueOf(rootDict.objectForKey("CFBundleIdentifier"));
                    } catch (Exception e) {
                        throw new RuntimeException("Could not parse " + info, e);
                    }
                } else {
                    log.warn("Leaving identity of " + file + " to be " + name);
                    id = name;
                }
            } else {
                log.warn("Leaving identity of " + file + " to be " + name);
                id = name;
            }
        }
        return id;

    }

    private String[] parseArchitectures(ProcessResult checkResult) {
        int lastColon = checkResult.result.lastIndexOf(":");
        String[] architectures = checkResult.result.substring(lastColon + 1).trim().split("(\\s|\\s?\\(.*\\))\\s?");

        LinkedList<String> fixedArchitectures = new LinkedList<>();
        int count = 0;
        for (String arch : architectures) {
            if ((arch != null) && (!arch.isEmpty())) {
                count++;
                log.debug("found arch: " + arch);
                fixedArchitectures.add(arch);
            }
        }
        return fixedArchitectures.toArray(new String[count]);
    }

    private boolean hasOverrideEntitlements() {
        return overrideEntitlementsFile != null;
    }

    /**
     * An override file wins. Otherwise, with no profile it returns and leaves entitlementsFile as
     * it was. Otherwise it uses the profile entitlements after the keychain step. The text is
     * written to toolsDir/ents.xml and entitlementsFile points there. Any failure is logged and
     * entitlementsFile keeps its previous value.
     */
    private void fetchEntitlements() {
        try {
            String entitlements;

            if (hasOverrideEntitlements()) {
                entitlements = FileUtils.readFileToString(overrideEntitlementsFile);
            } else if (provisioningProfile == null) {
                return;
            } else {
                entitlements = provisioningProfile.getEntitlements();
                entitlements = fixKeychainEntitlements(entitlements);
            }

            File entFile = new File(this.toolsDir, "ents.xml");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(entFile);
                IOUtils.write(entitlements, fos);
            } finally {
                IOUtils.closeQuietly(fos);
            }
            entitlementsFile = entFile;
        } catch (Exception e) {
            log.warn("Could not retrieve entitlements.", e);
        }
    }

    /**
     * Reads the executable's current entitlements. Only when the keychain property is "true" are
     * they merged with the profile's entitlements using the profile's team id. The two versions
     * are then compared through PlistUtils in every case. Any exception, such as no XML in the
     * tool output, leaves the profile entitlements unchanged.
     */
    private String fixKeychainEntitlements(String expectedEntitlements) {
        String result = expectedEntitlements;
        try {
            String originalEntitlements = extractEntitlementsXml();

            if ("true".equals(AppConfiguration.getInstance().getProperty3(FIX_KEYCHAIN_PROPERTY))) {
                log.debug("iOS instrumentation - found property to fix keychain entitlements.");
                result = EntitlementsUtils.fixEntitlements(originalEntitlements, expectedEntitlements, provisioningProfile.getTeamId());
            }

            PlistUtils.comparePlists("Origin", "Result", originalEntitlements, result);
        } catch (Exception e) {
            log.debug("fixAndCompareEntitlementsIfNeeded error", e);
        }
        return result;
    }

    /**
     * Priority order: a configured "<prefix><bundleId>_plugins" file, copied to
     * toolsDir/entitlements_plugin.xml; then the app override file; then the generated profile
     * entitlements; otherwise "". signBinary adds no -E option for the empty string. A configured
     * path that does not exist throws a USER_INPUT_ERROR.
     */
    @SneakyThrows
    private String resolvePluginEntitlements() {
        String information, entitlementsFile;
        File overrideEntitlements = findOverrideEntitlementsFile(getBundleId() + "_plugins");
        if (null != overrideEntitlements) {
            information = " plugin override entitlements file";
            entitlementsFile = Paths.get(toolsDir.getCanonicalPath(), "entitlements_plugin.xml").toString();
            Files.copy(overrideEntitlements.getAbsoluteFile().toPath(), Paths.get(entitlementsFile), StandardCopyOption.REPLACE_EXISTING);
        } else if (hasOverrideEntitlements()) {
            information = "the application override entitlements file";
            entitlementsFile = overrideEntitlementsFile.getAbsolutePath();
        } else if (null != this.entitlementsFile) {
            information = "the entitlements from the profile used for signing";
            entitlementsFile = this.entitlementsFile.getCanonicalPath();
        } else {
            information = "the entitlements from the profile embedded in the plugin";
            entitlementsFile = "";
        }
        log.debug("Signing plugin of " + getBundleId() + " with " + information);

        return entitlementsFile;
    }

    /**
     * Runs from the constructor with the bundle id taken from Info.plist, so the key uses the id
     * from before any profile-driven change. A configured path that is missing aborts
     * construction.
     */
    private void loadOverrideEntitlements() {
        File overrideEntitlementsFile = findOverrideEntitlementsFile(getBundleId());
        setOverrideEntitlementsFile(overrideEntitlementsFile);
    }

    /**
     * Passing null clears the override, and fetchEntitlements then falls back to the profile.
     */
    public void setOverrideEntitlementsFile(File overrideEntitlementsFile) {
        this.overrideEntitlementsFile = overrideEntitlementsFile;
        if (this.overrideEntitlementsFile != null) {
            log.info("override entitlements file:" + this.overrideEntitlementsFile);
        }
    }

    /**
     * A missing or empty configuration value means no override. A value that is set but is not an
     * existing regular file is logged and raises InternalException with USER_INPUT_ERROR.
     */
    private File findOverrideEntitlementsFile(String bundleId) {
        String entitlementsFilePathKey = OVERRIDE_ENTITLEMENTS_PROPERTY_PREFIX + bundleId;
        String entitlementsFilePath = AppConfiguration.getInstance().getProperty3(entitlementsFilePathKey);

        if ((entitlementsFilePath == null) || (entitlementsFilePath.isEmpty())) {
            return null;
        }

        File outputFile = new File(entitlementsFilePath);

        if ((!outputFile.exists()) || (!outputFile.isFile())) {
            String errorMessage = "Failed to load ENTITLEMENTS file from path: " + entitlementsFilePath;
            log.error(errorMessage);
            throw new InternalException(null, errorMessage, "USER_INPUT_ERROR");
        }
        log.debug("iOS instrumentation - found property OVERRIDE_ENTITLEMENTS_FILE_PATH" + bundleId + "from:" + outputFile.getAbsolutePath());
        return outputFile;
    }

    /**
     * Reads the signature entitlements with codesign on macOS or ldid elsewhere. Since stderr is
     * merged into the output, the returned text can contain tool messages around the XML. A
     * non-zero exit throws.
     */
    private String readEntitlements(File appFile) {
        ProcessResult readResult;
        if (appFile == null || !appFile.exists()) {
            throw new RuntimeException("executable file is not exist");
        }
        String canonicalPath = appFile.getAbsolutePath();
        if (OsUtils2.isMacOs()) {
            readResult = runProcess(this.workDir, 10000L, new String[]{"codesign", "-d", "--entitlements", "-", canonicalPath});
        } else {
            String ldid = new File(this.toolsDir, "ldid.exe").getAbsolutePath();
            readResult = runProcess(this.toolsDir, 10000L, new String[]{ldid, "-e", "-f0", canonicalPath});
        }
        checkProcessResult(readResult, new Object[]{"Cannot get the entitlements ", readResult.result});

        return readResult.result;
    }

    /**
     * Drops everything before the first "<?xml", keeping the XML and anything after it. Output
     * without that marker raises InternalException with code UNKNOWN.
     */
    public String extractEntitlementsXml() {
        File file = this.findExecutable();
        String entResult = readEntitlements(file);

        log.debug("The app entitlements: " + entResult);
        int index = entResult.indexOf("<?xml");
        if (index < 0) {
            throw new InternalException(null, "Failed to extract entitlements xml", "UNKNOWN");
        }
        return entResult.substring(index);
    }

    /**
     * Signing path for macOS. Order: resolve the identity, adjust the bundle id, embed the profile
     * (a missing profile file raises OPERATION_FAILURE), sign the executable, then every .dylib
     * anywhere under the executable's folder without entitlements, then frameworks and plugins,
     * and finally the .app folder itself. The outer bundle is signed last, after all nested code
     * has its final signature.
     */
    @SneakyThrows
    private void signAppWithIdentity(File appFile) {
        resolveSigningIdentity();
        updateBundleIdFromProfile();

        log.debug("signing the app with identity " + this.signingIdentity);

        if (provisionFile != null) {
            if (!provisionFile.exists()) {
                throw new InternalException(null, "Failed to read the provisionProfile file, please check the file: " + this.provisionFile.getPath(), "OPERATION_FAILURE");
            }
            FileUtils.copyFile(provisionFile, new File(this.appFolder, "embedded.mobileprovision"));
        }
        ProcessResult result;
        if (this.entitlementsFile == null) {
            result = runProcess(this.workDir, 10000L, new String[]{"codesign", "-f", "-s", this.signingIdentity, appFile.getAbsolutePath()});
        } else {
            result = runProcess(this.workDir, 10000L, new String[]{"codesign", "-f", "-s", this.signingIdentity, "--entitlements", this.entitlementsFile.getCanonicalPath(), appFile.getAbsolutePath()});
        }

        checkProcessResult(result, new Object[]{"Cannot sign the library with the given identity: ", result.result});

        File libFolder = new File(appFile.getParent());
        if ((libFolder.exists()) && (libFolder.isDirectory())) {
            for (File lib : FileUtils.listFiles(libFolder, new String[]{"dylib"}, true)) {
                if (lib.getName().endsWith("dylib")) {
                    ProcessResult libResult = runProcess(this.workDir, 10000L, new String[]{"codesign", "-f", "-s", this.signingIdentity, lib.getAbsolutePath()});
                    checkProcessResult(libResult, new Object[]{"Cannot sign the library ", lib, " with the given identity: ", libResult.result});
                }
            }
        }
        signFrameworksAndPlugins(null, this.appFolder);
        ProcessResult appResult;
        if (this.entitlementsFile == null) {
            appResult = runProcess(this.workDir, 10000L, new String[]{"codesign", "-f", "-s", this.signingIdentity, this.appFolder.getAbsolutePath()});
        } else {
            appResult = runProcess(this.workDir, 10000L, new String[]{"codesign", "-f", "-s", this.signingIdentity, "--entitlements", this.entitlementsFile.getCanonicalPath(), this.appFolder.getAbsolutePath()});
        }
        checkProcessResult(appResult, new Object[]{"Cannot sign the library with the given identity: ", appResult.result});
    }

    /**
     * A null process is only logged. Otherwise it waits for the exit code and, when non-zero or
     * interrupted, logs the output and throws a RuntimeException whose message is the parts joined
     * with no separator. ["Cannot sign a file ", file] becomes "Cannot sign a file /path".
     */
    private void checkProcessResult(ProcessResult processResult, Object... message) {
        if (processResult.process == null) {
            log.warn("could not create process");
            return;
        }
        try {
            int exitCode = processResult.process.waitFor();
            if (exitCode != 0) {
                log.error("return value : " + processResult.process.exitValue());
                log.error("result value: " + processResult.result);
                throw new RuntimeException(Joiner.on("").join(message));
            }
        } catch (InterruptedException e) {
            log.error("waiting for process interrupted");
            log.error("result value: " + processResult.result);
            throw new RuntimeException(Joiner.on("").join(message));
        }
    }

    /**
     * The folder name without its last four characters, ".app": "MyApp.app" gives "MyApp".
     * findAppFolder only returns names ending in ".app". Missing Info.plist keys become the string
     * "null".
     */
    private void loadAppMetadata(File appFolder) {

        this.appName = appFolder.getName();
        this.appName = this.appName.substring(0, this.appName.length() - 4);
        NSDictionary plistDict = readInfoPlist(appFolder);

        this.bundleId = String.valueOf(plistDict.objectForKey("CFBundleIdentifier"));
        this.bundleVersion = String.valueOf(plistDict.objectForKey("CFBundleVersion"));

        this.shortBundleVersion = String.valueOf(plistDict.objectForKey("CFBundleShortVersionString"));
        this.bundleName = String.valueOf(plistDict.objectForKey("CFBundleName"));
        this.executableName = String.valueOf(plistDict.objectForKey("CFBundleExecutable"));
    }

    /**
     * A missing file, a parse error or a non-dictionary root all end in a RuntimeException.
     */
    private NSDictionary readInfoPlist(File appFolder) {
        File plistFile = new File(appFolder, "Info.plist");
        NSDictionary plistDict;
        if (!plistFile.exists()) {
            throw new RuntimeException("Failed to identify Info.plist");
        }
        try {
            plistDict = (NSDictionary) PropertyListParser.parse(plistFile);
        } catch (Exception e) {
            throw new RuntimeException("Could not parse " + plistFile.getName(), e);
        }
        return plistDict;
    }

    public File getEntitlementsFile() {
        return entitlementsFile;
    }

    /**
     * fetchEntitlements overwrites this value whenever an override or a profile is available.
     */
    public void setEntitlementsFile(File entitlementsFile) {
        this.entitlementsFile = entitlementsFile;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Changes the first executable name that determineInstrumentationStatus tries, if called
     * before the status is cached.
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }


    /**
     * stderr is merged into stdout, and output is read as UTF-8 until the stream closes, so the
     * call blocks while the process keeps writing, until timeout milliseconds pass and the
     * process is destroyed.
     */
    @SneakyThrows
    public static ProcessResult runProcess(File directory, long timeout, String... command) {
        // pb.start failures propagate unchecked through SneakyThrows, so the returned result
        // always holds a started process.
        ProcessResult result = new ProcessResult();
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(directory);
        pb.redirectErrorStream(true);
        result.process = pb.start();
        Process process = result.process;
        // The watchdog force-kills the process after the timeout. That closes its output stream
        // and ends the read loop below. It is a daemon thread, so it never keeps the JVM alive.
        Thread watchdog = new Thread(() -> {
            try {
                if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        StringBuilder sb = new StringBuilder();
        try (InputStreamReader isr = new InputStreamReader(result.process.getInputStream(), "UTF-8"); BufferedReader reader = new BufferedReader(isr);) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        }
        result.result = sb.toString();
        return result;
    }

    /**
     * Any char above 127 ('\177') counts as non-ASCII, so an accented letter or CJK character
     * makes the name fail.
     */
    private static boolean isAsciiName(String name) {

        char[] chars = name.toCharArray();

        for (char c : chars) {
            if (c > '\177') {
                return false;
            }
        }
        return true;
    }


    /**
     * The given variables are added on top of the inherited environment. Output is merged and read
     * as UTF-8 until the stream closes, and callers check the exit code through
     * checkProcessResult.
     */
    @SneakyThrows
    public static ProcessResult runProcessWithEnv(File directory, long timeout, Map<String, String> envs, String... command) {
        ProcessResult result = new ProcessResult();
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(directory);
        pb.environment().putAll(envs);
        pb.redirectErrorStream(true);

        result.process = pb.start();
        StringBuilder sb = new StringBuilder();

        try (InputStreamReader isr = new InputStreamReader(result.process.getInputStream(), "UTF-8");
             BufferedReader reader = new BufferedReader(isr);) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        }

        result.result = sb.toString();
        return result;
    }
}
