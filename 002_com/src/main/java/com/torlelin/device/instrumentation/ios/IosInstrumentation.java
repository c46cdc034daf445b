/*
 * Re-signs an iOS .ipa archive and repackages it. It can first add a bundled dynamic library, a
 * load command for it and a URL scheme. The constructor unpacks the archive into a temporary work
 * directory, finds the first *.app folder, and reads its Info.plist identity fields. It also
 * unpacks a bundled tools archive into a second temporary directory and loads the provisioning
 * profile. instrument() and sign() both go through runPipeline, which signs with codesign on macOS
 * or with openssl and ldid elsewhere, zips the work directory into the target, and always deletes
 * both temporary directories. After that the instance cannot be used for another run.
 */
package com.torlelin.device.instrumentation.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.ios.profile.ProvisionProfileInfo;
import com.torlelin.device.ios.profile.ProvisionProfileUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.utils.Callback;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.ResourceDirs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.log4j.Logger;
import org.python.core.PyException;
import org.python.google.common.collect.Lists;
import org.python.util.PythonInterpreter;

public class IosInstrumentation {
    private static Logger _log = Logger.getLogger(IosInstrumentation.class);
    private File sourceIpa;
    private File provisionFile;
    private File targetFolder;
    private String signingIdentity;
    private File workDir;
    private File toolsDir;
    /**
     * Name of the .app folder without its ".app" suffix; it is one of the candidate names used to
     * find the executable.
     */
    public String appName;
    private String executableName;
    public String bundleId;
    public String bundleVersion;
    private String bundleName;
    private File appDir;
    private Callback progressReporter;
    /**
     * Set by signAppWithIdentity from the profile's entitlements XML; while null, codesign runs
     * without --entitlements.
     */
    public File entitlementsFile;
    /**
     * Once this is non-null, loadProvisioningProfile returns at once, so a profile set here is
     * never replaced by one parsed from provisionFile.
     */
    private ProvisionProfileInfo signingProfile = null;

    /**
     * When non-null, packageIpa writes the archive to exactly this file instead of
     * targetFolder/<bundleId>.1.ipa.
     */
    public File outputFileOverride = null;

    /**
     * Maps Swift runtime library file names to the identifier signBinary passes to ldid for them;
     * any other library is signed with its file name minus ".dylib".
     */
    private static Map<String, String> swiftLibraryNames = new HashMap<String, String>();

    static {
        swiftLibraryNames.put("libswiftCore.dylib", "com.apple.dt.runtime.swiftCore");
        swiftLibraryNames.put("libswiftCoreGraphics.dylib", "com.apple.dt.runtime.swiftCoreGraphics");
        swiftLibraryNames.put("libswiftCoreImage.dylib", "com.apple.dt.runtime.swiftCoreImage");
        swiftLibraryNames.put("libswiftDarwin.dylib", "com.apple.dt.runtime.swiftDarwin");
        swiftLibraryNames.put("libswiftDispatch.dylib", "com.apple.dt.runtime.swiftDispatch");
        swiftLibraryNames.put("libswiftFoundation.dylib", "com.apple.dt.runtime.swiftFoundation");
        swiftLibraryNames.put("libswiftObjectiveC.dylib", "com.apple.dt.runtime.swiftObjectiveC");
        swiftLibraryNames.put("libswiftUIKit.dylib", "com.apple.dt.runtime.swiftUIKit");
    }

    /**
     * The steps run in a fixed order: the archive is unpacked before the .app search, and
     * Info.plist is read from the found folder before the tools are unpacked. The profile load is
     * attempted once in setProvisionFile and again at the end; the second call does nothing if a
     * profile was already parsed or provisionFile is null.
     */
    public IosInstrumentation(final File source, final File target, final String signingIdentity,
                               final File provisionFile, final Callback progressListener) throws IOException {
        sourceIpa = source;
        progressReporter = progressListener;
        targetFolder = target;
        this.signingIdentity = null;
        setProvisionFile(provisionFile);
        // Two separate temporary directories are used, one for the unpacked app and one for tools
        // and key material; cleanUp deletes both.
        workDir = ResourceDirs.createTempDir();
        toolsDir = ResourceDirs.createTempDir();
        toolsDir.mkdirs();
        _log.debug("work dir: " + workDir);
        progressReporter.report(1, "Loading application metadata");
        BundleExtractor.extract(source, workDir);
        File f = findAppBundle(workDir);
        // assertLog only logs a failed condition and does not throw, so the explicit null check
        // below is what stops construction.
        _log.assertLog(f != null, "Found no *.app folder under directory " + workDir.getAbsolutePath());
        appDir = f;
        if (appDir == null) {
            throw new InternalException(null, "Found no *.app folder in " + sourceIpa.getAbsolutePath(), InternalException.USER_INPUT_ERROR);
        }
        appName = appDir.getName();
        // findAppBundle only returns names ending in ".app", so dropping four characters is safe,
        // e.g. "Demo.app" becomes "Demo".
        appName = appName.substring(0, appName.length() - 4);
        NSDictionary dic = readInfoPlist(appDir);
        // String.valueOf turns a missing key into the text "null" rather than a null reference.
        bundleId = String.valueOf(dic.objectForKey("CFBundleIdentifier"));
        bundleVersion = String.valueOf(dic.objectForKey("CFBundleVersion"));
        bundleName = String.valueOf(dic.objectForKey("CFBundleName"));
        executableName = String.valueOf(dic.objectForKey("CFBundleExecutable"));

        // The bundled archive is copied to disk and unpacked into toolsDir. Later steps look there
        // for otool.exe, openssl.exe, openssl.cfg and ldid.exe.
        File file = new File(toolsDir, "l.zip");
        InputStream in = getClass().getResourceAsStream("/l.zip");
        FileUtils.copyInputStreamToFile(in, file);
        BundleExtractor.extract(file, toolsDir);
        file.delete();
        loadProvisioningProfile();
    }

