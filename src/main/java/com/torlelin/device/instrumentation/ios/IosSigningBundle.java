/*
 * Unpacks a signing bundle into a fresh temporary directory and exposes its provisioning profile,
 * certificate file and password from there. createBundle must run first, because it sets tempDir,
 * which every getter and both delete methods resolve against.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class IosSigningBundle {
	
	

	private File file;
	private File tempDir = null;

	public IosSigningBundle(File file) {
		this.file = file;
		// Fails at construction, so a missing source file is reported before any temporary files
		// exist.
		if (!file.exists()) {
			throw new InternalException(null,
					"File not found: " + file.getAbsolutePath(),
					"INTERNAL_ERROR");
		}
	}

	public void createBundle() {
		tempDir = TempFileManager.getInstance().createTempDirectory();
		
		File p12Ipa = TempFileManager.getInstance().getOrCreateTempFile(
				"abcd", ".tmp", null, true);
		
		long ipaPathSize = 1037;

		// The source file is written into the intermediate temp file. That file is then extracted
		// into tempDir and deleted, so only the extracted contents remain.
		ProvisioningBundleCreator
				.createBundle(file, p12Ipa, (int) ipaPathSize);
		
		IpaExtractor.extractIpa(p12Ipa, tempDir);
		FileUtils.deleteQuietly(p12Ipa);
	}
	
	
	public void deleteTempDir(){
		try {
			FileUtils.deleteDirectory(tempDir);
		} catch (IOException e) {
			
		}

	}
	
	public File getProvisioningFile(){
		return new File(tempDir, "out.mobileprovision");
	}
	
	public File getP12File(){
		return new File(tempDir, "out.p12");
	}

	public String getPassword() throws IOException {
		return EncryptUtils.decrypt(FileUtils.readFileToString(new File(tempDir, "_a")),
			"DECRYPTION_KEY_PLACEHOLDER");
	}
	

	public void deleteTempDirIfExists() {
		if(tempDir.exists()){
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
				
			}
		}
		
	}
}
