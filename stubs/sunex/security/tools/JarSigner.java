// Stand-in for sunex.security.tools.JarSigner, the JDK's jar signing tool that the install ships
// under another name in bin/adb/tags (JDKLess runs it there): hands its arguments on to the
// jarsigner of the JDK that runs it and exits with that tool's status, its output passed through.
package sunex.security.tools;

public class JarSigner {

	public static void main(String[] args) throws Exception {
		System.exit(KeyTool.run("jarsigner", args));
	}
}
