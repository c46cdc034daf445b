// Stand-in for jsystem.utils.FileUtils (JSystem's file helpers, not served by Maven Central):
// only the member the callers use, the MD5 digest of a file.
package jsystem.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.apache.commons.codec.digest.DigestUtils;

public class FileUtils {

	/**
	 * The MD5 digest of the file's bytes as a lowercase hexadecimal number, so with no leading
	 * zeros.
	 */
	public static String getMD5(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return new BigInteger(1, DigestUtils.md5(in)).toString(16);
		}
	}
}
