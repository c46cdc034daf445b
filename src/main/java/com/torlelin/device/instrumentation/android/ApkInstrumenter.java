package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.ProgressReporter;
import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

/**
 * Builds the skeleton test APK: decodes the instrumentation service skeleton, rebuilds it, signs it
 * with the options' key and writes it to the skeleton path. The work directories stay for the
 * caller to delete.
 */
public class ApkInstrumenter {
	private static final Logger log = LoggerFactory.getLogger(ApkInstrumenter.class);

	private final ProgressReporter listener;
	private final InstrumentationConfig config;
	private final CommandLineOptions options;
	private final File skeletonApk;
	private File unpackDir;
	private File smaliDir;
	private File dexDir;
	private File apkDir;

	public ApkInstrumenter(ProgressReporter listener, InstrumentationConfig config, CommandLineOptions options, File skeletonApk) {
		this.listener = listener;
		this.config = config;
		this.options = options;
		this.skeletonApk = skeletonApk;
	}

	@SneakyThrows
	public ApkInstrumenter instrument() {
		unpackDir = InstrumentationUtils.decompileApk(InstrumentationUtils.getServiceZip(), false, false, false, false);
		smaliDir = new File(unpackDir, "smali");
		dexDir = new File(unpackDir, "build");
		apkDir = new File(dexDir, "apk");
		File built = InstrumentationUtils.buildApk(unpackDir, false);
		ApkSigner.signApk(built, new File(options.getKeystoreFile()), options.getKeystorePassword(), options.getKeyPassword(), options.getAlias());
		FileUtils.copyFile(built, skeletonApk);
		InstrumentationUtils.deleteFiles(built);
		log.debug("skeleton apk: " + skeletonApk);
		return this;
	}

	public File getUnpackDir() {
		return unpackDir;
	}

	public File getSmaliDir() {
		return smaliDir;
	}

	public File getDexDir() {
		return dexDir;
	}

	public File getApkDir() {
		return apkDir;
	}
}
