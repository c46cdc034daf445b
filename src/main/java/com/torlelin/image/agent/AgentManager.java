/*
 * Keeps one shared registry of XML-RPC agent clients: which client holds the lock on each port,
 * the entry for each client id, and the device serials each controller has reserved. As the
 * server's RequestProcessorFactoryFactory it returns one factory, built with this manager, for
 * every request class. lockPort binds a client id to a port, and releaseController undoes that
 * binding and also resets the matching AgentServer. reserveDevice and releaseDevice share one
 * lock, so checking for a conflicting reservation and adding a new one cannot interleave. close
 * removes the controllers' run-data directory.
 */
package com.torlelin.image.agent;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.qtpaddin.QtpAddinController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.webserver.Connection;
import org.apache.xmlrpc.webserver.RequestData;

public class AgentManager implements
		RequestProcessorFactoryFactory {
	/**
	 * Shared logger; PortWatchDog also writes its loop failures here.
	 */
	static Logger log = Logger.getLogger(AgentManager.class);
	/**
	 * The same factory instance is returned by getRequestProcessorFactory whatever request class
	 * is asked for.
	 */
	private final RequestProcessorFactoryFactory.RequestProcessorFactory requestProcessorFactory = new XmlRpcControllerFactory(
			this);
	/**
	 * Client id to entry; static and read directly by PortWatchDog, so entries removed here stop
	 * being watched.
	 */
	static ConcurrentHashMap<String, ClientEntry> clientsById = new ConcurrentHashMap();

	/**
	 * Per-instance map keyed by client id, filled by addClient and pruned by removeClientsOnPort;
	 * it is separate from clientsById.
	 */
	ConcurrentHashMap<String, ClientEntry> clients = new ConcurrentHashMap();

	/**
	 * Port to the id of the client holding its lock; a port with no entry or an empty id counts as
	 * free in isPortFreeFor.
	 */
	static ConcurrentHashMap<Integer, String> clientIdByPort = new ConcurrentHashMap();

	/**
	 * Created eagerly at class load; the constructor is private, so getInstance is the only way
	 * in.
	 */
	private static AgentManager instance = new AgentManager();
	/**
	 * Guards reserveDevice and releaseDevice across every controller.
	 */
	private static final Object lock = new Object();

	public static AgentManager getInstance() {
		return instance;
	}

	private AgentManager() {
	}

	/** Starts the agent's server (AgentServer.ensureStarted); false when its port cannot be bound. */
	public final boolean startAgent() {
		return AgentServer.getInstance().ensureStarted(this);
	}

	public final void stopAgent() {
		AgentServer.getInstance().shutDownWebServer();
	}

	public RequestProcessorFactoryFactory.RequestProcessorFactory getRequestProcessorFactory(
			Class requestClass) {
		return this.requestProcessorFactory;
	}

	/**
	 * Unknown or null ids are ignored; a true keepAlive exempts the entry from PortWatchDog's
	 * inactivity expiry.
	 */
	public static void setKeepAlive(String clientId, boolean keepAlive) {
		if ((clientId != null) && (clientsById.get(clientId) != null))
			clientsById.get(clientId).keepAlive = keepAlive;
	}

	/**
	 * Synchronized on the manager, so two lock attempts never interleave. Ids are compared
	 * ignoring case: if port 5 is held by "A", lockPort(5, "a") proceeds and lockPort(5, "B")
	 * returns false.
	 */
	public final synchronized boolean lockPort(Integer port,
			String clientId) {
		if ((clientId != null) && (clientId.startsWith("localPort"))) {
			return false;
		}

		String lockedId = (String) clientIdByPort.get(port);

		if ((lockedId != null) && (!lockedId.equalsIgnoreCase(clientId))) {
			return false;
		}

		// a client locked on another port moves to this one
		Iterator portIterator = clientIdByPort.keySet().iterator();
		// If "A" holds port 7 and now locks port 5, its entry's port becomes 5 and the lock on 7
		// is removed, so a client keeps at most one locked port.
		while (portIterator.hasNext()) {
			Integer otherPort = (Integer) portIterator.next();

			String otherId = (String) clientIdByPort.get(otherPort);
			if ((!Objects.equals(port, otherPort))
					&& (otherId != null)
					&& (otherId.equalsIgnoreCase(clientId))) {
				clientsById.get(otherId).setPort(port);
				clientIdByPort.remove(otherPort);
			}
		}
		// A null id gets this far only when the port is unlocked; it is logged and thrown as
		// IllegalArgumentException instead of being locked.
		if (clientId != null) {
			clientIdByPort.put(port, clientId);
			// After taking the lock, entries of any client id still recorded on this port are
			// dropped from clients.
			removeClientsOnPort(port, clientId);
			return true;
		}
		IllegalArgumentException exception;
		log.error("Can not lock agent for a client",
				exception = new IllegalArgumentException(
						"Trying to lock agent on port " + port
								+ " with null clientID"));
		throw exception;
	}

	/**
	 * Skips negative ports, null ids and ids starting with "localport:" in any case. It collects
	 * the matches first, then removes each only while its key still maps to that same entry.
	 */
	private void removeClientsOnPort(Integer port,
			String clientId) {
		if ((port.intValue() < 0) || (clientId == null)
				|| (clientId.toLowerCase().startsWith("localport:")))
			return;
		ArrayList onPort = new ArrayList();
		for (Iterator entryIterator = this.clients.values().iterator(); entryIterator
				.hasNext();) {
			ClientEntry entry = (ClientEntry) entryIterator.next();
			if (entry.getPort().equals(port)) {
				onPort.add(entry);
			}
		}

		Iterator removeIterator = onPort.iterator();
		while (removeIterator.hasNext()) {
			ClientEntry entry = (ClientEntry) removeIterator.next();

			this.clients.remove(entry.controller.getClientID(),
					entry);
		}
	}

	/**
	 * Drops other entries on the entry's port, stores the entry under its client id, then releases
	 * its controller. This clears the port lock and removes the id from clientsById, which is how
	 * PortWatchDog expires a client.
	 */
	public final void addClient(ClientEntry entry) {
		removeClientsOnPort(entry.controller.port,
				entry.controller.getClientID());
		this.clients.put(entry.controller.getClientID(),
				entry);
		releaseController(entry.controller);
	}

	/**
	 * Scans clientsById and matches the controller's port with Integer.equals, so any number of
	 * controllers on one port are returned.
	 */
	public static List<Controller> getControllersByPort(int port) {
		ArrayList controllers = new ArrayList();
		for (Iterator entryIterator = clientsById.values().iterator(); entryIterator
				.hasNext();) {
			ClientEntry entry = (ClientEntry) entryIterator.next();
			if (entry.getPort().equals(Integer.valueOf(port))) {
				controllers.add(entry.controller);
			}
		}

		return controllers;
	}

	/**
	 * Null when the port is unlocked or the locking id has no entry in clientsById.
	 */
	public static Controller getControllerByPort(int port) {
		String clientId;
		if (((clientId = (String) clientIdByPort.get(Integer.valueOf(port))) != null)
				&& (clientsById.get(clientId) != null))
			return clientsById.get(clientId).controller;
		return null;
	}

	/**
	 * One controller per locked port whose client id still has an entry; ids with no entry are
	 * skipped.
	 */
	public static List<Controller> getLockedControllers() {
		ArrayList controllers = new ArrayList();

		Iterator idIterator = clientIdByPort.values().iterator();
		while (idIterator.hasNext()) {
			String clientId;
			if (((clientId = (String) idIterator.next()) != null)
					&& (clientsById.get(clientId) != null))
				controllers.add(clientsById.get(clientId).controller);
		}
		return controllers;
	}

	// reads the private socket of the web server connection behind the request
	public static Socket getSocket(XmlRpcRequest request) throws NoSuchFieldException, IllegalAccessException {
		// Reflection reads the field named "socket" declared on the connection's own class. Any
		// failure, including a failed cast of the config, is rethrown as is through sneakyRethrow
		// rather than wrapped.
		try {
			RequestData config = (RequestData) request.getConfig();
			Connection connection = config.getConnection();
			Field socketField = connection.getClass().getDeclaredField("socket");
			socketField.setAccessible(true);
			return (Socket) socketField.get(connection);
		} catch (Throwable throwable) {
			throw sneakyRethrow(throwable);
		}
	}

	/**
	 * Prefers the entry keyed "localPort:" plus the port, e.g. "localPort:8889" for port 8889;
	 * otherwise it returns the first controller found on that port, or null.
	 */
	public final Controller getController(int port) {
		ClientEntry entry = (ClientEntry) clientsById
				.get("localPort:" + Integer.toString(port));
		if (entry != null) {
			return entry.controller;
		}
		getControllersByPort(port);
		if (!getControllersByPort(port).isEmpty()) {
			return getControllersByPort(port).get(0);
		}
		return null;
	}

	/**
	 * Returns a new list built from the current entries; later changes to clientsById do not
	 * affect it.
	 */
	public static Collection<Controller> getAllControllers() {
		ArrayList controllers = new ArrayList();

		Iterator entryIterator = clientsById.values().iterator();
		while (entryIterator.hasNext()) {
			ClientEntry entry = (ClientEntry) entryIterator.next();
			controllers.add(entry.controller);
		}

		return controllers;
	}

	/**
	 * Uses the serial exactly as given, unlike findControllerBySerial, and returns -1 when no
	 * controller has it reserved.
	 */
	public static int getPortOfDevice(String serialNumber) {
		for (Controller controller : getAllControllers()) {
			if (controller.getActiveDevicesSN().containsKey(serialNumber)) {
				return controller.port;
			}
		}

		return -1;
	}

	public static Controller findControllerBySerial(String serialNumber) {
		Controller ret = null;

		// The registry's mapping may yield null, in which case no controller is searched and null
		// is returned.
		serialNumber = DeviceRegistry.getInstance().getSerialNumberFor(
				serialNumber);
		if (serialNumber != null) {
			for (Controller controller : getAllControllers()) {
				if (controller.getActiveDevicesSN().containsKey(serialNumber)) {
					ret = controller;
					break;
				}
			}
		}

		return ret;
	}

	// iOS devices without a serial number are identified by their host
	public final void reserveDevice(Controller controller,
			AbstractDevice device) {
		// Controllers with no client id or a "localPort:" id are checked against every controller;
		// the others only against controllers that hold a port lock.
		synchronized (lock) {
			Collection<Controller> candidates;
			if ((controller.getClientID() == null)
					|| (controller.getClientID().startsWith("localPort:"))) {
				candidates = getAllControllers();
			} else {
				candidates = getLockedControllers();

			}

			for (Controller other : candidates) {
				// Controllers with the same id, ignoring case, are skipped, so reserving a device
				// the client already holds does not fail.
				if (!other.getClientID()
						.equalsIgnoreCase(controller.getClientID())) {
					String otherSn;
					// The device key is its serial number or, for IOS and IOS_APP devices without
					// one, its host; the same rule is applied again below before storing.
					if (((otherSn = device.getDeviceInfo()
							.getSerialNumber()) == null)
							&& ((device.getDeviceInfo()
									.getDeviceType() == DeviceType.IOS) || (device
									.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP))) {
						otherSn = device.getDeviceInfo().getHost();
					}

					if (other.getActiveDevicesSN().keySet().contains(otherSn)) {
						String message = "Device " + device.getDeviceInfo().getName()
								+ " is not available. It is currently used by agent with port: "
								+ other.port;
						log.error(message);
						// A conflict is reported as a user input error, and no reservation is
						// made.
						throw new InternalException(null, message, InternalException.USER_INPUT_ERROR);
					}
				}
			}
			String sn;
			if ((sn = device.getDeviceInfo().getSerialNumber()) == null) {
				if ((device.getDeviceInfo()
						.getDeviceType() == DeviceType.IOS)
						|| (device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
					sn = device.getDeviceInfo().getHost();
				}
			}
			// A device that is neither iOS type and has no serial has no key, so it cannot be
			// reserved.
			if (sn == null) {
				IllegalStateException exception;
				throw (exception = new IllegalStateException(
						"Could not deduce serial number of a device "
								+ device.getDeviceInfo()
								+ " to assign to a controller."));
			}

			// The value is the reservation time in milliseconds; reserving the same key again
			// overwrites it.
			controller.getActiveDevicesSN().put(sn,
					Long.valueOf(System.currentTimeMillis()));
		}
	}

	/**
	 * Returns true only if the serial was reserved on this controller; it takes the same lock as
	 * reserveDevice.
	 */
	public static boolean releaseDevice(Controller controller, String serialNumber) {
		boolean released;
		synchronized (lock) {
			Long reservedAt;
			released = (reservedAt = (Long) controller.getActiveDevicesSN()
					.remove(serialNumber)) != null;
		}
		return released;
	}

	/**
	 * Clears the client id of the matching agent in AgentManager2 and resets the first AgentServer
	 * on this port. It then drops every port lock held by this exact id (case-sensitive) and
	 * removes the id from clientsById; a missing server only logs a warning.
	 */
	public final void releaseController(Controller controller) {
		if (AgentManager2.getInstance().getAgentByClientId(
				controller.getClientID()) != null) {
			AgentManager2.getInstance()
					.getAgentByClientId(controller.getClientID()).clientID = null;
		}

		AgentManager2 agentManager = AgentManager2.getInstance();
		int port = controller.port;
		Iterator agentIterator = agentManager.agents.iterator();
		while (true) {
			if (!agentIterator.hasNext()) {
				AgentManager2._log.warn("Try to release agent on port " + port
						+ ", wasn't found");
				break;
			}
			AgentServer agent = (AgentServer) agentIterator.next();
			if (agent.port != port) {
				continue;
			}
			AgentManager2._log.info("Release port " + port);
			// Marks the server as just used and frees it from its remote host.
			agent.lastRequest = System.currentTimeMillis();
			agent.remoteHost = null;
			break;
		}

		String clientId = controller.getClientID();
		// Removing keys while iterating the key set is allowed by ConcurrentHashMap, whose
		// iterators never throw ConcurrentModificationException.
		if ((controller.port != -1) && (clientId != null)
				&& (clientIdByPort.containsValue(clientId))) {
			Iterator portIterator = clientIdByPort.keySet().iterator();
			while (portIterator.hasNext()) {
				Integer lockedPort = (Integer) portIterator.next();

				String lockedId = (String) clientIdByPort.get(lockedPort);
				if ((lockedId != null) && (lockedId.equals(clientId))) {
					clientIdByPort.remove(lockedPort);
				}
			}
		}

		if (controller.getClientID() != null)
			clientsById.remove(controller.getClientID());
	}

	/**
	 * A port is free when it is unlocked, locked with an empty id, or locked by exactly this id;
	 * unlike lockPort, this comparison is case-sensitive.
	 */
	public final boolean isPortFreeFor(String clientID,
			Integer port, boolean exclusive) {
		String lockedId;
		if (((lockedId = (String) clientIdByPort.get(port)) == null)
				|| (lockedId.isEmpty()))
			return true;
		if (lockedId.equals(clientID))
			return true;
		return false;
	}

	/**
	 * Refreshes lastActivity, which PortWatchDog compares against its 8000 ms limit.
	 */
	public static void setTime(String clientId) {
		if ((clientsById != null) && (clientId != null)
				&& (clientsById.get(clientId) != null))
			clientsById.get(clientId).updateLastActivity();
	}

	/**
	 * Null or unknown ids are ignored; otherwise the controller's own release is called.
	 */
	public static void releaseClient(String clientId) {
		if ((clientId == null) || (clientsById.get(clientId) == null))
			return;
		clientsById.get(clientId).controller.releaseController();
	}

	/**
	 * If deletion fails, it waits 200 ms and tries once more, then deletes the directory itself. A
	 * second failure is only logged as a warning.
	 */
	public static void close() {
		try {
			if ((Controller.RUNDATA_DIR != null)
					&& (Controller.RUNDATA_DIR.exists())) {
				log.debug("Deleting " + Controller.RUNDATA_DIR);
				FileUtils.deleteDirectory(Controller.RUNDATA_DIR);
			}
		} catch (IOException e) {
			ImageStudioHelpers.sleep(200L);
			try {
				FileUtils
						.deleteDirectory(Controller.RUNDATA_DIR);
				Controller.RUNDATA_DIR.delete();
			} catch (IOException retryException) {
				log.warn("Cannot remove rundata dir",
						retryException);
			}
		}
	}

	// QTP agents get the add-in controller
	Controller createController(Integer port, String agentName,
			String clientId) {
		// The "qtpAgent" prefix is matched case-sensitively; a null name gets a plain Controller.
		if (agentName != null && agentName.startsWith("qtpAgent")) {
			return new QtpAddinController(clientId, port);
		}
		return new Controller(clientId, port);
	}

	/**
	 * The cast to T is erased, so the throwable is thrown unchanged without being declared. The
	 * RuntimeException return type lets callers write "throw sneakyRethrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(
			Throwable throwable) throws T {
		throw (T) throwable;
	}
}