    /**
     * Replaces the profile and, when the new profile is non-null, also takes its profile file.
     * Passing null clears the profile but leaves provisionFile as it was.
     */
    public final void setSigningProfile(ProvisionProfileInfo signingProfile) {
        this.signingProfile = signingProfile;
        if (signingProfile != null) {
            this.provisionFile = signingProfile.profileFile;
        }
    }

    /**
     * Writes one <lang>.properties file into i_dst for each entry of i_src whose name ends in
     * ".lproj". For example, "en.lproj" gives lang "en" and the file en.properties. A directory is
     * searched recursively for plist files, and a plain file is parsed as a plist itself. A failed
     * store is logged, and the loop carries on with the next language.
     */
    public static void convertLprojToProperties(File i_src, File i_dst) {
        for (File enFile : i_src.listFiles()) {
            if (enFile.getName().endsWith(".lproj")) {
                String lang = enFile.getName().substring(0, enFile.getName().lastIndexOf('.'));
                Properties prop = new Properties();
                if (enFile.isDirectory())
                    collectLprojStrings(enFile, prop);
                else
                    parsePlistInto(prop, enFile);
                File propFile = new File(i_dst, lang + ".properties");
                try (FileWriter fw = new FileWriter(propFile)) {
                    prop.store(fw, null);
                } catch (Exception e) {
                    _log.warn("Could not store file " + propFile, e);
                }
            }
        }
    }

