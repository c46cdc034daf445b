package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.XMLUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManifestPatcher {
    private static final Logger _log = LoggerFactory.getLogger(ManifestPatcher.class);

    public static File patchManifest(File apkFile, boolean setDebug, boolean setOpenGL, boolean allPermissions, boolean renamePackage) throws IOException {
        File outputDir = InstrumentationUtils.decompileApk(apkFile, !renamePackage, false, true, false);
        File manifestFile = new File(outputDir, "AndroidManifest.xml");
        String content = FileUtils.readFileToString(manifestFile);

        _log.info("manifest content:\n" + content);

        // patch debug
        if (setDebug) {
            String debugFalse = "android:debuggable=\"false\"";
            String debugTrue = "android:debuggable=\"true\"";

            // warn when the attribute to replace is missing
            if (content.indexOf(debugFalse) < 0) {
                _log.warn("Couldn't find " + debugFalse);
            }

            content = content.replace(debugFalse, debugTrue);
        }

        // patch HW acceleration
        if (setOpenGL) {
            String oglTrue = "android:hardwareAccelerated=\"true\"";
            String oglFalse = "android:hardwareAccelerated=\"false\"";

            // warn when the attribute to replace is missing
            if (content.indexOf(oglTrue) < 0) {
                _log.warn("Couldn't find " + oglTrue);
            }

            content = content.replace(oglTrue, oglFalse);
        }

        Document manifestDoc = XMLUtils.parseDocument(IOUtils.toInputStream(content), false);
        String origPackageName = null;
        if (renamePackage) {
            // patch package name
            NodeList nodelist = manifestDoc.getChildNodes();
            for (int i = 0; i < nodelist.getLength(); i++) {
                org.w3c.dom.Node node = nodelist.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE && "manifest".equals(node.getNodeName())) {
                    origPackageName = ((Element) node).getAttribute("package");
                    ((Element) node).setAttribute("package", origPackageName + '1');
                    break;
                }
            }

            if (origPackageName != null) {
                com.torlelin.License.ImageStudioHelpers.renamePackage(outputDir, origPackageName);
            }
        }
        // add permissions
        if (allPermissions) {
            InstrumentationUtils.addMissingPermissions(manifestDoc);
        }

        // write manifest XML
        String xmlContent = XMLUtils.formatDocument(manifestDoc);
        FileUtils.write(manifestFile, xmlContent);

        // pack
        File resignedApk = InstrumentationUtils.buildApk(outputDir, false);
        delete(outputDir);
        return resignedApk;
    }

    /**
     * Drop directories recursively
     *
     * @param src -
     *            file
     */
    public static void delete(File src) {
        if (src.isDirectory()) {
            if (src.list().length == 0) {
                src.delete();
            } else {
                String files[] = src.list();

                for (String file : files) {
                    File srcFile = new File(src, file);
                    delete(srcFile);
                }
                // re-list files
                files = src.list();
                // check if folder is empty and delete it
                if (files.length == 0) {
                    src.delete();
                }
            }
        } else {
            // just delete regular file
            src.delete();
        }
    }
}
