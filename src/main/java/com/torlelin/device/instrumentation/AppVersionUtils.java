package com.torlelin.device.instrumentation;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.instrumentation.android.ApkBuildTools;
import com.torlelin.device.instrumentation.android.ProcessResult;
import com.torlelin.image.agent.iphone.IosDevice;
import com.torlelin.logging.timing.Benchmark;

import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AppVersionUtils {
    private static Logger _log = Logger.getLogger(AppVersionUtils.class);

    /**
     * Returns early on null or on an already present version name. Otherwise it always rewrites
     * the properties file and sets the version name, even after a failed lookup; in that case the
     * value is empty or whatever the lookup had reached.
     */
    public static void updateVersionName(AppData b) {
        String versionName = "";

        if (null == b) {
            return;
        }
        if (null != b.getVersionName() && !b.getVersionName().isEmpty()) {
            return;
        }
        // A type that is not one of the three listed cases leaves versionName empty, and the empty
        // value is still stored.
        switch (b.getType()) {
            case ANDROID: {
                try {
                    File folder = ApkBuildTools.decompileApk(b.getFile(), true, true);
                    File file = new File(folder.getAbsolutePath() + File.separator + "AndroidManifest.xml");
                    Document d = FileUtils.parseXml(file.getAbsolutePath(), false);
                    versionName = d.getDocumentElement().getAttributes().getNamedItem("android:versionName").getNodeValue();

                    // For example, "@string/app_version" becomes "app_version", which is then
                    // matched against the name attribute of elements in strings.xml.
                    if (versionName.startsWith("@string/")) {
                        versionName = versionName.substring("@string/".length());
                        final String resourceName = versionName;
                        Document res = FileUtils.parseXml(folder.getAbsolutePath() + File.separator + "res" + File.separator + "values" + File.separator + "strings.xml", false);
                        XPath xPath = XPathFactory.newInstance().newXPath();
                        // the resource name is bound as a variable, not concatenated into the expression
                        xPath.setXPathVariableResolver(variable -> resourceName);
                        String filterString = "//*[@name=$name]";
                        NodeList nodeList = (NodeList) xPath.compile(filterString).evaluate(res, XPathConstants.NODESET);
                        // Takes the first match only. With no match, item(0) is null and the
                        // resulting exception is logged, leaving versionName as the bare resource
                        // name, for example "app_version".
                        versionName = nodeList.item(0).getTextContent();
                    }
                    org.apache.commons.io.FileUtils.deleteDirectory(folder);
                } catch (Exception e) {
                    _log.error("Can't load version name", e);
                }
                break;
            }
            case IOS:
            case IOS_APP: {
                try {
                    //Check if we can read version name property
                    Properties approps = new Properties();
                    try (FileInputStream in = new FileInputStream(b.getPropertiesFile())) { approps.load(in); }
                    versionName = approps.getProperty("versionName");
                    if (null != versionName && !versionName.isEmpty()) {
                        // Exits the switch without unzipping; the value is still written back to
                        // the properties file below.
                        break;
                    }

                    //Unzip file if not
                    File rootTemp = File.createTempFile("temp", Long.toString(System.nanoTime()));
                    if (!(rootTemp.delete())) {
                        throw new IOException("Could not delete temp file: " + rootTemp.getAbsolutePath());
                    }
                    if (!(rootTemp.mkdir())) {
                        throw new IOException("Could not create temp directory: " + rootTemp.getAbsolutePath());
                    }
                    File tempDir = rootTemp;
                    try {
                        FileUtils.unzip(b.getFile(), tempDir, true);
                        File appBundleDir = IosDevice.findAppBundle(tempDir);
                        File infoFile = new File(appBundleDir, "Info.plist");
                        if (!infoFile.exists()) {
                            throw new RuntimeException("Failed to identify Info.plist");
                        }
                        NSDictionary dic;
                        try {
                            dic = (NSDictionary) PropertyListParser.parse(infoFile);
                        } catch (Exception e) {
                            throw new RuntimeException("Could not parse " + infoFile.getName(), e);
                        }
                        // String.valueOf turns a missing key into the text "null".
                        versionName = String.valueOf(dic.objectForKey("CFBundleVersion"));
                    } finally {
                        // The unzipped tree is removed whether or not Info.plist was read.
                        org.apache.commons.io.FileUtils.deleteDirectory(tempDir);
                    }
                } catch (Exception e) {
                    _log.error("Can't load version name", e);
                }
                break;
            }
        }
        // The file is reloaded before the change so other keys are kept, then stored in full;
        // Properties.store does not keep earlier comments. If versionName is null at this point,
        // setProperty throws, the exception is logged, and the AppData receives null.
        Properties props = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(b.getPropertiesFile())) { props.load(in); }
            props.setProperty("versionName", versionName);
            try (FileWriter writer = new FileWriter(b.getPropertiesFile())) {
                props.store(writer, null);
            }
        } catch (Exception e) {
            _log.error("Can't store property", e);
        }
        b.setVersionName(versionName);
    }

    /**
     * Returns as soon as ProcessWaiter returns, which can be before the process ends, so the
     * result may hold only part of its error output.
     */
    public static ProcessResult runProcess(File runDir, String... command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(runDir);
        Map<String, String> environ = builder.environment();
        environ.putAll(Collections.<String, String>emptyMap());

        ProcessRunner runner = new ProcessRunner(builder);
        runner.start();

        // ProcessWaiter bounds the wait; the runner thread keeps reading after this returns if the
        // process is still running.
        Benchmark.measure("runCodedUITest() waited ", new ProcessWaiter(runner));

        return runner.getOutput();
    }
}
