/*
 * Answers calls from a test-automation add-in. Each public handler returns a map whose "status" is
 * "true" or "false"; on success "retKey" names the entry holding the answer, and on failure
 * "errorMessage" holds text from buildErrorMessageMap. Objects travel as stringified ObjectIDs.
 * getStoredTestable turns them back into objects, first from a bounded cache filled by
 * storeTestable and otherwise by rebuilding from the id's type. Run-session events set
 * activeRunSession, which suspends device frame grabbers and picks the dump timing used by the spy
 * and web lookups. Spy requests queue a dump on a per-device single-thread executor and return the
 * last result stored in spyResponse.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.License.LicenseManager;
import com.torlelin.image.agent.AgentManager2;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.HandlerExclusion;
import com.torlelin.image.agent.qtpaddin.ObjectID.IdType;
import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.deviceactions.analyzer.ElementAnalyzer;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.javascript.JavaScriptUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import imagestudio.ApplicationManagerDialog;
import imagestudio.DevicesDialog;
import com.torlelin.config.AgentFlags;
import imagestudio.ImportIosDeveloperProfileAction;
import imagestudio.LicenseFeature;
import imagestudio.LicenseInformationAction;
import imagestudio.Messages;
import imagestudio.scriptbuilder.CommandCatalog;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.Point;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.table.AbstractTableModel;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * This is where all ITestable_ and ISpyable_ are handled.
 */
@SuppressWarnings("ucd")
public class QtpAddinController extends Controller {

	/**
	 * Returned by getDumpOverdueTime while no run session is active, and passed with
	 * getDumpTimeout to dump and screenshot calls.
	 */
	private static final int SPY_ANACHRONISM_TIME = 300000;
	/**
	 * Returned by getDumpTimeout only while a run session is active; otherwise that method returns
	 * 0.
	 */
	private static final int RUN_SESSION_DUMP_TIMEOUT = 10000;

	/**
	 * Holds up to 3000 entries; once full, Guava evicts entries, and a later lookup of an evicted
	 * id falls through to the rebuild branches of getStoredTestable.
	 */
	private final Cache<ObjectID, AbstractTestableObject> idCache = CacheBuilder.newBuilder()
			.maximumSize(3000).build();

	/**
	 * One single-thread executor per device, so dump requests for a device run one after another
	 * in submission order. Weak keys let an entry go once the device is no longer otherwise
	 * reachable.
	 */
	private static final Map<AbstractDevice, ExecutorService> spyExecutors = new WeakHashMap<AbstractDevice, ExecutorService>();
	/**
	 * Latest spy result per device, written by executor tasks and read by the request thread,
	 * always under a lock on this map.
	 */
	static final Map<AbstractDevice, Map<String, ?>> spyResponse = new WeakHashMap<AbstractDevice, Map<String, ?>>();

	/**
	 * Lazy holder: INSTANCE is built the first time getInstance touches Holder, and JVM class
	 * initialization makes that happen once. Its port comes from the first free agent found with
	 * no license feature.
	 */
	private static class Holder {
		static final QtpAddinController INSTANCE = new QtpAddinController("clientID:UFT:QTPStatic",
				AgentManager2.getInstance().findFreeAgent((LicenseFeature) null));
	}

	@HandlerExclusion
	public void storeTestable(ObjectID id, AbstractTestableObject e) {
		// Only MObject and MApplication instances are cached. Other types are recreated from the
		// id on every lookup, and a second put for the same id replaces the earlier object.
		if (e instanceof MObject || e instanceof MApplication)
			idCache.put(id, e);
	}

