/*
 * Opens an interactive SSH shell and exposes it through the inherited Terminal streams. connect
 * must run first: it opens the connection and logs in by password or keyboard-interactive. It then
 * sets up optional local port forwarding, requests a pseudo-terminal and starts a shell whose
 * stdout and stdin become in and out. disconnect closes the forwarder, the session and then the
 * connection.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.LocalPortForwarder;
import ch.ethz.ssh2.Session;

import java.io.IOException;

import systemobject.terminal.Terminal;

public class SshTerminal extends Terminal {
	private String hostname;
	private String username;
	String password; // package private, for use with the replyToChallenge method
	Connection conn = null;
	private Session session = null;

	private LocalPortForwarder portForwarder = null;
	private int forwardLocalPort = -1;
	private int forwardRemotePort = -1;
	private boolean xtermTerminal = true;
	private int port = 22;
	String errorMessage = null;

	public SshTerminal(String hostname, String username, String password,
			int forwardLocalPort, int forwardRemotePort, boolean xtermTerminal,
			int port) {
		this.hostname = hostname;
		this.username = username;
		this.password = password;
		this.forwardLocalPort = forwardLocalPort;
		this.forwardRemotePort = forwardRemotePort;
		this.xtermTerminal = xtermTerminal;
		this.port = port;
	}

	public void connect() throws IOException {
		boolean success = false;
		// Holds the text for the stage in progress; only the login failure below throws it, and by
		// then it names the password.
		errorMessage = "Unable to connect to the SSH server on the device. Please verify that iTunes is installed on the machine and OpenSSH is installed on your iPhone device.";
		conn = new Connection(hostname,port);
		conn.connect(); 

		errorMessage = "Unable to connect to the SSH server on the device, It looks like the password you are using is incorrect.";
		
		
		String remainingAuthMethods[] = conn.getRemainingAuthMethods(username);

		for (String i : remainingAuthMethods )
		{
			System.out.println(i);
		}
		
		// Password login is tried only when the server lists "password" among the remaining
		// methods, matched without regard to case.
		for( String method: remainingAuthMethods )
		{
			if( method.equalsIgnoreCase("password"))
			{
				success = true;
			}
		}
		
		
		if( success )
		{
			try
			{
				success = conn.authenticateWithPassword(username ,password);
			}
			catch( Exception e )
			{
				// An exception here counts as a failed login, so keyboard-interactive is still
				// tried.
				success = false;
			}
		}

		if (!success ) {
			success = conn.authenticateWithKeyboardInteractive(username, new PasswordPromptHandler(this));
			if (!success) {
				conn.close();
				throw new IOException(errorMessage);
			}
		}

		// If there is a valid forwardLocalPort, forward this port to the remote end.
		if ((forwardLocalPort >= 0) && (forwardRemotePort>=0)) {
			portForwarder = conn.createLocalPortForwarder(forwardLocalPort, "localhost", forwardRemotePort);
		}
		session = conn.openSession();

		if (xtermTerminal) {
			// xterm gets an 80x24 character screen with a 640x480 pixel size; the dumb terminal
			// gets 200x50 and no pixel size.
			session.requestPTY("xterm", 80, 24, 640, 480, null);
		}
		else {
			session.requestPTY("dumb", 200, 50, 0, 0, null);
		}
		session.startShell();

		in = session.getStdout();
		out = session.getStdin();
	}

	/**
	 * Each resource is null-checked, so this only closes what connect created. Errors closing the
	 * forwarder are ignored so that the session and connection still close.
	 */
	public void disconnect() {
		try {
			if (portForwarder != null) {
				portForwarder.close();
			}
		} catch (IOException e) {
		}
		if(session != null) {
			session.close();
		}
		if(conn != null) {
			conn.close();
		}
	}

	public boolean isConnected() {
		return true;
	}

	public String getConnectionName() {
		return "SSH";
	}

}
