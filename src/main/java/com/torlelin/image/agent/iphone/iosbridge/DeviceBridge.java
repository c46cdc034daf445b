/*
 * Keeps one device, identified by its serial, together with at most one bridge per port type. Each
 * bridge is built on first use and reused while its socket stays open. openSocket chooses the
 * route by host: no host uses the serial and the port type's own port, a loopback host connects
 * straight to host and port, and any other host goes through an agent. Every bridge kept in the
 * map is also registered in IosDeviceManager's remoteConnections and unregistered when closed.
 * getTunnelPort opens the socket first, then starts a local tunnel server for that bridge.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.device.RemoteDeviceManager;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.logging.LoggerFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class DeviceBridge extends com.torlelin.image.agent.iphone.devices.IosDevice{
	private static Logger _log = Logger.getLogger(DeviceBridge.class);

	public String deviceName 	= "";
	public int deviceID;
	private int deviceIndex;
	public String serialNumber;
	private long createdAt;
	public Boolean connected;
	/**
	 * Keyed by port type. An entry is replaced once its socket is closed, and close swaps in an
	 * empty map.
	 */
	private HashMap<PortType, IosBridge> bridges;
	/**
	 * Fair lock, but only the write lock is taken, so it acts as one exclusive lock over the
	 * bridge map.
	 */
	private ReadWriteLock bridgeLock = new ReentrantReadWriteLock(true);
	
	private String host;
	private int port;
	
	/**
	 * Used by clone; the name becomes an empty string.
	 */
	private DeviceBridge(int id, int index, String serial, long time){
		this(id, index, serial, time, "");
	}
	
	public DeviceBridge(int id, int index, String serial, long time, String name){
		this(id, index, serial, time, name, false);
	}
	
	public DeviceBridge(int id, int index, String serial, long time, Boolean onFile){
		this(id	,	index, 	serial,	time, 	"" , onFile);
	}
	
	private DeviceBridge(int id, int index, String serial, long time, String name, Boolean onFile){
		super(id, index, serial, time, name, onFile);
		this.deviceID		= id;
		this.deviceIndex	= index;
		this.serialNumber	= serial;
		this.createdAt		= time;
		this.connected		= false;
		
		bridges = new HashMap<PortType, IosBridge>();
	}

	/**
	 * Once a host is set, later bridges are routed to it rather than built from the serial and the
	 * port type's own port.
	 */
	public final void setAddress(String host, int port){
		this.host = host;
		this.port = port;
		setConnection(host, port, "", false);
	}
	
	public final String getAddress(){
		if(host == null){
			return "";
		}
		return host + ":" + port;
	}
	
	public final Socket openSocket(PortType portType, boolean logging){
		boolean lock = false;
		
		try{
			// Waits at most 3 seconds and then fails with a RuntimeException; the flag makes the
			// finally block unlock only a lock that was acquired.
			if(lock = bridgeLock.writeLock().tryLock(3, TimeUnit.SECONDS)){
				IosBridge socketBridge = bridges.get(portType);
				// A bridge whose socket has closed is closed and unregistered before it is
				// replaced, so remoteConnections does not keep a dead entry.
				if((socketBridge == null) || (socketBridge.getSocket().isClosed())){
					if(socketBridge != null){
						socketBridge.close();
						IosDeviceManager.getInstance().remoteConnections.remove(socketBridge);
					}
					
					if(host == null){
						if(logging)
							_log.debug(portType.name() + " bridge openning");
						socketBridge = new IosBridge(serialNumber, portType, portType.port);
					}
					else{
						int bridgePort = 0;
						
						if((!host.equalsIgnoreCase("localhost")) && (!host.equalsIgnoreCase("127.0.0.1"))){
							String address = host + ":" + port;
							
							AgentConnection agent = RemoteDeviceManager.getInstance().getAgent(address);
							if(agent == null){
								// An unknown agent is registered and then looked up again.
								RemoteDeviceManager.getInstance().addAgent(address);
								agent = RemoteDeviceManager.getInstance().getAgent(address);
							}
							
							if (agent.isModernVersion()) {
								bridgePort = BridgeEndpoint.defaultBridgePort;
							}
							else {
								bridgePort = agent.service.getIosPort();
							}
							
							if(logging)
								_log.debug(portType.name() + "[" + host + ":" + port + "] bridge openning");
							
							AgentTargetedSocketFactory targetedSocketFactory = null;
							// The targeted factory is used whenever the chosen port equals the
							// default bridge port, whether it came from a modern agent or from the
							// older agent service.
							if (bridgePort == BridgeEndpoint.defaultBridgePort) {
								targetedSocketFactory = new AgentTargetedSocketFactory(host, port);
							}
							socketBridge = new IosBridge(serialNumber, portType, host, bridgePort, targetedSocketFactory);
						}
						else{
							if(logging)
								_log.debug(portType.name() + "[" + host + ":" + port + "] bridge openning");
							
							// Loopback hosts skip the agent and connect to the stored port
							// directly.
							socketBridge = new IosBridge(serialNumber, portType, host, port, null);
						}
					}
					
					// Only a newly built bridge is stored and registered; a reused bridge just
					// returns its socket.
					bridges.put(portType, socketBridge);
					IosDeviceManager.getInstance().remoteConnections.add(socketBridge);
				}
				
				return socketBridge.getSocket();
			}
			else{
				throw new RuntimeException("could not create bridge: can not acquire lock");
			}
		}
		catch(InterruptedException e){
			// Rethrows the InterruptedException as is, without declaring it.
			throw sneakyThrow(e);
		}
		finally{
			if(lock){
				bridgeLock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * For "usb" this returns the local port of the bridge's tunnel server, starting the server on
	 * the first call. Any other connection gets the port type's own port.
	 */
	public final int getTunnelPort(PortType portType, String connection) {
		if("usb".equals(connection)){
			openSocket(portType, true);
			
			bridgeLock.writeLock().lock();
			try{
				int result;
				IosBridge socketBridge = bridges.get(portType);
				if(socketBridge.bridgeServer == null)
				{		
					socketBridge.bridgeServer = new TunnelSession(socketBridge.portType.name(), socketBridge);
					TunnelSession session = socketBridge.bridgeServer;
					// Binds to the port held in waitCount, where 0 lets the system choose. The
					// port actually bound is written back so later calls return the same one.
					ServerSocket serverSocket = new ServerSocket(session.waitCount);
					session.waitCount = serverSocket.getLocalPort();
					session.thread = new TunnelServerThread(session, session.name + " tunnel server", serverSocket);
					session.thread.start();
					return socketBridge.bridgeServer.waitCount;
				}else{					
					// The tunnel server already runs, so its stored port is reused.
					result = socketBridge.bridgeServer.waitCount;
				}
				
				return result;
			}
			catch(IOException e){
				throw sneakyThrow(e);
			}
			finally{
				bridgeLock.writeLock().unlock();
			}
		}

		return portType.port;
	}

	/**
	 * Only "usb" connections hold closable bridges here; other values return at once.
	 */
	public final void closeBridge(PortType portType, String connection){
		if(!"usb".equals(connection)){
			return;
		}
		
		LoggerFactory.getLogger(getClass()).debug("close bridge " + portType.name() + " to " + serialNumber);
		bridgeLock.writeLock().lock();
		try{
			if(bridges.containsKey(portType))
			{
				IosBridge socketBridge = bridges.get(portType);
				socketBridge.close();
				bridges.remove(portType);
				IosDeviceManager.getInstance().remoteConnections.remove(socketBridge);
			}
		}
		finally{
			bridgeLock.writeLock().unlock();
		}
	}

	public String toString(){
		return serialNumber;
	}

	/**
	 * Closes and unregisters every bridge under the lock, then resets the map.
	 */
	public final void close(){
		bridgeLock.writeLock().lock();
		try{
		Iterator<IosBridge> itr = bridges.values().iterator();
		while(itr.hasNext()){
			IosBridge cur = itr.next();
			cur.close();
			IosDeviceManager.getInstance().remoteConnections.remove(cur);
		}
		
		bridges = new HashMap<PortType, IosBridge>();
		}
		finally{
			bridgeLock.writeLock().unlock();
		}
		// The service bridges opened through IosDevice close too.
		super.close();
	}

	/**
	 * A null host gives false, since equalsIgnoreCase(null) is false.
	 */
	public final boolean isLocal(){
		if(("127.0.0.1".equalsIgnoreCase(host)) || ("localhost".equalsIgnoreCase(host))){
			return true;
		}
		return false;
	}
	
	@Override
	public Object clone() {
		// Copies only id, index, serial and creation time; the copy has an empty name, no host and
		// no bridges.
		return new DeviceBridge(deviceID, deviceIndex, 	serialNumber, createdAt) ;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets the original throwable pass through; the return type lets
		// callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}// class DeviceBridge
