/*
 * Answers SSH keyboard-interactive challenges for an SshTerminal. Each prompt starting with
 * "password:", in any case, gets the terminal's stored password. Any other prompt is printed to
 * the console and answered with an empty string.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.InteractiveCallback;

final class PasswordPromptHandler implements InteractiveCallback {
	private SshTerminal terminal;

	PasswordPromptHandler(SshTerminal conn2) {
		terminal = conn2;
	}

	public String[] replyToChallenge(String name, String instruction,
			int numPrompts, String[] prompt, boolean[] echo) {

		String reply[] = new String[numPrompts];

		for (int i = 0; i < numPrompts; i++) {

			if (prompt[i].toLowerCase().startsWith("password:")) {
				reply[i] = terminal.password;
				continue;
			}

			System.out.print("SSH client - Unknown prompt type returned ("
					+ prompt[i] + ")" + "\n");

			reply[i] = ""; // user won't be able to log in
		}

		return reply;
	}

}
