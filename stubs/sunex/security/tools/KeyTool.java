// Stand-in for sunex.security.tools.KeyTool, the JDK's key tool that the install ships under
// another name in bin/adb/tags (JDKLess runs it there): hands its arguments on to the keytool of
// the JDK that runs it and exits with that tool's status, its output passed through.
package sunex.security.tools;

import java.io.File;

public class KeyTool {

	public static void main(String[] args) throws Exception {
		System.exit(run("keytool", args));
	}

	/** Runs the named tool from this JVM's bin folder with the given arguments; returns its exit status. */
	static int run(String tool, String[] args) throws Exception {
		String[] command = new String[args.length + 1];
		File bin = new File(System.getProperty("java.home"), "bin");
		command[0] = new File(bin, File.separatorChar == '\\' ? tool + ".exe" : tool).getAbsolutePath();
		System.arraycopy(args, 0, command, 1, args.length);
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}
}
