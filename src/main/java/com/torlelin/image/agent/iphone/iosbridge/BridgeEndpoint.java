package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.appconfig.AppConfiguration;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public class BridgeEndpoint {
	public static int defaultBridgePort = 27015;
	private static String defaultBridgeHost = "127.0.0.1";
	
	protected String host;
	protected int port;
	protected Socket socket;
	protected MuxProtocolHandler connection;
	protected SocketFactory socketFactory;

	public BridgeEndpoint() {
		this(defaultBridgeHost, defaultBridgePort, null);
	}
	
	static {
		String host = AppConfiguration.getInstance().getProperty("ios.bridge.host");
		if (host != null) {
			defaultBridgeHost = host;
		}
		String port = AppConfiguration.getInstance().getProperty("ios.bridge.port");
		if (port != null) {
			defaultBridgePort = Integer.parseInt(port);
		}
	}
	
	public BridgeEndpoint(String tcpHost, int tcpPort, SocketFactory factory) {
		host = tcpHost;
		port = tcpPort;
		socketFactory = factory;
	}

    public final String getHost()
    {
        return this.host;
    }

    public final int getPort()
    {
        return this.port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BridgeEndpoint)) return false;

        BridgeEndpoint other = (BridgeEndpoint)o;

        if (!this.host.equals(other.host)) return false;
        if ( this.port != other.port ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (host != null ? host.hashCode() : 0);
        // For example, host "a" hashes to 97, so port 27015 gives 31*97+27015 = 30022.
        result = 31 * result + port; 

        return result;
    }    
    
    /**
     * The socket must already be set; close errors are ignored.
     */
    public void close() {
		try {
            socket.close();
		} catch (IOException e) {
			//ignore
		}
    }

}
