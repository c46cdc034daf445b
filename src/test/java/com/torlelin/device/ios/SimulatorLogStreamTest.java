package com.torlelin.device.ios;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.imagestudio.LogEntry;

/**
 * A simulator's log, read from its JSON log stream as the iOS log collector reads it. The
 * simulator tool is a script on the PATH of a second JVM, since the tool is looked up there.
 */
public class SimulatorLogStreamTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The second JVM: prints the messages the simulator's session gives within 20 s, up to three. */
	public static void main(String[] args) throws Exception {
		ScreenSession session = ScreenSession.getOrCreate(args[0], true);
		List<String> messages = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 20000; messages.size() < 3 && System.currentTimeMillis() < end;) {
			for (LogEntry entry : (Iterable<LogEntry>) session.getResult()) {
				messages.add(entry.getMessage());
			}
			Thread.sleep(100);
		}
		ScreenSession.release(args[0]);
		System.out.println("messages: " + String.join("|", messages));
		System.exit(0);
	}

	private static String entry(String message, String more) {
		return "  \"messageType\" : \"Default\",\n" + more
				+ "  \"processImagePath\" : \"\\/usr\\/libexec\\/locationd\",\n"
				+ "  \"timestamp\" : \"2024-05-02 10:11:12.000000+0000\",\n"
				+ "  \"processUniqueID\" : 61,\n"
				+ "  \"eventMessage\" : \"" + message + "\"\n";
	}

	@Test(timeout = 60000)
	public void theFirstEntryOneWithABacktraceAndOneAfterAPauseAreAllRead() throws Exception {
		String backtrace = "  \"backtrace\" : {\n    \"frames\" : [\n      {\n        \"imageOffset\" : 1204\n      },\n"
				+ "      {\n        \"imageOffset\" : 88\n      }\n    ]\n  },\n";
		// the stream stops after the second entry's last line, and goes on later
		String first = "[{\n" + entry("launched", "") + "},{\n" + entry("frames: 2", backtrace);
		String rest = "},{\n" + entry("ready", "") + "},{\n" + entry("next", "");
		File bin = folder.newFolder("bin");
		FileUtils.write(new File(bin, "first"), first, StandardCharsets.UTF_8);
		FileUtils.write(new File(bin, "rest"), rest, StandardCharsets.UTF_8);
		File xcrun = new File(bin, "xcrun");
		FileUtils.write(xcrun, "#!/bin/sh\n[ \"$*\" = \"simctl spawn sim-1 log stream --style json\" ] || exit 1\n"
				+ "cd \"$(dirname \"$0\")\"\ncat first\nsleep 1\ncat rest\nexec sleep 60\n", StandardCharsets.UTF_8);
		xcrun.setExecutable(true);

		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), SimulatorLogStreamTest.class.getName(), "sim-1");
		pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		pb.redirectErrorStream(true);
		Process process = pb.start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		process.waitFor();
		String line = "2024-05-02 10:11:12.000000+0000 locationd(61.0) I/?????: ";
		assertTrue(output, output.contains("messages: " + line + "launched|" + line + "frames: 2|" + line + "ready" + System.lineSeparator()));
	}
}
