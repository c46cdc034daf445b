package com.torlelin.device.instrumentation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.image.agent.InternalException;

/**
 * The signing keystore is checked before an app is instrumented; each wrong input is the user's
 * error with its own message. (A keystore that passes goes on to the key tool in bin/adb/tags:
 * AndroidInstrumentationTest.)
 */
public class KeystoreValidationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String refusal(String keystore, String storepass, String alias, String keypass) {
		try {
			ApkSigner.validateKeystore(keystore, storepass, alias, keypass);
			fail("the keystore must be refused");
			return null;
		} catch (InternalException e) {
			assertEquals("USER_INPUT_ERROR", e.getCauseId());
			return e.getMessage();
		}
	}

	@Test
	public void wrongKeystoreInputsAreRefused() throws Exception {
		File keystore = tmp.newFile("agent-test.keystore");
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		try (FileOutputStream out = new FileOutputStream(keystore)) {
			store.store(out, "agent-pass".toCharArray());
		}

		assertTrue(refusal(keystore.getPath(), "agent-pass", "", "key-pass").contains("data is missing"));
		assertTrue(refusal(new File(tmp.getRoot(), "none.keystore").getPath(), "agent-pass", "agent", "key-pass")
				.endsWith("none.keystore does not exist"));
		assertTrue(refusal(keystore.getPath(), "other-pass", "agent", "key-pass")
				.startsWith("The keystore file or password is invalid"));
	}
}
