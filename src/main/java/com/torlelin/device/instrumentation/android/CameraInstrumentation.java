package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CameraInstrumentation extends AbstractInstrumenter{
    public static final String mockClassName = "com.mock.ImR";
    private static final String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String cameraDescriptor = "Landroid/hardware/Camera";
    public static final String mockCameraDescriptor = "Lcom/mock/Camera";
    public static final String mockSuffix = ".mcip.ir";
    private static Logger log = LoggerFactory.getLogger(CameraInstrumentation.class);

    CameraInstrumentation(File appDir) {
        super(appDir);
    }

    public void invoke() {
        log.debug("=== Start to instrumenting the camera at '" + appDir.getName() + "' ===");

        try {
            Document manifestDocument = readManifest();
            addPermission(manifestDocument,storagePermission );
            addReceiver(manifestDocument, getMarkerText(), getSourceDirName());
            writeManifest(manifestDocument);
        } catch (Exception e) {
            log.error("Failed to instrument camera",e);
            throw new InternalException(null, "Failed to instrument camera", "OPERATION_FAILURE");
        }
        processAllSmali();
        copyMockDirectory(appDir,getHookClassName());
    }

    @Override
    protected String getSourceDirName() {
        return mockClassName;
    }

    @Override
    protected String getMarkerText() {
        return mockSuffix;
    }

    @Override
    protected String getHookClassName() {
        return "camera_mock.zip";
    }

    @Override
    protected void patchSmaliFile(File smaliFile) {
        try {
            long numOfChanges = replaceInFile(smaliFile,mockCameraDescriptor, cameraDescriptor);
            if (numOfChanges > 0) {
                log.debug(numOfChanges + " changes at: " + smaliFile.getName());
            }
        } catch (Exception e) {
            log.error("Failed to process file " + smaliFile.getName(), e);
        }
    }

    @Override
    protected boolean shouldPatch(File sourceDir, File filePath) {
        return  !filePath.getAbsolutePath().contains(sourceDir.getName() + File.separator + "android" + File.separator + "support");
    }

    private static void addPermission(Document manifest, String permissionName)
    {
        try
        {
            NodeList manifests = manifest.getElementsByTagName("manifest");
            Element usesPermissionNode = manifest.createElement("uses-permission");
            usesPermissionNode.setAttribute("android:name", permissionName);
            manifests.item(0).appendChild(usesPermissionNode);
        }
        catch(Exception e)
        {
            log.warn("Can not add permission To AndroidManifest", e);
            throw e;
        }
    }

}
