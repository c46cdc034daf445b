package com.torlelin.device.instrumentation.android;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.XmlUtils;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApkPatcher {
    private static final Logger _log = Logger.getLogger(ApkPatcher.class);
    
	/**
	 * Patches the manifest file for the application and rebuilds it
	 * @param inputFile - input apk <b>should exist</b>
	 * @param renamePackage - append "1" to the package name
	 * @return the rebuilt apk file
	 */
	@SneakyThrows
	public static File patchManifest(File inputFile,  boolean real, boolean noChangeFileName, boolean appSpecific, boolean renamePackage) throws IOException {
		File archiveDir = null;
		archiveDir = ApkBuildTools.decompileApk(inputFile, !renamePackage, false);
	    File f = new File(archiveDir, "AndroidManifest.xml");
	    String origXml = FileUtils.readFileToString(f);
	    _log.info("manifest content:\n" + origXml);
	    // Only attributes written exactly as android:debuggable="false" or
	    // android:hardwareAccelerated="true" are flipped; a missing one is merely logged and
	    // patching continues.
	    if (origXml.indexOf("android:debuggable=\"false\"") < 0) {
	    	_log.warn("Couldn't find android:debuggable=\"false\"");
	    }
	    origXml = origXml.replace("android:debuggable=\"false\"", "android:debuggable=\"true\"");
	    if (origXml.indexOf("android:hardwareAccelerated=\"true\"") < 0) {
	    	_log.warn("Couldn't find android:hardwareAccelerated=\"true\"");
	    }
	    origXml = origXml.replace("android:hardwareAccelerated=\"true\"", "android:hardwareAccelerated=\"false\"");
	    String oldPackageName = null;
	    Document doc = XmlUtils.parseXml(IOUtils.toInputStream(origXml), false);
	    if (renamePackage) {
		    // Change package name and patch resource file
	        NodeList rootElementNodes = doc.getChildNodes();
	        // Scans the document's top-level nodes for the manifest element; e.g. package
	        // com.example.app becomes com.example.app1, and the old name is passed on for the
	        // resource patch below.
	        for(int childIndex = 0; childIndex < rootElementNodes.getLength();
	            childIndex++) {
	           Node child = rootElementNodes.item(childIndex);
	           if (child.getNodeType() != Node.ELEMENT_NODE) {
	              continue;
	           }
	           if ("manifest".equals(child.getNodeName())) {
	        	   oldPackageName = ((Element)child).getAttribute("package");
	              String newValue = oldPackageName + "1";
	              ((Element)child).setAttribute("package", newValue);
	              break;
	           }
	         }
	        
	        if (oldPackageName != null) {
	           // Patch resource file where needed
	           ImageStudioHelpers.renamePackage(archiveDir, oldPackageName);
	        }
	    }
        ApkBuildTools.addRequiredPermissions(doc);
	    // Update manifest file
	    FileUtils.write(f, XmlUtils.serializeDocument(doc));
	    File signedApk;
	    // The rebuilt APK is returned as produced; main signs and aligns it afterwards.
	    signedApk = ApkBuildTools.buildApk(archiveDir, false);
	    delete(archiveDir);
	    return signedApk;
	}
	
	/**
	 * Recursive delete: children go first, then the directory itself only if it ended up empty, so
	 * an undeletable child leaves its parents in place.
	 */
	private static void delete(File file)
	{
		if (file.isDirectory()) {
			if (file.list().length == 0) {
				file.delete();
			} else {
				String[] files = file.list();
			    for (String fileName: files) {
			      File fileDelete = new File(file,fileName);
				  delete(fileDelete);
		        }
			    if (file.list().length == 0) {
			    	file.delete();
			    }
	        }
		} else { 
	        file.delete();
		}
	}
}
