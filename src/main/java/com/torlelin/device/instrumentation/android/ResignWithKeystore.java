package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.ProgressReporter;

import java.io.File;
import java.util.concurrent.Callable;

final class ResignWithKeystore implements Callable<Boolean> {
    final File resignedFile;
    final File apkFile;
    final CommandLineOptions profile;
    final String resignedName;
    final ProgressReporter listener;

    ResignWithKeystore(File apkFile, CommandLineOptions profile, File resignedFile, String resignedName, ProgressReporter listener) {
        this.apkFile = apkFile;
        this.profile = profile;
        this.resignedFile = resignedFile;
        this.resignedName = resignedName;
        this.listener = listener;
    }

    @Override
    public Boolean call() {
        return AndroidInstrumentation.resignApk(apkFile, new File(this.profile.getKeystoreFile()), this.profile.getKeystorePassword(), this.profile.getKeyPassword(), this.profile.getAlias(), resignedFile, resignedName, listener);
    }
}