	@HandlerExclusion
	public AbstractTestableObject getStoredTestable(ObjectID id) {
		// A null id yields null, as do unknown id types and any exception thrown while resolving.
		if (id == null){
			return null;
		}

		try{
			AbstractTestableObject ret = null;

			// A cached object wins over every rebuild path below.
			if((ret = idCache.getIfPresent(id))!= null){
				return ret;
			}

			if (id.id_type == IdType.MOBJECT) {
				// A web_id of -1 marks an id with no web element, giving null. Any other value
				// builds a new MWebProxy from the driver properties, device name, source and
				// web_id; it is not put into the cache here.
				if (id.web_id == -1)
					return null;
				else
					return new MWebProxy(MDriver.getDriverProperties(), null, id.device_name, null, id.source, id.web_id);
			}
			if (id.id_type == IdType.MDRIVER)
				return MDriver.getInstance();
			if (id.id_type == IdType.MCONTAINER)
				return MContainer.forName(id.id_name);
			if (id.id_type == IdType.MDEVICE)
				return MDevice.forNameAndSerial(id.device_name, id.id_name);
			if (id.id_type == IdType.MAPPLICATION)
				return MApplication.forNameAndPath(id.id_name, id.device_name);

		} catch(Exception e){
			// Failures are logged and reported as null, so callers see the same result as for an
			// unknown id.
			log.error("Could not getStoredTestable", e);
			return null;
		}
		return null;
	}

	public static QtpAddinController getInstance() {
		return Holder.INSTANCE;
	}

	private static Logger log = Logger.getLogger(QtpAddinController.class);
	/**
	 * Written only by handleSessionLifetimeEvent and read by the dump-timing getters.
	 */
	private boolean activeRunSession = false;
	
	@HandlerExclusion
	public boolean isActivRunSession() {
		return activeRunSession;
	}

	/**
	 * Fallback device for getFocusedDevice when the current UI handler is not a device.
	 */
	public static AbstractDevice lastFocused = null;

	public QtpAddinController(String id, int port) {
		super(id, port);
	}

	/**
	 * BeginRun and PauseRun pass true to handleSessionLifetimeEvent, and EndRun and ResumeRun pass
	 * false.
	 */
	public Map<String, ?> ITestEvents_BeginRun() {
		return handleSessionLifetimeEvent(true);
	}

	public Map<String, ?> ITestEvents_EndRun() {
		// Temporary log appenders are removed before the session flag is cleared.
		MDriver.getInstance().removeTempLogAppenders();
		return handleSessionLifetimeEvent(false);
	}

	public Map<String, ?> ITestEvents_PauseRun() {
		return handleSessionLifetimeEvent(true);
	}

	public Map<String, ?> ITestEvents_ResumeRun() {
		return handleSessionLifetimeEvent(false);
	}

