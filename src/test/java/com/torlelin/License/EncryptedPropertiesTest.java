package com.torlelin.License;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class EncryptedPropertiesTest {

	private static String store(EncryptedProperties props) throws Exception {
		StringWriter out = new StringWriter();
		props.store(out, null);
		return out.toString();
	}

	@Test
	public void valueWrittenToFileIsReadBackWithTheSamePassword() throws Exception {
		EncryptedProperties written = new EncryptedProperties("secret");
		written.setProperty("owner", "Gr\u00fc\u00dfe, device lab");
		String file = store(written);
		assertFalse(file.contains("owner"));
		assertFalse(file.contains("device lab"));

		EncryptedProperties read = new EncryptedProperties("secret");
		read.load(new StringReader(file));
		assertEquals("Gr\u00fc\u00dfe, device lab", read.getProperty("owner"));
		assertNull(read.getProperty("missing"));
	}

	@Test
	public void otherPasswordFindsNoValue() throws Exception {
		EncryptedProperties written = new EncryptedProperties("secret");
		written.setProperty("owner", "lab");
		EncryptedProperties read = new EncryptedProperties("other");
		read.load(new StringReader(store(written)));
		assertNull(read.getProperty("owner"));
	}

	@Test
	public void nullValueIsNotStored() throws Exception {
		EncryptedProperties props = new EncryptedProperties("secret");
		props.setProperty("owner", "lab");
		assertNull(props.setProperty("owner", null));
		assertEquals("lab", props.getProperty("owner"));
	}
}
