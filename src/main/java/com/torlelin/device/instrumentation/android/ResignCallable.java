package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.ProgressReporter;

import java.io.File;
import java.util.concurrent.Callable;

final class ResignCallable implements Callable {
    final ProgressReporter listener;
    final InstrumentationConfig config;
    final CommandLineOptions profile;
    final File apkFile;


    ResignCallable(ProgressReporter listener, InstrumentationConfig config, CommandLineOptions profile, File apkFile) {
        this.listener = listener;
        this.config = config;
        this.profile = profile;
        this.apkFile = apkFile;
    }

    public ApkInstrumenter resignApk() {
        return (new ApkInstrumenter(listener, config, profile, apkFile)).instrument();
    }

    @Override
    public Object call() {
        return this.resignApk();
    }
}