	@HandlerExclusion
	private Map<String, ?> handleSessionLifetimeEvent(boolean begin) {
		// Each device that has a frame grabber gets suspended set to the new flag; devices without
		// one are skipped. The reply is fixed: its retKey is "retKey", so the value under retKey
		// is the string "retKey" itself.
		activeRunSession = begin;

		for (final AbstractDevice device: DeviceRegistry.getInstance().devices) {
			if (device.frameGrabber != null) {
				device.frameGrabber.suspended = activeRunSession;
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", "true");
		result.put("retKey", "retKey");
		return result;
	}

	@HandlerExclusion
	public long getDumpOverdueTime() {
		// During a run session this returns 0 and getDumpTimeout returns 10000; outside one the
		// values are 300000 and 0. The two are always passed together.
		if (activeRunSession) {
			return 0;
		} else {
			return SPY_ANACHRONISM_TIME;
		}
	}

	@HandlerExclusion
	public long getDumpTimeout() {
		if (activeRunSession) {
			return RUN_SESSION_DUMP_TIMEOUT;
		} else {
			return 0;
		}
	}

	// Handlers
	public Map<String, ?> ITestable_FindObjectId(String treestr) {
		Map<String, Object> result = new HashMap<String, Object>();
		log.debug("ITestable_FindObjectId(" + treestr + ")");

		
		try {
			// Builds the testable tree from the XML description, and its root's stringified id is
			// the answer under "id".
			AbstractTestableObject root = (TestableFactory.XmlToTestable(treestr));
			result.put("status", "true");
			result.put("retKey", "id");
			result.put("id", root.getObjectID().stringify());

			log.debug("ITestable_FindObjectId, returns " + result.get("retKey") + "=" +  result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}

	}

	public Map<String, ?> getUFTMode() {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			result.put("status", "true");
			result.put("retKey", "hide");
			// Reports the agent's hidden flag under "hide".
			result.put("hide", AgentFlags.hidden);
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ping() {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			result.put("status", "true");
			result.put("retKey", "pong");
			result.put("pong", true);
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> askForReset() {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			// Shows a localized yes/no prompt and reports the user's choice under "reset".
			boolean reset = ImageStudioHelpers.checkFlag(
					Messages.getString("uftaddin.resetdialog.message"),
					Messages.getString("uftaddin.resetdialog.title"));
			result.put("status", "true");
			result.put("retKey", "reset");
			result.put("reset", reset);
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> closeSeeTest() {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			// Exit is requested before the reply map is built.
			controllerUI.exit();
			result.put("status", "true");
			result.put("retKey", "closed");
			result.put("closed", true);
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> openIosSignConfig() {
		return innerOpenIosSignConfig();
	}

	public static Map<String, ?> innerOpenIosSignConfig() {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			// The action runs on its own thread, so this reply returns without waiting for the
			// dialog. The title sent back is read from the message bundle, not from a shown
			// window.
			Thread iosSetup = new Thread(){
				@Override
				public final void run(){
					ImportIosDeveloperProfileAction.getInstance().performAction(null);
				}
			};
			iosSetup.start();
			result.put("status", "true");
			result.put("retKey", "dialogTitle");
			result.put("dialogTitle", Messages.getString("importIosDeveloperProfile.Dialog.title"));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> openLicManager() {
		return innerOpenLicManager();
	}

	public static Map<String, ?> innerOpenLicManager() {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			// As with the iOS profile dialog, the action runs on a new thread, and the reported
			// title comes from the message bundle.
			Thread licManSetup = new Thread(){
				@Override
				public final void run(){
					LicenseInformationAction.getInstance().performAction(null);
				}
			};
			licManSetup.start();
			result.put("status", "true");
			result.put("retKey", "dialogTitle");
			result.put("dialogTitle", Messages.getString("license.Information.Action.text"));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> getDeviceTitle(String treestr) {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			// Only the device_name of the parsed id is used to get the device. A null device
			// becomes a localized not-found error quoting the raw input.
			AbstractDevice device = DeviceRegistry.getInstance().createDevice(ObjectID.parse(treestr).device_name);
			if (device != null) {
				result.put("status", "true");
				result.put("retKey", "winTitle");
				result.put("winTitle", device.getDeviceWindow().getTitle());
				return result;
			} else {
				return buildErrorMessageMap(Messages.getString("uft.addin.ObjectNotFound.open.error.message", treestr));
			}
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}
	/**
	 * Opens application manager
	 */
	public Map<String, ?> openApplicationManager() {
		return innerOpenApplicationManager();
	}
	public static Map<String, ?> innerOpenApplicationManager() {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			ApplicationManagerDialog appManager = ApplicationManagerDialog.getInstance();
			((AbstractTableModel)appManager.table.getModel()).fireTableDataChanged();
			appManager.setVisible(true);
			appManager.setAlwaysOnTop(true);

			result.put("status", "true");
			result.put("retKey", "dialogTitle");
			result.put("dialogTitle", appManager.getTitle());
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	/**
	 * Opens device manager
	 */
	public Map<String, ?> openDeviceManager() {
		return innerOpenDeviceManager();
	}
	public static Map<String, ?> innerOpenDeviceManager() {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			// Unlike the license and iOS dialogs, this one is shown on the calling thread, and its
			// real title is returned.
			DevicesDialog dd = DevicesDialog.getInstance(null,false);
			dd.setVisible(true);
			dd.setAlwaysOnTop(true);
			result.put("status", "true");
			result.put("retKey", "dialogTitle");
			result.put("dialogTitle", dd.getTitle());
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> IRecordable_BeginRecording() {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Only acknowledges the call: retKey points at "status", so the answer is "true", and
			// no recording state changes here.
			result.put("status", "true");
			result.put("retKey", "status");

			log.debug("IRecordable_BeginRecording, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> IRecordable_EndRecording() {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Same fixed acknowledgement as BeginRecording.
			result.put("status", "true");
			result.put("retKey", "status");

			log.debug("IRecordable_EndRecording, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ITestable_LearnChildObjects(String id, String objIds) {
		Map<String, Object> result = new HashMap<String, Object>();

		log.debug("ITestable_LearnChildObjects(" + id + "," + objIds + ")");

		try {
			AbstractTestableObject control = getStoredTestable(ObjectID.parse(id));
			List<String> ids = new LinkedList<String>();
			// learnChildObjects returns the XML and fills ids as an output list. Those ids go back
			// as a String array under "objIds", beside the xml.
			String xml = control.learnChildObjects(objIds, ids);

			result.put("status", "true");
			result.put("retKey", "xml");
			result.put("objIds", ids.toArray(new String[0]));
			result.put("xml", xml);

			log.debug("ITestable_LearnChildObjects, control = " + control);
			log.debug("ITestable_LearnChildObjects, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ITestable_BuildDescription(String id) {
		Map<String, Object> result = new HashMap<String, Object>();

		log.debug("ITestable_BuildDescription(" + id + ")");

		try {
			AbstractTestableObject control = getStoredTestable(ObjectID.parse(id));
			String xml = control.buildDescription();
			result.put("status", "true");
			result.put("retKey", "xml");
			result.put("xml", xml);

			log.debug("ITestable_BuildDescription, control = " + control);
			log.debug("ITestable_BuildDescription, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ITestable_GetProperties(String id, Object[] propertyNames) {
		log.debug("ITestable_GetProperties(" + id + "," + Arrays.toString(propertyNames) + ")");

		try {
			// Spaces in property names become underscores before lookup; for example "inner text"
			// is requested as "inner_text". A name that is not a String throws ClassCastException
			// and ends in the error map.
			String[] actualNames = new String[propertyNames.length];
			for (int i = 0; i < actualNames.length; i++)
				actualNames[i] = ((String) propertyNames[i]).replace(" ", "_");

			AbstractTestableObject control = getStoredTestable(ObjectID.parse(id));
			List<Object> lres = control.getProperties(actualNames);
			Object[] res = lres.toArray();
			// A single value is sent as its string form; for example Integer 5 becomes "5" and
			// null becomes "null". With two or more values, each keeps its own type.
			if (res.length == 1) {
				res[0] = "" + res[0];
			}

			Map<String, Object> m = new HashMap<String, Object>();
			m.put("retKey", "array");
			m.put("array", res);
			m.put("status", "true");

			return m;
		} catch (Exception e) {
			// The failure is printed and logged here, and buildErrorMessageMap logs it once more.
			e.printStackTrace();
			log.error(e);
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ISpyable_GetElementFromPoint() {
		final long startTime = System.currentTimeMillis();
		AbstractDevice tmpDevice = null;
		Point devicePoint = null;
		try {
			DeviceRegistry registry = DeviceRegistry.getInstance();
			// The first device whose screen panel is under the mouse wins, and the mouse point is
			// converted to image coordinates. If the mouse is over the device window but not its
			// panel, that device is chosen with a null point, and the whole tree's id is returned
			// later.
			for (AbstractDevice device : registry.devices) {
				if (device.getWindow() != null && (devicePoint = device.getWindow().getScreenPanel().getMousePosition()) != null) {
					tmpDevice = device;
					devicePoint = device.getWindow().getScreenPanel().toImagePoint(devicePoint);
					break;
				}
				else if (device.getWindow() != null && device.getWindow().getMousePosition() != null ) {
					tmpDevice = device;
					break;
				}
			}
			// Exceptions during the search are ignored, so the request still proceeds with
			// whatever device was found.
			if (tmpDevice == null) {
				return buildErrorMessageMap("No device found in mouse position");
			}
		} catch (Exception e) {}
		final AbstractDevice device = tmpDevice;
		final Point point = devicePoint;
		if (!spyExecutors.containsKey(device)) {
			spyExecutors.put(device, Executors.newSingleThreadExecutor());
		}
		// The dump is taken asynchronously; the caller gets the response of a previous request
		spyExecutors.get(device).execute(new Runnable() {
			@Override
			public void run() {
				// A task that starts more than 1000 ms after its request is dropped without taking
				// a dump. For example, a request made at t=0 whose task starts at t=1500 returns
				// at once, so requests queued behind a slow dump do not pile up.
				if (System.currentTimeMillis() - 1000 > startTime) {
					return;
				}
				UiNode dump = device.frameGrabber.getDump(getDumpOverdueTime(), getDumpTimeout());
				if (dump == null) {
					synchronized(spyResponse) {
						spyResponse.put(device, buildErrorMessageMap("Failed to get dump from device " +
								device.getDeviceInfo().getSerialNumber()));
					}
				}
				// The outcome of this call, success or error, becomes the device's stored spy
				// response.
				Map<String, ?> result = ISpyable_GetElementFromPoint(device, point, dump);
				synchronized (spyResponse) {
					spyResponse.put(device, result);
				}
			}
		});
		synchronized (spyResponse) {
			// This reads whatever an earlier task stored. On the very first request for a device
			// nothing is stored yet, so the caller gets the not-available error and must ask
			// again.
			Map<String, ?> tmpSpyResponse = spyResponse.get(device);
			if (tmpSpyResponse != null) {
				System.out.println("Spy time: " + (System.currentTimeMillis() - startTime));
				return tmpSpyResponse;
			}
		}
		System.out.println("Spy response object is not available yet.\nSpy time: "
				+ (System.currentTimeMillis() - startTime));
		return buildErrorMessageMap("Spy response object is not available yet");
	}

	Map<String, ?> ISpyable_GetElementFromPoint(AbstractDevice device, Point point, UiNode dump) {
		log.debug("ISpyable_GetElementFromPoint()");
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// A null point means the mouse was over the window frame, not the screen; the reply is
			// then the id of the tree built from the dump's root.
			if (device == null) {
				return buildErrorMessageMap("Device is not specified");
			} else if (dump == null) {
				return buildErrorMessageMap("Dump is not specified");
			} else if(point == null) {
				result.put("status", "true");
				result.put("retKey", "id");
				result.put("id", TestableFactory.standardTreeFromDump(dump, device).getObjectID().stringify());
				return result;
			}
			// Several nodes can lie under the point; ActionAnalyzer.pickElement chooses one, given
			// the point and device.
			UiNode[] uiNodes = XPathUtils.getElementsAtPoint(point, dump, false, false);
			if (uiNodes.length <= 0) {
				return buildErrorMessageMap("No element found");
			}
			DeviceUiNode uiNode = (DeviceUiNode) ActionAnalyzer.pickElement(uiNodes, point, device);
			ITestable control = null;
			// Known web elements are resolved through a fresh screenshot, taken with the session's
			// dump timing, and MAutoLib.elementFromPoint, with the native tree node given as
			// context; other elements map straight to a testable.
			if (ElementAnalyzer.isKnownWebElement((DeviceUiNode)uiNode)) {
				JavaScriptUtils utils = device.findElement("", device.captureScreenshot(getDumpOverdueTime(), getDumpTimeout()), 0);
				control = MAutoLib.elementFromPoint(utils, point, TestableFactory.standardTreeFromDump(uiNode, device));
			} else {
				control = TestableFactory.standardTreeFromDump(uiNode, device);
			}
			result.put("status", "true");
			result.put("retKey", "id");
			result.put("id", control.getObjectID().stringify());
			// The serialized testable is sent beside the id, so the caller receives the object's
			// data and not only its handle.
			result.put("SerializedTestable", ITestable.SerializedTestable.fromTestable(control).stringify());
			System.out.println(result.get("SerializedTestable"));
			log.debug("ISpyable_GetElementFromPoint, control = " + control);
			log.debug("ISpyable_GetElementFromPoint, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ITestable_GetParent(String id) {
		Map<String, Object> result = new HashMap<String, Object>();

		log.debug("ITestable_GetParent(" + id + ")");

		try {
			AbstractTestableObject control = getStoredTestable(ObjectID.parse(id));
			result.put("status", "true");
			result.put("retKey", "parentID");
			// With no parent, the string "null" is sent, not an absent entry. A parent that is not
			// an ITestable throws ClassCastException and ends in the error map.
			result.put("parentID", control.getParent() != null ? ((ITestable) control.getParent()).getObjectID().stringify() : "null");

			log.debug("ITestable_GetParent, control = " + control);
			log.debug("ITestable_GetParent, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ITestable_GetChildren(String id, boolean filtered, String childclass) {
		Map<String, Object> result = new HashMap<String, Object>();
		log.debug("ITestable_GetChildren(" + id + "," + filtered + "," + childclass + ")");

		try {
			AbstractTestableObject control = getStoredTestable(ObjectID.parse(id));
			// Children are filtered by childclass alone, and their ids are returned in the order
			// of the list.
			List<ITestable> resukt = control.getChildren(childclass);
			int i = 0;
			Object[] sids = new Object[resukt.size()];
			for (ITestable c: resukt) {
				sids[i++] = c.getObjectID().stringify();
			}

			result.put("status", "true");
			result.put("retKey", "childrenIDs");
			result.put("childrenIDs", sids);

			log.debug("ITestable_GetChildren, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> ITestable_Run(String id, String method, Object[] params) {
		// Per-command parameters are reset before the arguments are handled.
		initCommandParams();

		log.debug("ITestable_Run(" + id + "," + method + "," + params + ")");

		for (int i = 0; i < params.length; i++) {
			// This marker string is passed on as null.
			if ("System.Reflection.Missing".equals(params[i])) {
				params[i] = null;
			}

			// A string that parses as an object id is replaced by the resolved object. If parsing
			// throws, the string is kept; if nothing resolves, getStoredTestable gives null and
			// null is passed.
			if (params[i] instanceof String && ObjectID.isObjectID((String)params[i])) {
				try {
					params[i] = getStoredTestable(ObjectID.parse((String) params[i]));
				} catch (Exception e) {
					log.warn("Suspected object id argument, but object was not found.");
				}
			}

		}

		try {
			AbstractTestableObject control = getStoredTestable(ObjectID.parse(id));
			Map<String, ?> result = control.execute(method, params, this);
			// If execute sets no retKey, the one declared by the catalog step named in "method" is
			// used. If that is missing too, the key "retKey" is set, so every success reply has a
			// retKey.
			if (result.get("retKey") == null) {
				log.warn("No retKey in map!");
				// Fall back to the return key declared by the script step of the method
				if(result.containsKey("method")){
					try{
						ScriptStep step = CommandCatalog.getInstance().findStep(result.get("method").toString());
						if(step != null){
							if(step.returnKey != null){
								((Map<String, Object>)result).put("retKey", step.returnKey);
							}
						}
					} catch(Exception e){}
				}
				if(result.get("retKey") == null){
					((Map<String, Object>)result).put("retKey", "retKey");
				}
			}
			log.debug("ITestable_Run, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			log.error("Failed in ITestable_Run", e);
			return buildErrorMessageMap(e);
		}
	}

	@HandlerExclusion
	@SneakyThrows
	public AbstractDevice getFocusedDevice() {
		// Search order: the current UI handler if it is a device; then lastFocused, made current
		// by setting the application title; then the first device with an open window; then the
		// first Ready or Open device. If none matches, a localized exception is thrown, which
		// SneakyThrows lets escape without a throws clause.
		if(getUiHandler() instanceof com.torlelin.device.AbstractDevice){
			return (com.torlelin.device.AbstractDevice)getUiHandler();
		}
		if(lastFocused != null){
			setApplicationTitle(lastFocused.getFullName());
			if(getUiHandler() instanceof com.torlelin.device.AbstractDevice){
				return (com.torlelin.device.AbstractDevice)getUiHandler();
			}
		}
		DeviceRegistry registry = DeviceRegistry.getInstance();
		for (com.torlelin.device.AbstractDevice device : registry.devices) {
			if (device.getDeviceWindow() != null) {
				return device;
			}
		}
		registry = DeviceRegistry.getInstance();
		for(com.torlelin.device.AbstractDevice device : registry.devices){
			if(device.getState() == com.torlelin.device.DeviceStatus.Ready || device.getState() == DeviceStatus.Open){
				return device;
			}
		}
		throw new Exception(Messages.getString("uft.addin.NoDeviceInFocus.error.message"));
	}

	public Map<String, ?> ITestable_GetDisplayName(String id) {
		log.debug("ITestable_GetDisplayName(" + id + ")");

		Map<String, Object> result = new HashMap<String, Object>();

		try {
			AbstractTestableObject control = getStoredTestable(ObjectID.parse(id));
			// Unlike most handlers, an unresolved id gets an explicit error naming the id.
			if (control == null) {
				return buildErrorMessageMap("Unknown object id: " + id);
			}

			result.put("status", "true");
			result.put("retKey", "name");
			result.put("name", control.getDisplayName());

			log.debug("ITestable_GetDisplayName, control = " + control);
			log.debug("ITestable_GetDisplayName, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}
	}

	public Map<String, ?> IRectangleSupplier_GetRectangle(String id) {
		log.debug("IRectangleSupplier_GetRectangle(" + id + ")");
		Map<String, Object> result = new HashMap<String, Object>();

		try {
			AbstractTestableObject control = getStoredTestable(ObjectID.parse(id));

			result.put("status", "true");
			result.put("retKey", "tagRect");
			// The rectangle goes back in its stringified form under "tagRect".
			result.put("tagRect", control.getRectangle().stringify());

			log.debug("IRectangleSupplier_GetRectangle, control = " + control);
			log.debug("IRectangleSupplier_GetRectangle, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}


	}

	public Map<String, ?> ITestable_GetElementType(String id) {
		log.debug("ITestable_GetElementType(" + id + ")");
		Map<String, Object> result = new HashMap<String, Object>();

		try {
			AbstractTestableObject control = getStoredTestable(ObjectID.parse(id));

			result.put("status", "true");
			result.put("retKey", "type");
			// The element type comes from the testable itself and is returned under "type".
			result.put("type", control.getElementType());

			log.debug("ITestable_GetElementType, control = " + control);
			log.debug("ITestable_GetElementType, returns " + result.get("retKey") + "=" + result.get(result.get("retKey")));
			return result;
		} catch (Exception e) {
			return buildErrorMessageMap(e);
		}

	}

	private static Map<String, Object> hasQtpLicense(Map<String, Object> map) {
		// Fills and returns the given map, reporting whether the license's feature set contains
		// the QTP feature.
		map.put("status", "true");
		map.put("retKey", "hasLicense");
		map.put("hasLicense", LicenseManager.getInstance().getAllFeatures().contains(LicenseFeature.QTP));
		return map;
	}

	public static Map<String, Object> buildErrorMessageMap(Exception e) {
		// Message form is simple class name, a colon and the message; for example an
		// IllegalStateException with message "x" gives "IllegalStateException: x", and a null
		// message gives "IllegalStateException: null".
		String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
		log.error("Exception: ", e);
		return buildErrorMessageMap(msg);
	}

	public static Map<String, Object> buildErrorMessageMap(String msg) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Error maps carry no "retKey"; callers tell failure apart by status "false".
		map.put("status", "false");
		map.put("errorMessage", msg);
		log.error(msg);
		return map;
	}

	public static Map<String, Object> buildSimpleResponseMap(String key, Object value) {
		// Builds the same three-entry success shape that the handlers above build by hand.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("status", "true");
		map.put("retKey", key);
		map.put(key, value);
		return map;
	}

}
