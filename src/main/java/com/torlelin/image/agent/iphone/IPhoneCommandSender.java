/*
 * Sends raw command text over the output stream of an SSH terminal session and exposes that
 * session's connection.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.Connection;

final class IPhoneCommandSender extends SshTerminal 
{
	
	public IPhoneCommandSender(final String host, final String user, final String password, int weight, int height, boolean useSu,int sshPort) 
	{
		super(host, user, password, -1, -1, false,sshPort);
		
	}
	
	/**
	 * Synchronized so that byte sequences from concurrent callers never interleave on the shared
	 * stream. The text is encoded with the platform default charset and flushed at once, and any
	 * failure propagates unwrapped.
	 */
	public final synchronized void sendString(String str, boolean isEvent)
	{
		try 
		{

			System.out.println("send command: "+str);
			final byte[] bytes = str.getBytes();
			out.write(bytes);
			out.flush();
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	public final Connection getConnection()
	{
		return this.conn;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased, so the original throwable is thrown as is.
		throw (T) thrown;
	}

}
