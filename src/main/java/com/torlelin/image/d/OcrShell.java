/*
 * Wraps one external OCR helper process. start launches it with a copy of the current environment.
 * sendCommand writes one encoded request line to its stdin and polls stdout until it sees a reply
 * terminator, an error marker, end of stream or a timeout. start must run before sendCommand.
 * OcrEngine sets the id and uses the running flag to tell busy shells from idle ones.
 */
package com.torlelin.image.d;

import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.EncryptUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class OcrShell {
	public static int nextId = 0;
	public int id = -1;

	public boolean running = false;
	private Process process = null;
	private InputStream stdout  = null;
	private BufferedOutputStream stdin = null;
	
	private static boolean isRunning(Process process) {
	    try {
	        process.exitValue();
	        return false;
	    } catch (IllegalThreadStateException e) {
	        return true;
	    }
	}

	/**
	 * Only args[0] to args[4] are sent, each encoded, comma-separated, with null or empty ones
	 * skipped, so fewer than five args throws ArrayIndexOutOfBoundsException. The reply goes into
	 * the same buffer, so the returned text starts with the request line and the marker checks
	 * scan both.
	 */
	public static String sendCommand(OcrShell s, String cmd, long timeout, String ... args) {
		StringBuffer rv = new StringBuffer();
		rv.append(cmd);

		for (int ii=0; ii < 5; ++ii) {
			if (args[ii] != null && !args[ii].isEmpty()) {
				rv.append(",");
				rv.append(EncryptUtils.encode(args[ii]));
			}
		}

		rv.append("\n");

		try {
			s.stdin.write(rv.toString().getBytes());
			s.stdin.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		long startTime = System.currentTimeMillis();
		byte[] b = new byte[100000];

		try {
			reading:
			while (true) {
				// Gives up once timeout ms have passed.
				if (System.currentTimeMillis() - startTime > timeout) {
					throw new RuntimeException("timeout");
				}

				int available;

				// Markers are checked only when no bytes are waiting. A reply counts as complete
				// once it ends with ##\r\n and nothing more has arrived.
				if ((available = s.stdout.available()) == 0) {
					if (rv.toString().endsWith("##\r\n")) {
						break;
					} else if (rv.indexOf("at OCRHelper.Program.") >= 0) {
					    LoggerFactory.getLogger(OcrEngine.class).error("OCR fail: " + rv.toString());
						throw new RuntimeException("OCR failed");
					} else if (rv.indexOf("OCR ERROR:") >= 0) {
	                    LoggerFactory.getLogger(OcrEngine.class).error("OCR fail: " + rv.toString());
	                    throw new RuntimeException("OCR failed");
	                }
				}

				while (available > 0) {
					int read;

					if ((read = s.stdout.read(b)) >= 0) {
						// The bytes are decoded with the platform default charset.
						rv.append(new String(b, 0, read));
					} else {
						// End of stream: return what has been read so far
						break reading;
					}

					available -= read;
				}

				Thread.sleep(1);
			}
		} catch (IOException | InterruptedException e) {
			throw rethrow(e);
		}

		return rv.toString();
	}

	public static OcrShell start(OcrShell oc, File path, String command, String ... args) throws IOException {
		if (oc == null) {
			oc = new OcrShell();
		}
		
		Map<String, String> envMap = new HashMap<>(System.getenv());
		String[] environment = new String[envMap.size()];
		
		int ind = 0;
		for (String key: envMap.keySet()) {
			environment[ind++] = key + "=" + envMap.get(key);
		}
		
		ArrayList<String> argList = new ArrayList<>();
		argList.add(command);
		argList.addAll(Arrays.asList(args));

		oc.process = Runtime.getRuntime().exec(argList.toArray(new String[0]), environment, path);
		oc.stdout = oc.process.getInputStream();
		// Writes are buffered, which is why sendCommand flushes after each request.
		oc.stdin = new BufferedOutputStream(oc.process.getOutputStream());
		return oc;
	}

	public final void close() {
	    if (process != null && isRunning(process)) {
	    	process.destroy();
	    }
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
