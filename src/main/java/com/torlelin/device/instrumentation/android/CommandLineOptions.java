package com.torlelin.device.instrumentation.android;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

/**
 * The options of an Android instrumentation run: how to sign (the default keystore, or a keystore
 * with its passwords and key alias), the apk to instrument, where to write the results, and the
 * instrumentation flags. The command line gives them as printed by the usage of
 * AndroidInstrumentation; the program sets them directly otherwise.
 */
public class CommandLineOptions {

    @Parameter(names = "-defaultKeystore")
    private boolean defaultKeystore = false;
    @Parameter(names = "-keystore")
    private String keystoreFile;
    @Parameter(names = "-storepass")
    private String keystorePassword;
    @Parameter(names = "-keypass")
    private String keyPassword;
    @Parameter(names = "-alias")
    private String alias;
    @Parameter(names = "-appApk")
    private String appApk;
    @Parameter(names = "-bundleFile")
    private String bundleFile;
    @Parameter(names = "-outApk")
    private String outApk;
    @Parameter(names = "-camera")
    private boolean camera = false;
    @Parameter(names = "-disableSecurityMode")
    private boolean disableSecurityMode = false;
    @Parameter(names = "-debug")
    private boolean debug = false;
    private boolean noResign = false;
    private boolean forceRepackage = false;
    private boolean service = false;

    public void parseArgs(String[] args) {
        JCommander.newBuilder().addObject(this).build().parse(args);
    }

    public boolean isDefaultKeystore() {
        return defaultKeystore;
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getAlias() {
        return alias;
    }

    public void setKeyAlias(String alias) {
        this.alias = alias;
    }

    public String getAppApk() {
        return appApk;
    }

    public void setAppApk(String appApk) {
        this.appApk = appApk;
    }

    public String getBundleFile() {
        return bundleFile;
    }

    public String getOutApk() {
        return outApk;
    }

    public boolean isCamera() {
        return camera;
    }

    public void setCamera(boolean camera) {
        this.camera = camera;
    }

    public boolean isDisableSecurityMode() {
        return disableSecurityMode;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isNoResign() {
        return noResign;
    }

    public void setNoResign(boolean noResign) {
        this.noResign = noResign;
    }

    public boolean isForceRepackage() {
        return forceRepackage;
    }

    public void setForceRepackage(boolean forceRepackage) {
        this.forceRepackage = forceRepackage;
    }

    public boolean isService() {
        return service;
    }

    public void setService(boolean service) {
        this.service = service;
    }
}
