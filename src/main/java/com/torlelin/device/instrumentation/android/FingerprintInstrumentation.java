package com.torlelin.device.instrumentation.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class FingerprintInstrumentation extends AbstractInstrumenter{
    public static final String receiverClassName = "com.mock.FingerPrintReceiver";
    //smali patterns for replacing android classes with mock ones
    static final String androidFingerprintDescriptor = "Landroid\\/hardware\\/fingerprint\\/FingerprintManager";
    static final String mockFingerprintDescriptor = "Lcom\\/mock\\/FingerprintManager";
    static final String androidKeyGenSpecDescriptor = "Landroid\\/security\\/keystore\\/KeyGenParameterSpec";
    static final String mockKeyGenSpecDescriptor = "Lcom\\/mock\\/KeyGenParameterSpec";
    static final String constClassPattern = "const-class [a-z]{1}[0-9]{1}, Lcom\\/mock\\/FingerprintManager;";
    static final String getSystemServicePattern = "invoke-virtual \\{([a-z]{1}[0-9]{1}), [a-z]{1}[0-9]{1}\\}, .*;->getSystemService\\(.*\\)Ljava\\/lang\\/Object;";
    static final String invokeStaticPrefix = "invoke-static \\{";
    static final String getInstancePattern = "\\}, Lcom\\/mock\\/FingerprintFactory;->getInstance\\(Landroid\\/content\\/Context;\\)Lcom\\/mock\\/FingerprintManager;";
    static final String androidFingerprintClass = "android.hardware.fingerprint.FingerprintManager";
    static final String mockFingerprintClass = "com.mock.FingerprintManager";
    static final String buildAndroidSpecPattern = "build\\(\\)Landroid\\/security\\/keystore\\/KeyGenParameterSpec";
    static final String buildMockSpecPattern = "build\\(\\)Lcom\\/mock\\/KeyGenParameterSpec";
    static final String checkCastPattern = "check-cast [a-z]{1}[0-9]{1}, Lcom\\/mock\\/FingerprintManager;";
    public static final String fingerprintSuffix = ".fpip.ir";
    private static Logger log = LoggerFactory.getLogger(FingerprintInstrumentation.class);
    private final boolean securityEnabled;
    private Future<Boolean> resignFuture;

    FingerprintInstrumentation(File appDir, boolean securityEnabled){
        super(appDir);
        this.securityEnabled = securityEnabled;
    }

    @Override
    protected String getSourceDirName() {
        return receiverClassName;
    }

    @Override
    protected String getMarkerText() {
        return fingerprintSuffix;
    }

    public void invoke(){
        submitResign();
        injectFingerprintManifest();
        try {
            if(resignFuture!=null && resignFuture.get()) copyMockDirectory(appDir,getHookClassName());
        } catch (Exception e) {
            throw new InternalException(e, "Failed to instrument fingerprint", "OPERATION_FAILURE");
        }
    }

    private void injectFingerprintManifest(){
        try {
            Document manifestDocument = readManifest();
            addReceiver(manifestDocument, getMarkerText(), getSourceDirName());
            writeManifest(manifestDocument);
        } catch (Exception e) {
            log.error("Failed to instrument fingerprint",e);
            throw new InternalException(null, "Failed to instrument fingerprint", "OPERATION_FAILURE");
        }
    }

    private  Future<Boolean> submitResign(){
        ResignTask resignTask = new ResignTask(this);
        resignFuture = BackgroundExecutor.getInstance().submitNamedCallable("resignApkSubmit", resignTask);
        return resignFuture;
    }


    @Override
    protected String getHookClassName() {
        return "fingerprint_mock.zip";
    }

    @Override
    protected void patchSmaliFile(File smaliFile)  {
        try {
            long numOfChanges = replaceInFile(smaliFile,mockFingerprintDescriptor, androidFingerprintDescriptor);
            numOfChanges +=  replaceInFile(smaliFile,mockFingerprintClass, androidFingerprintClass);
            if (numOfChanges > 0){
                numOfChanges += instrumentCheckCasts(smaliFile);
            }

            if (securityEnabled){
                long spec_changes = replaceInFile(smaliFile,mockKeyGenSpecDescriptor,androidKeyGenSpecDescriptor);
                spec_changes += replaceInFile(smaliFile,buildAndroidSpecPattern , buildMockSpecPattern );
                if (spec_changes > 0){
                    log.trace("#" + spec_changes + " changes regarding security --" + smaliFile.getName());
                }
                numOfChanges += spec_changes;

            }

            if (numOfChanges > 0){
                log.debug("Applying fingerprint instrumentation involved with further " + numOfChanges + " changes.");
                log.trace("#" + numOfChanges + " total changes at: " + smaliFile.getName());
            }
        }catch (Exception e){
            log.error("Failed to process file " + smaliFile.getName() , e);
        }

    }

    @Override
    protected boolean shouldPatch(File sourceDir, File filePath) {
        return true;
    }

    private static long instrumentCheckCasts(File smaliFile){
        if (smaliFile == null) return 0;
        String fileContent = readFileContent(smaliFile);
        List <String> matches = findGroups(fileContent, checkCastPattern, 0 );
        if (matches.size() == 0 || countMatches(fileContent, getSystemServicePattern) == 0 ) return 0;
        String [] blocks = fileContent.split(checkCastPattern);
        for (int i = 0 ; i < blocks.length - 1; i++){
            String block = blocks[i];
            List <String> serviceRegs = findGroups(block, getSystemServicePattern, 1);
            if (serviceRegs.size() > 0 ){
                String serviceReg = serviceRegs.get(serviceRegs.size() - 1);
                blocks[i + 1] = buildGetSystemServiceReplacement(block, serviceReg).concat(matches.get(i)).concat(blocks[i + 1]);
                continue;
            }
            blocks[i + 1] = block.concat(matches.get(i)).concat(blocks[i+1]);
        }
        writeFile(smaliFile, blocks[blocks.length - 1]);
        return blocks.length - 1;
    }

    private static String buildGetSystemServiceReplacement(String block, String serviceReg){
        String pattern = getSystemServicePattern;
        String replacement = invokeStaticPrefix + serviceReg + getInstancePattern;
        return replaceLast(block, pattern, replacement);

    }

}