    /**
     * Walks the tree depth-first and merges every plain file into the same Properties. A key seen
     * in a later file overwrites the value from an earlier one, and listFiles gives no guaranteed
     * order.
     */
    private static void collectLprojStrings(File i_src, Properties i_props) {
        File[] files = i_src.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    parsePlistInto(i_props, file);
                } else {
                    collectLprojStrings(file, i_props);
                }
            }
        }
    }

    /**
     * Each top-level key becomes a property whose value is the NSObject's toString, so nested
     * values are flattened to text. Any parse error, or a root that is not a dictionary (the cast
     * throws), is logged and the file is skipped. Keys already copied before a failure stay in the
     * Properties.
     */
    private static void parsePlistInto(Properties properties, File fi) {
        NSDictionary rootDict;
        try {
            rootDict = (NSDictionary) PropertyListParser.parse(fi);
            String[] keyArray = rootDict.allKeys();
            for (int i = 0; i < keyArray.length; i++) {
                NSObject key = rootDict.objectForKey(keyArray[i]);
                properties.put(keyArray[i], key.toString());
            }
        } catch (Exception e) {
            _log.warn("Could not parse " + fi.getName(), e);
        }
    }

    /**
     * Command-line entry point with four commands: instrument, info, change_bundle_id and compare.
     * Each command that builds an instance calls cleanUp in a finally block. That call is harmless
     * when runPipeline has already deleted the directories.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0 || (args.length == 1 && args[0].equals("-h"))) {
            printUsage();

        } else if ("instrument".equals(args[0])) {
            if (args.length < 3) {
                System.out.println("Expected ipa filename and target folder");
                printUsage();
                return;
            }
            final String filename = args[1];
            final File source = new File(filename);
            final String targetFolder = args[2];
            final File target = new File(targetFolder);

            // Runs without a signing identity or provisioning profile and reports progress through
            // a DeviceListener.
            final IosInstrumentation app = new IosInstrumentation(source, target, null, null, new DeviceListener());
            try {
                final int iRes = app.checkInstrumentationState();
                // Any state other than NOT_INSTRUMENTED stops here, including ENCRYPTED and
                // CHECK_FAILED, although the message only mentions prior instrumentation.
                if (iRes != CustomerInfo.NOT_INSTRUMENTED) {
                    System.out.println("The .IPA file provided is already instrumented.");
                    return;
                }
                app.instrument();
                System.out.println("Created ipa " + app.targetFolder);
            } finally {
                app.cleanUp();
            }

        } else if ("info".equals(args[0])) {

            if (args.length < 2) {
                System.out.println("Expected ipa filename");
                printUsage();
                return;
            }
            String filename = args[1];
            File source = new File(filename);

            // The source file is passed as the target too, since info only reads the bundle ID and
            // never packages anything.
            IosInstrumentation app = new IosInstrumentation(source, source, null, null, new DeviceListener());
            try {
                final String bundleId = app.bundleId;
                System.out.println("Bundle ID: " + bundleId);
            } finally {
                app.cleanUp();
            }

        } else if ("change_bundle_id".equals(args[0])) {
            if (args.length < 4) {
                System.out.println("Expected ipa filename, target folder");
                printUsage();
                return;
            }
            String newBundleId = args[1];
            final String filename = args[2];
            final File source = new File(filename);
            final String targetFolder = args[3];
            final File target = new File(targetFolder);

            final IosInstrumentation app = new IosInstrumentation(source, target, null, null, new DeviceListener());
            try {
                final int iRes = app.checkInstrumentationState();
                if (iRes != CustomerInfo.NOT_INSTRUMENTED) {
                    System.out.println("The .IPA file provided is already instrumented.");
                    return;
                }
                // Only Info.plist is rewritten and the app is zipped again; no signing step runs
                // for this command.
                app.changeBundleId(newBundleId);
                app.packageIpa();
                System.out.println("Created ipa " + app.targetFolder);
            } finally {
                app.cleanUp();
            }

        } else if ("compare".equals(args[0])) {
            File f1 = new File(args[1]);
            File f2 = new File(args[2]);
            NSDictionary dict1;
            try {
                dict1 = (NSDictionary) PropertyListParser.parse(f1);
                // When the plist has a top-level "files" dictionary, as a code-signature resource
                // list does, only that subdictionary is compared.
                if (dict1.objectForKey("files") != null) {
                    dict1 = (NSDictionary) dict1.objectForKey("files");
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not parse " + f1.getName(), e);
            }
            NSDictionary dict2;
            try {
                dict2 = (NSDictionary) PropertyListParser.parse(f2);
                if (dict2.objectForKey("files") != null) {
                    dict2 = (NSDictionary) dict2.objectForKey("files");
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not parse " + f2.getName(), e);
            }
            diffPlists(f1, f2, dict1, dict2);
        } else {
            System.out.println("Invalid parameters");
            printUsage();
        }
    }

    /**
     * Prints the keys found in only one of the two dictionaries, then each shared key whose values
     * differ, showing both values in full.
     */
    private static void diffPlists(File f1, File f2, NSDictionary dict1, NSDictionary dict2) {
        Set<String> keys1 = new HashSet<String>(Arrays.asList(dict1.allKeys()));
        Set<String> keys2 = new HashSet<String>(Arrays.asList(dict2.allKeys()));

        if (!keys2.containsAll(keys1)) {
            LinkedList<String> extra = new LinkedList<String>(keys1);
            extra.removeAll(keys2);
            // Turns the list text into one key per line: "[a, b]" loses its brackets and its
            // commas become newlines, giving "a" and " b".
            String s = extra.toString().replaceAll("[\\[\\]]", "").replaceAll(",", "\n");
            System.out.println("Extra keys in " + f1 + ": " + s);
        }
        if (!keys1.containsAll(keys2)) {
            LinkedList<String> extra = new LinkedList<String>(keys2);
            extra.removeAll(keys1);
            String s = extra.toString().replaceAll("[\\[\\]]", "").replaceAll(",", "\n");
            System.out.println("Extra keys in " + f2 + ": " + s);
        }

        for (String key : keys2) {
            if (keys1.contains(key)) {
                NSObject obj1 = dict1.objectForKey(key);
                NSObject obj2 = dict2.objectForKey(key);
                if (!obj1.equals(obj2)) {
                    System.out.println("\n********\n" + "key: " + key + "\n" + f1 + ": " + valueToString(obj1) + "\n"
                                       + f2 + ": " + valueToString(obj2));
                } else if (obj1 instanceof NSDictionary) {
                    diffPlists(f1, f2, (NSDictionary) obj1, (NSDictionary) obj2);
                }
            }
        }
    }
    /**
     * NSData is printed as Base64 so that binary values such as hashes stay readable on the
     * console.
     */
    private static String valueToString(NSObject obj) {
        if (obj instanceof NSData) {
            return ((NSData) obj).getBase64EncodedData();
        }
        return obj.toString();
    }

    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println("\tiosinstrumentation instrument source_ipa target_ipa_folder");
        System.out.println("\tiosinstrumentation info source_ipa ");
        System.out.println("\tiosinstrumentation change_bundle_id new.bundle.id source_ipa target_ipa_folder ");
    }

    /**
     * Reads the bundle ID without unpacking the whole archive. Only the entry named "/Info.plist"
     * is extracted, into a temporary folder that the finally block always deletes. I/O and parse
     * failures are rethrown as RuntimeException. A missing key yields the text "null".
     */
    public static String getBundleIdentifier(final File ipa) {
        File folder = null;
        try {
            folder = ResourceDirs.createTempDir();
            final File plist = new File(folder, "Info.plist");
            BundleExtractor.extractEntry(ipa, plist, "/Info.plist");
            final byte[] bytes = FileUtils.readFileToByteArray(plist);
            NSDictionary dic;
            try {
                dic = (NSDictionary) PropertyListParser.parse(bytes);
            } catch (Exception e) {
                throw new RuntimeException("Could not parse " + plist.getName(), e);
            }
            final String bundleId = String.valueOf(dic.objectForKey("CFBundleIdentifier"));
            return bundleId;
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (folder != null) {
                FileUtils.deleteQuietly(folder);
            }
        }
    }

    /**
     * Loading is skipped when a signing profile is already set, so here only the file reference
     * changes in that case.
     */
    private void setProvisionFile(File provisionFile) {
        this.provisionFile = provisionFile;
        loadProvisioningProfile();
    }

    /**
     * Depth-first search that checks the directory itself before its subdirectories. It returns
     * the first folder whose name ends in ".app" in listFiles order, or null when there is none.
     */
    private static File findAppBundle(File dir) {
        if (dir.getName().endsWith(".app")) {
            return dir;
        }
        for (File child : dir.listFiles()) {
            if (child.isDirectory()) {
                File result = findAppBundle(child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @SneakyThrows
    private void loadProvisioningProfile() {
        if (provisionFile == null || signingProfile != null) {
            return;
        }
        try {
            try (FileInputStream is = new FileInputStream(provisionFile)) {
                signingProfile = new ProvisionProfileInfo(provisionFile.getName(), is);
            }
        } catch (IOException e) {
            _log.warn("Could not parse provisioning profile " + provisionFile);
        }
    }

    /**
     * Returns a CustomerInfo state. A TestLib.dylib in the app root means already instrumented.
     * Otherwise the load commands printed by otool are scanned for a marker string or the
     * encryption flag. Any IOException while running otool gives CHECK_FAILED. The executable is
     * looked up under appName, then bundleName.
     */
    public final int checkInstrumentationState() {
        this.progressReporter.report(2, "Checking instrumentation");
        final String cryptid = "cryptid";
        try {
            File exe = new File(appDir, appName);

            if (!exe.exists()) {
                exe = new File(appDir, bundleName);
            }
            final File tstLib = new File(appDir, "TestLib.dylib");
            if (tstLib.exists()) {
                _log.info("Application was already instrumented.");
                return CustomerInfo.ALREADY_INSTRUMENTED;
            }

            ProcessBuilder builder;
            if (OsUtils.isWindows()) {
                File otool = new File(toolsDir, "otool.exe");
                // On Windows the bundled otool.exe is run from toolsDir; elsewhere otool must be
                // on the PATH.
                builder = new ProcessBuilder(otool.getAbsolutePath(), "-l", "-o", exe.getAbsolutePath());
                builder.directory(toolsDir);
            } else {
                builder = new ProcessBuilder("otool", "-l", "-o", exe.getAbsolutePath());
            }
            builder.redirectErrorStream(true);
            Process process = builder.start();
            final InputStream err = process.getInputStream();
            try {
                LineIterator lines = IOUtils.lineIterator(err, "UTF-8");
                int lineCount = 0;
                // At most 10000 lines are read, so a huge listing ends the scan with
                // NOT_INSTRUMENTED instead of reading the full output.
                while (lines.hasNext() && lineCount < 10000) {
                    lineCount++;
                    String line = lines.next();
                    if (line.contains("ExperitestJSON") || line.contains("ExperiTestDumpCommand")) {
                        _log.info("Application " + appName + " is already instrumented.");
                        return CustomerInfo.ALREADY_INSTRUMENTED;
                    }
                    if (line.contains(cryptid)) {
                        // For a line "      cryptid 1", the text after "cryptid" is " 1", which
                        // trims to 1 and gives ENCRYPTED. Text that is not a number throws
                        // NumberFormatException, which this method does not catch.
                        String result = line.substring(line.indexOf(cryptid) + cryptid.length());
                        Integer integerValue = Integer.valueOf(result.trim());
                        if (integerValue == 1) {
                            _log.info("Application " + appName + " is encrypted, can not instrument it.");
                            return CustomerInfo.ENCRYPTED;
                        }
                    }
                }
                return CustomerInfo.NOT_INSTRUMENTED;
            } finally {
                // The early returns leave otool still running, so the process is destroyed and the
                // rest of its output is drained in every case.
                try {
                    process.destroy();
                    IOUtils.skip(err, Integer.MAX_VALUE);
                } catch (IOException ignore) {
                }
            }
        } catch (IOException e) {
            _log.error("Failure. Cannot test the application " + appDir, e);
            return CustomerInfo.CHECK_FAILED;
        }
    }

    /**
     * On Windows, uses openssl to split the profile's p12 key into keys\priv.pem and keys\cert.pem
     * under toolsDir, then converts the certificate to DER as keys\cert.cer. It returns the p12
     * password for ldid's -S argument, or null on other systems. It needs a non-null
     * signingProfile, and each openssl run must exit with 0 or checkProcess throws.
     */
    private String exportSigningCertificates() {
        if (OsUtils.isWindows()) {
            if (!signingProfile.signingKeyFile.exists()) {
                throw new RuntimeException("Signing key (p12) was not found at path: " + signingProfile.signingKeyFile);
            }

            //Use the provision profile of the signing profile.
            this.setProvisionFile(signingProfile.profileFile);
            String password = signingProfile.password;
            Map<String, String> envMap = new HashMap<String, String>();
            // OPENSSL_CONF and RANDFILE point openssl at files inside toolsDir, added to the
            // inherited environment for these three runs.
            envMap.put("OPENSSL_CONF", new File(toolsDir, "openssl.cfg").getAbsolutePath());
            envMap.put("RANDFILE", new File(toolsDir, "openssl.rnd").getAbsolutePath());
            String opensslExePath = new File(toolsDir, "openssl.exe").getAbsolutePath();
            //Extract the key
            ProcessResult result = runProcessWithEnv(toolsDir, envMap, opensslExePath,
                                                     "pkcs12",
                                                     "-in", signingProfile.signingKeyFile.getAbsolutePath(),
                                                     "-passin", "pass:" + password,
                                                     "-nocerts",
                                                     "-out", "keys\\priv.pem",
                                                     "-passout", "pass:" + password);
            checkProcess(result, "Cannot extract the information from signing key: " + result.result);
            //Extract the certificate
            result = runProcessWithEnv(toolsDir, envMap, opensslExePath,
                                       "pkcs12",
                                       "-in", signingProfile.signingKeyFile.getAbsolutePath(),
                                       "-passin", "pass:" + password,
                                       "-clcerts",
                                       "-out", "keys\\cert.pem",
                                       "-passout", "pass:" + password);
            checkProcess(result, "Cannot extract the information from signing key: " + result.result);

            //Convert the certificate to DER
            result = runProcessWithEnv(toolsDir, envMap, opensslExePath,
                                       "x509",
                                       "-in", "keys\\cert.pem", "-out",
                                       "keys\\cert.cer", "-outform", "DER");
            checkProcess(result, "Cannot extract the information from signing key: " + result.result);
            return password;
        }
        return null;
    }

    /**
     * Sets CFBundleIdentifier and writes Info.plist back in XML form, whatever its original
     * format. Any parse or write failure is rethrown unchecked, naming the file.
     */
    private void changeBundleId(String newBundleId) {
        _log.debug("Changing bundle id to " + newBundleId);
        final File f = new File(appDir, "Info.plist");
        NSDictionary dic;
        try {
            dic = (NSDictionary) PropertyListParser.parse(f);
            dic.put("CFBundleIdentifier", newBundleId);
            PropertyListParser.saveAsXML(dic, f);
        } catch (Exception e) {
            throw new RuntimeException("Could not process " + f, e);
        }

    }

    /**
     * Runs the same pipeline as instrument() but skips the library injection, URL scheme and
     * executable patch, so only signing and packaging happen.
     */
    public final void sign() throws IOException {
        _log.debug("Started signing " + sourceIpa);
        runPipeline(false);
    }

    public final void instrument() throws IOException {
        _log.debug("Started instrumenting " + sourceIpa);
        runPipeline(true);
    }

    /**
     * The executable is looked up under CFBundleExecutable, then the app folder name, then
     * CFBundleName. When instrumenting, the URL scheme and library are added before signing so
     * that they are covered by the signature. CodeResources is rewritten after signing, and the
     * archive is built last. The finally block deletes workDir and toolsDir whether the run
     * succeeds or fails.
     */
    private void runPipeline(boolean instrument) throws IOException {
        try {
            progressReporter.report(3, "Preparing instrumentation");

            final File tstLib = new File(appDir, "TestLib.dylib");
            File copiedExecutable = new File(appDir, executableName);
            if (!copiedExecutable.exists()) {
                copiedExecutable = new File(appDir, appName);
            }
            if (!copiedExecutable.exists()) {
                copiedExecutable = new File(appDir, bundleName);
            }

            if (!copiedExecutable.exists()) {
                throw new RuntimeException("Could not determine application executable name");
            }

            _log.debug("app file: " + copiedExecutable);
            if (instrument) {
                addUrlScheme();

                // TestLib.dylib is placed in the app root before signing, so the library walk in
                // either signing path signs it along with the app.
                final InputStream testLibIS = getClass().getResourceAsStream("/TestLib.dylib");
                FileUtils.copyInputStreamToFile(testLibIS, tstLib);
                // A failed patch is retried once after three seconds; a second IOException
                // propagates. A Python error arrives as RuntimeException and is not retried.
                try {
                    patchExecutable(copiedExecutable);
                } catch (IOException e) {
                    _log.debug("Could not patch application, "
                    + "will retry in 3 sec. (" + e.getMessage() + ")");
                    ImageStudioHelpers.sleep(3000); // try again
                    patchExecutable(copiedExecutable);
                }
            }
            progressReporter.report(4, "Signing");
            if (OsUtils.isMac()) {
                signAppWithIdentity(copiedExecutable);
            } else {
                signApp(copiedExecutable);
            }

            progressReporter.report(6, "Creating IPA");
            rewriteCodeResources();
            packageIpa();
        } finally {
            cleanUp();
        }
    }

    /**
     * For each entry in BundleExtractor's renamed-file map, every occurrence of the original
     * file's name in _CodeSignature/CodeResources is replaced with the mapped name. This is plain
     * text replacement, so one entry changes every matching substring. It does nothing when the
     * map is empty, and read or write failures are only logged.
     */
    private void rewriteCodeResources() {
        Map<File, String> renamed = BundleExtractor.getRenamedFiles();
        if (renamed == null || renamed.isEmpty()) {
            return;
        }
        File codeSignature = new File(appDir, "_CodeSignature");
        File codeResources = new File(codeSignature, "CodeResources");
        String text = null;
        try {
            text = FileUtils.readFileToString(codeResources);
        } catch (IOException e) {
            _log.warn("could not read " + codeResources);
            return;
        }
        for (Map.Entry<File, String> rename : renamed.entrySet()) {
            File orig = rename.getKey();
            text = text.replace(orig.getName(), rename.getValue());
        }
        try {
            FileUtils.writeStringToFile(codeResources, text);
        } catch (IOException e) {
            _log.warn("could not write " + codeResources);
        }
    }

    /**
     * Fits the bundle ID to the profile's app ID, which is the profile ID with everything up to
     * its first dot removed. Take "TEAM.com.example.*": it becomes "com.example.*" and the prefix
     * is "com.example.", so "org.app" becomes "com.example.org.app". A bare "*" gives an empty
     * prefix and never changes anything. An exact app ID replaces any different bundle ID.
     * Failures are logged and signing continues.
     */
    private void updateBundleIdFromProfile() {
        // Check if the we need to change profile id
        if (signingProfile != null) {
            try {
                String profileBundleId = signingProfile.bundleId;
                String profileAppId = profileBundleId.substring(profileBundleId.indexOf(".") + 1);
                _log.info("App bundle id: " + bundleId + ", prov. prof. app id: " + signingProfile.bundleId);
                String bundleIdToSet = null;
                if (profileAppId.endsWith(".*") || profileAppId.equals("*")) {
                    String prefix = profileAppId.substring(0, profileAppId.length() - 1);
                    if (!bundleId.startsWith(prefix)) {
                        bundleIdToSet = prefix + bundleId;
                    }
                } else if (!profileAppId.equals(bundleId)) {
                    bundleIdToSet = profileAppId;
                }
                if (bundleIdToSet != null) {
                    _log.info("Will change the bundle id to: " + bundleIdToSet);
                    changeBundleId(bundleIdToSet);
                    // The field is updated as well, so the later signBinary identifiers and the
                    // packaged file name use the new ID.
                    bundleId = bundleIdToSet;
                }
            } catch (Exception e) {
                //No biggie, just log and let it go.
                _log.warn("Could not change bundle ID", e);
            }
        }
    }

    /**
     * Makes sure that some CFBundleURLTypes entry lists the current bundle ID in its
     * CFBundleURLSchemes, and adds a new entry when none does. Since it runs before signing, the
     * scheme keeps the bundle ID from before any profile-driven change. The plist is written only
     * when something was added.
     */
    private void addUrlScheme() throws IOException {
        NSDictionary dic = readInfoPlist(appDir);
        NSObject prop = dic.objectForKey("CFBundleURLTypes");
        NSArray root;
        if (prop == null) {
            root = new NSArray();
        } else {
            root = (NSArray) prop;
        }
        boolean contains = false;
        NSObject[] array = root.getArray();
        // Each entry is cast to a dictionary; entries with no scheme list are skipped, and the
        // search stops at the first match.
        for (NSObject obj : array) {
            NSDictionary d = (NSDictionary) obj;
            NSArray list = (NSArray) d.objectForKey("CFBundleURLSchemes");
            if (list == null) {
                continue;
            }
            NSObject[] ls = list.getArray();
            for (NSObject url : ls) {
                if (bundleId.equals(url.toString())) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                break;
            }
        }
        if (!contains) {
            NSDictionary newObj = new NSDictionary();
            newObj.put("CFBundleTypeRole", "Editor");
            // The current time in milliseconds is appended so the URL name differs from any
            // existing name based on the bundle ID.
            newObj.put("CFBundleURLName", bundleId + System.currentTimeMillis());
            newObj.put("CFBundleURLSchemes", new NSArray(new NSObject[]{new NSString(bundleId)}));
            //reallocate array
            NSArray newArray = new NSArray(root.count() + 1);
            dic.put("CFBundleURLTypes", root);
            for (int i = 0; i < array.length; i++) {
                newArray.setValue(i, array[i]);
            }
            newArray.setValue(root.count(), newObj);
            dic.put("CFBundleURLTypes", newArray);
            File f = new File(appDir, "Info.plist");
            PropertyListParser.saveAsXML(dic, f);

        }
    }

    /**
     * Zips the whole work directory. targetFolder is reassigned to the output file, so after this
     * call it names the .ipa, e.g. <target>/com.example.app.1.ipa, which is what main prints.
     */
    private void packageIpa() {
        _log.debug("creating IPA from " + workDir + " to " + targetFolder);
        progressReporter.report(7, "Storing application");
        if (outputFileOverride != null) {
            targetFolder = outputFileOverride;
        } else {
            targetFolder = new File(targetFolder, bundleId + ".1.ipa");
        }
        BundleExtractor.zip(workDir, targetFolder);
    }

    /**
     * Adds the load command with a Python script run through Jython. The script works on a
     * temporary copy, and the result is copied back only if the script finishes without a
     * PyException. The copy and the interpreter are released in the finally block either way. A
     * Python error is rethrown as RuntimeException carrying the Python exception value.
     */
    private static void patchExecutable(File exe) throws IOException {
        _log.debug("patching app... ");
        final PythonInterpreter interpreter = new PythonInterpreter();

        File temp = ResourceDirs.createTempFile();
        FileUtils.copyFile(exe, temp);
        String path = temp.getAbsolutePath();

        try {
            interpreter.exec("import add_lc_load_dylib_command");
            interpreter.set("path", path);
            interpreter.exec("add_lc_load_dylib_command.change_file(path)");
            FileUtils.copyFile(temp, exe);
        } catch (PyException e) {
            _log.warn("Python exception", e);
            throw new RuntimeException(String.valueOf(e.value));
        } finally {
            interpreter.cleanup();
            temp.delete();
        }
    }

    /**
     * deleteQuietly ignores missing directories, so calling this more than once does no harm.
     */
    public final void cleanUp() {
        FileUtils.deleteQuietly(workDir);
        FileUtils.deleteQuietly(toolsDir);
    }

    /**
     * Signs with ldid off macOS. It exports the key material, fixes the bundle ID and embeds the
     * profile. The old ResourceRules.plist and _CodeSignature are deleted so that no earlier
     * signature data remains. Non-ASCII folder or executable names are swapped for ASCII ones,
     * every dylib under the app folder is signed, then the executable, and finally the original
     * names are restored.
     */
    private void signApp(File file) throws IOException {
        String password = exportSigningCertificates();
        updateBundleIdFromProfile();
        if (provisionFile != null) {
            FileUtils.copyFile(provisionFile, new File(appDir, "embedded.mobileprovision"));
        }

        File resourceRules = new File(appDir, "ResourceRules.plist");
        if (resourceRules.exists()) {
            FileUtils.forceDelete(resourceRules);
        }
        File codeSign = new File(appDir, "_CodeSignature");
        if (codeSign.exists()) {
            FileUtils.forceDelete(codeSign);
        }

        File appFolder = file.getParentFile();
        String executableName = file.getName();
        String originalAppFolderName = appFolder.getName();
        // A folder named with non-ASCII characters is renamed to "app_folder_<millis>". The
        // executable path is rebuilt inside the renamed folder so that the signing steps below use
        // the new location.
        if (!isAscii(originalAppFolderName)) {
            File renamedAppFolder = new File(appFolder.getParentFile(), "app_folder_" + System.currentTimeMillis());
            boolean renamed = appFolder.renameTo(renamedAppFolder);
            if (!renamed) {
                throw new IllegalStateException("could not rename " + appFolder + " to " + renamedAppFolder);
            }
            appFolder = renamedAppFolder;
            file = new File(appFolder, executableName);
        }
        if (!isAscii(executableName)) {
            File np = new File(appFolder, "exec_file_" + System.currentTimeMillis());
            boolean renamed = file.renameTo(np);
            if (!renamed) {
                throw new IllegalStateException("could not rename " + file + " to " + np);
            }
            file = np;
        }

        //sign the libraries
        Iterator<File> dylibs = FileUtils.listFiles(appFolder, new String[]{"dylib"}, true).iterator();
        while (dylibs.hasNext()) {
            File lib = dylibs.next();
            signBinary(lib, password, true);
        }
        //sign the main executable
        signBinary(file, password, false);

        //restore names
        if (!file.getParentFile().getName().equals(originalAppFolderName)) {
            File appFolderNew = new File(file.getParentFile().getParentFile(), originalAppFolderName);
            boolean renamed = file.getParentFile().renameTo(appFolderNew);
            if (!renamed) {
                throw new IllegalStateException("could not rename " + file.getParentFile() + " to " + appFolderNew);
            }
            file = new File(appFolderNew, file.getName());
        }

        if (!file.getName().equals(executableName)) {
            File fileNew = new File(file.getParentFile(), executableName);
            boolean renamed = file.renameTo(fileNew);
            if (!renamed) {
                throw new IllegalStateException("could not rename " + file + " to " + fileNew);
            }
        }
    }

    /**
     * Runs ldid with the key files in toolsDir. The -S value lists the certificate files and
     * priv.pem, then the password; a null password appears as the text "null". The executable is
     * signed with entitlements and identifier flags and the bundle ID. Libraries get "-i" plus an
     * identifier in slot 3: TestLib.dylib keeps "TestLib", Swift runtime names are mapped, and
     * others drop ".dylib", e.g. "libFoo.dylib" gives "-ilibFoo". Any non-zero exit throws.
     */
    private void signBinary(File file, String password, boolean isLib) {
        final String ldidStr = new File(toolsDir, "ldid.exe").getAbsolutePath();
        final String certificateAndPassword = "cert.cer:AppleIncRootCertificate.cer:AppleWWDRCA.cer:priv.pem:" + password;
        final String[] commandParam = {ldidStr, "-kkeys", "-S" + certificateAndPassword,
                                    "-E", "-C", "-I", "-i" + bundleId, file.getAbsolutePath()};
        //Libraries get their own identifier, and the team id when they are not in the application root.
        final ArrayList<String> releaseIdentSigningParams = Lists.newArrayList(ldidStr, "-kkeys", "-S" + certificateAndPassword, "-iTestLib",
                                                                              file.getAbsolutePath());

        ProcessResult result;
        if (!isLib) {
            result = runProcess(toolsDir, commandParam);
        } else {
            String libName = file.getName();
            if (!libName.equals("TestLib.dylib")) {
                String newName = swiftLibraryNames.get(libName);
                if (newName != null) {
                    releaseIdentSigningParams.set(3, "-i" + newName);
                } else {
                    releaseIdentSigningParams.set(3, "-i" + libName.substring(0, libName.length() - 6));
                }
            }
            // The team ID is inserted before the file path, and only when a profile is set and the
            // library is not directly in appDir.
            if (signingProfile != null && !(file.getParentFile().equals(appDir))) {
                releaseIdentSigningParams.add(4, "-t" + signingProfile.teamId);
            }
            result = runProcess(toolsDir, releaseIdentSigningParams.toArray(new String[releaseIdentSigningParams.size()]));
        }
        checkProcess(result, "Cannot sign a file " + file);
    }

    /**
     * Signs with codesign on macOS. Without an explicit identity, the first identity named in the
     * provisioning profile is used. The profile's entitlements are written to toolsDir/ents.xml
     * and passed when signing the executable and the bundle, but not the dylibs. The executable is
     * signed first, then each dylib under its folder, then the whole appDir.
     */
    @SneakyThrows
    private void signAppWithIdentity(File file) {
        if (signingIdentity == null) {
            if (provisionFile != null) {
                String[] identityNames = ProvisionProfileUtils.getIdentityNames(provisionFile);
                // A profile that names no identity stops signing here, before any files are
                // changed.
                if (identityNames == null || identityNames.length <= 0) {
                    throw new IllegalStateException("Could not fin signing identity for given profile " + signingProfile);
                }
                signingIdentity = identityNames[0];
            }
        }

        //Retrieve the entitlements
        if (signingProfile != null) {
            try {
                String entitlementsXml = signingProfile.entitlementsXml;
                File entitlementsFile = new File(toolsDir, "ents.xml");
                FileOutputStream entOS = null;
                try {
                    entOS = new FileOutputStream(entitlementsFile);
                    IOUtils.write(entitlementsXml, entOS);
                } finally {
                    IOUtils.closeQuietly(entOS);
                }
                this.entitlementsFile = entitlementsFile;
            } catch (Exception e) {
                _log.warn("Could not retrieve entitlements.", e);
            }
        }
        //Check if the we need to change profile id
        updateBundleIdFromProfile();
        _log.debug("signing the app with identity " + signingIdentity);
        if (provisionFile != null) {
            // A provisioning file that no longer exists is reported as an operation failure
            // instead of failing on the copy.
            if (!provisionFile.exists()) {
                throw new InternalException(null, "Failed to read the provisionProfile file, please check the file: " +
                                            provisionFile.getPath(), InternalException.OPERATION_FAILURE);
            }
            FileUtils.copyFile(provisionFile, new File(appDir, "embedded.mobileprovision"));
        }

        ProcessResult result;
        if (this.entitlementsFile == null) {
            result = runProcess(workDir, "codesign", "-f", "-s", signingIdentity, file.getAbsolutePath());
        } else {
            result = runProcess(workDir, "codesign", "-f", "-s", signingIdentity, "--entitlements",
                                this.entitlementsFile.getCanonicalPath(), file.getAbsolutePath());
        }
        checkProcess(result, "Cannot sign the library with the given identity: " + result.result);
        File appFolder = new File(file.getParent());
        if (appFolder.exists() && appFolder.isDirectory()) {
            //sign the libraries
            Iterator<File> dylibs = FileUtils.listFiles(appFolder, new String[]{"dylib"}, true).iterator();
            while (dylibs.hasNext()) {
                File lib = dylibs.next();
                result = runProcess(workDir, "codesign", "-f", "-s", signingIdentity, lib.getAbsolutePath());
                checkProcess(result, "Cannot sign the library " + lib + " with the given identity: " + result.result);
            }
        }

        //Sign the app bundle
        if (this.entitlementsFile == null) {
            result = runProcess(workDir, "codesign", "-f", "-s", signingIdentity, appDir.getAbsolutePath());
        } else {
            result = runProcess(workDir, "codesign", "-f", "-s", signingIdentity, "--entitlements",
                                this.entitlementsFile.getCanonicalPath(), appDir.getAbsolutePath());
        }
        checkProcess(result, "Cannot sign the library with the given identity: " + result.result);
    }

    /**
     * Throws a RuntimeException with the given message when the process exits with a non-zero
     * code, or when waiting is interrupted; the collected output is logged first. A null process
     * is only logged as a warning and counts as success. The callers have already read the output
     * to its end, so waitFor here only collects the exit code.
     */
    private static void checkProcess(ProcessResult result, String p_messageIfFailure) {
        if (result.process == null) {
            _log.warn("could not create process");
            return;
        }

        int returnValue;
        try {
            returnValue = result.process.waitFor();
            if (returnValue != 0) {
                _log.error("return value : " + result.process.exitValue());
                _log.error(result.result);
                throw new RuntimeException(p_messageIfFailure);
            }
        } catch (InterruptedException e) {
            _log.error("waiting for process interrupted");
            _log.error(result.result);
            throw new RuntimeException(p_messageIfFailure);
        }
    }

    /**
     * Fails with RuntimeException when Info.plist is missing or cannot be parsed. A root that is
     * not a dictionary fails the cast inside the try and is wrapped the same way.
     */
    private static NSDictionary readInfoPlist(final File app) {
        final File f = new File(app, "Info.plist");
        if (!f.exists()) {
            throw new RuntimeException("Failed to identify Info.plist");
        }
        NSDictionary dic;
        try {
            dic = (NSDictionary) PropertyListParser.parse(f);
        } catch (Exception e) {
            throw new RuntimeException("Could not parse " + f.getName(), e);
        }
        return dic;
    }

    @SneakyThrows
    private static ProcessResult runProcess(final File workDir, final String... cmd) {
        final ProcessResult ret = new ProcessResult();
        ProcessBuilder builder;
        builder = new ProcessBuilder(cmd);
        builder.directory(workDir);
        builder.redirectErrorStream(true);
        ret.process = builder.start();
        StringBuilder resultBuilder = new StringBuilder();
        BufferedReader stdError = new BufferedReader(new InputStreamReader(ret.process.getInputStream(), "UTF-8"));
        String line;
        while ((line = stdError.readLine()) != null) {
            resultBuilder.append(line);
            resultBuilder.append("\n");
        }
        stdError.close();
        ret.result = resultBuilder.toString();
        return ret;
    }

    /**
     * True when every char is at most 127, including for the empty string.
     */
    private static boolean isAscii(String fileName) {
        for (char c : fileName.toCharArray()) {
            if (c > 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as runProcess, except that the given entries are added to the inherited environment,
     * replacing any variables with the same names.
     */
    @SneakyThrows
    private static ProcessResult runProcessWithEnv(final File workDir,
                                                   final Map<String,String> env,
                                                   final String... cmd) {
        final ProcessResult ret = new ProcessResult();
        ProcessBuilder builder;
        builder = new ProcessBuilder(cmd);
        builder.directory(workDir);
        builder.environment().putAll(env);
        builder.redirectErrorStream(true);
        ret.process = builder.start();
        StringBuilder resultBuilder = new StringBuilder();
        BufferedReader stdError = new BufferedReader(new InputStreamReader(ret.process.getInputStream(), "UTF-8"));
        String line;
        while ((line = stdError.readLine()) != null) {
            resultBuilder.append(line);
            resultBuilder.append("\n");
        }
        stdError.close();
        ret.result = resultBuilder.toString();
        return ret;
    }
}
