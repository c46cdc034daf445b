/*
 * Reads identifying details from mobile app packages and resolves per-project storage folders.
 * Android values come through InstrumentationUtils: the version name is read from the unpacked
 * AndroidManifest.xml, following an @string/ reference into res/values/strings.xml when needed,
 * and the package and activity are joined with a slash. iOS values come from a short-lived
 * IosInstrumentation that is cleaned up in a finally block even when the lookup throws. Version,
 * title and product id are read from the AppPackageInfo returned by AppManifestReader, with any
 * failure rethrown as a RuntimeException. Project folders are a base directory plus the numeric
 * project id.
 */
package com.torlelin.utils;

import com.torlelin.device.instrumentation.android.AndroidAppActivity;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.wp.AppPackageInfo;
import com.torlelin.device.wp.AppManifestReader;
import com.torlelin.appconfig.AppConfiguration;

import java.io.File;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppInfoHelper {

    private static Logger _log = LoggerFactory.getLogger(AppInfoHelper.class);

    /**
     * Expands the APK into a directory, reads android:versionName from the manifest root element,
     * and resolves it through strings.xml when it is a resource reference.
     */
    public static String getVersionName(File app) {
        // Returned unchanged when any step throws, so callers get an empty string instead of an
        // exception.
        String res = "";
        try {
            File decompiledFile = InstrumentationUtils.decompileApk(app, true, true, false, true);
            File manifestFile = new File(decompiledFile.getAbsolutePath() + File.separator + "AndroidManifest.xml");
            Document dom = FileUtils.parseXml(manifestFile.getAbsolutePath(), false);
            // If the attribute is absent, getNamedItem yields null and the resulting exception is
            // caught below, giving "".
            res = dom.getDocumentElement().getAttributes().getNamedItem("android:versionName").getNodeValue();
            // Example: "@string/app_ver" loses its 8-character prefix and becomes "app_ver", the
            // key searched for below.
            if (res.startsWith("@string/"))
            {
            	// the version name refers to a string resource, look it up in res/values/strings.xml
            	res = res.substring(8);
            	File stringsFile = new File(decompiledFile.getAbsolutePath() + File.separator + "res" + File.separator + "values" + File.separator + "strings.xml");
            	dom = FileUtils.parseXml(stringsFile.getAbsolutePath(), false);
                
            	XPathFactory xpathFactory = XPathFactory.newInstance();
                XPath xpath = xpathFactory.newXPath();
                // Matches an element at any depth whose name attribute equals the key, whatever
                // the element type.
                String expression = "//*[@name='"+res+"']";
                XPathExpression xPathExpression = xpath.compile(expression);
                NodeList nodes = (NodeList) xPathExpression.evaluate(dom, XPathConstants.NODESET);
                // Only the first match is used; with no match item(0) is null and the next line
                // throws into the catch.
                Node node = nodes.item(0);
                res = node.getTextContent();
            }
            // Deletes the unpacked directory once the value has been read.
            org.apache.commons.io.FileUtils.deleteDirectory(decompiledFile);
        } catch (Exception e) {
            _log.error("Can't load version name", e);
        }
        return res;
    }

    /**
     * Despite the method name, the value returned is the bundle version reported by
     * IosInstrumentation.
     */
    public static String getIosAppName(File app) {
        IosInstrumentation instrumentation = null;
        try {
            instrumentation = new IosInstrumentation(app, app, null, null, NoOpProgressMonitor.getInstance());
            return instrumentation.getBundleVersion();
        } finally {
            if (instrumentation != null) {
                instrumentation.cleanUp();
            }
        }

    }

    public static String getPackageAndActivity(File app) {
        AndroidAppActivity appActivity = InstrumentationUtils.getPackageAndActivity(app, true);
        // Example: package "a.b" and activity "Main" give "a.b/Main".
        return appActivity.packageName + "/" + appActivity.activityName;
    }

    public static String getBundleId(File app) {
        IosInstrumentation instrumentation = null;
        try {
            instrumentation = new IosInstrumentation(app, app, null, null, NoOpProgressMonitor.getInstance());
            return instrumentation.getBundleId();
        } finally {
            if (instrumentation != null) {
                instrumentation.cleanUp();
            }
        }

    }

    /**
     * Returns null when AppManifestReader finds no info; any checked or unchecked failure becomes
     * a RuntimeException.
     */
    public static String getVersion(File app) {
        try {
            AppPackageInfo apInfo = AppManifestReader.readAppInfo(app);
            if(apInfo != null)
                return apInfo.getVersion();
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Could not retrieve application version", e);
        }
    }

    /**
     * Unlike its static siblings this is an instance method, so callers need an AppInfoHelper
     * object.
     */
    public String getTitle(File app) {
        try {
            AppPackageInfo apInfo = AppManifestReader.readAppInfo(app);
            if(apInfo != null)
                return apInfo.getTitle();
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Could not retrieve application version", e);
        }
    }
    
    public static String getProductId(File app) {
        try {
            AppPackageInfo apInfo = AppManifestReader.readAppInfo(app);
            if(apInfo != null)
                return apInfo.getProductId();
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Could not retrieve application product id", e);
        }
    }

    /**
     * Returns the whole AppPackageInfo, which may be null, instead of a single field.
     */
    public static AppPackageInfo getAppInfo(File app) {
        AppPackageInfo apInfo = null;
        try {
            
            apInfo = AppManifestReader.readAppInfo(app);
        } catch (Exception e) {
            throw new RuntimeException("Could not retrieve application product id", e);
        }
        return apInfo;
    }

    public static File getAndroidProjectDir(Long userProjectId) {
        // Android projects live under the original-APKs directory.
        return getProjectDir(InstrumentationUtils.getOriginalApksDir(), userProjectId);
    }

    public static File getIosProjectDir(Long userProjectId) {
        // iOS projects live under the directory returned by getApkDir.
        return getProjectDir(InstrumentationUtils.getApkDir(), userProjectId);
    }

    /**
     * Gets a folder type by project ID
     *
     * @param userProjectId - NULL if the product is not cloud
     */
    public static File getProjectDir(File prefix, Long userProjectId) {
        // Without an id the shared prefix itself is used, which is allowed only outside the cloud
        // configuration.
        if (userProjectId == null) {
            if (AppConfiguration.isCloud()) {
                throw new RuntimeException("Project id must not be null in cloud environment!");
            }
            return prefix;
        }
        // Example: prefix "apks" and id 42 give "apks/42", created on first use.
        File result = new File(prefix, String.valueOf(userProjectId));
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;


    }

}
