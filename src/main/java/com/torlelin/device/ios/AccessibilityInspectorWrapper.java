/*
 * Drives an on-device accessibility inspector for one iOS device through native
 * ExperideviceLibrary calls, keeping at most one wrapper per udid in a static map. The order of
 * calls is create, which registers the instance, then initialize, which opens the native service
 * with the focus listener and waits for a first focused element. stop removes the instance and
 * releases the service only if initialization had succeeded. Moves, attribute reads and actions
 * run as synchronized methods on the native service handle, while focus waits use focusLock and
 * its condition instead of the object monitor.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AccessibilityInspectorCallback;
import com.torlelin.image.agent.InternalException;
import com.google.gson.Gson;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class AccessibilityInspectorWrapper {

	static final Logger _log = Logger.getLogger(AccessibilityInspectorWrapper.class);
	public static final int FOCUS_CHANGED_CODE = 19;
	public static final int ELEMENT_SELECTED_CODE = 21;
	public static final int VALUE_CHANGED_CODE = 22;

	public static final int NEXT = 4;
	public static final int PREVIOUS = 3;

	/**
	 * Handed to the native create call and built with a reference to this wrapper; every focused
	 * element id in this class is read from it.
	 */
	private final AccessibilityCallback focusListener;
	/**
	 * The listener is given this wrapper, so it can reach this package-private lock and condition
	 * that waitForFocusChange waits on.
	 */
	final ReentrantLock focusLock = new ReentrantLock();
	final Condition focusChanged = focusLock.newCondition();
	/**
	 * Null until initialize succeeds, then passed to every native call.
	 */
	ExperideviceLibrary.experi_dtxservice service;
	final String udid;
	/**
	 * Cleared again when the native create fails and by stop; ensureInitialized checks it before
	 * native calls.
	 */
	private final AtomicBoolean initialized = new AtomicBoolean(false);
	final AccessibilityInspectorCallback inspectorCallback;

	/**
	 * Entries leave only through stop or a failed native create in initialize.
	 */
	private static final ConcurrentHashMap<String, AccessibilityInspectorWrapper> cache = new ConcurrentHashMap<>();

	private AccessibilityInspectorWrapper(String udid,
			AccessibilityInspectorCallback accessibilityInspectorCallback) {
		this.udid = udid;
		focusListener = new AccessibilityCallback(this);
		inspectorCallback = accessibilityInspectorCallback;
	}

	/**
	 * Lets the checked Exception from a failed create be rethrown without a throws clause.
	 */
	@SneakyThrows
	public void initialize(long timeout, Callback callback) {
		_log.info("AccessibilityInspectorWrapper : creating instance for " + udid);
		// getAndSet checks and claims in one atomic step, so of two concurrent calls only one
		// proceeds.
		if (initialized.getAndSet(true)) {
			throw new IllegalStateException("AccessibilityInspector: Already initialized");
		}
		try {
			PointerByReference v = new PointerByReference();
			// The native call writes the service pointer into v and returns 0 on success; any
			// other code becomes an exception.
			int result = ExperideviceLibrary.accessibility_inspector_create(udid, v, focusListener);
			if (result != 0){
				throw new Exception("AccessibilityInspector: Failed  to create service - got value: " + result);
			}
			service = new ExperideviceLibrary.experi_dtxservice(v.getValue());
		} catch (Exception e) {
			// The two-argument remove deletes the entry only if it still maps to this object, so a
			// newer wrapper for the same udid stays.
			initialized.set(false);
			cache.remove(udid, this);
			throw e;
		}
		callback.onUpdate();

		// A null old hash means any focused element ends the wait. On timeout the instance stays
		// initialized and cached, so create fails for this udid until stop is called.
		if (findFocusedElementAttributes(null, timeout) == null) {
			throw new IllegalStateException("AccessibilityInspector: init: Failed to focus on element after timeout");
		}

	}

	/**
	 * Static synchronization makes the check and put one step against other create and stop calls.
	 */
	public static synchronized AccessibilityInspectorWrapper create(String udid, AccessibilityInspectorCallback accessibilityInspectorCallback) {
		if( cache.containsKey(udid)) {
			throw new IllegalStateException(
					"AccessibilityInspector already running - please stop the current instance first");
		}
		AccessibilityInspectorWrapper new_instance = new AccessibilityInspectorWrapper(udid, accessibilityInspectorCallback);
		cache.put(udid, new_instance);
		return new_instance;
	}

	public static AccessibilityInspectorWrapper getInstance(String udid) {
		return cache.get(udid);
	}

	public static synchronized void stop(String udid) {
		AccessibilityInspectorWrapper instance = cache.remove(udid);
		if (instance != null) {
			if (instance.initialized.getAndSet(false)) {
				instance.cleanUp();
			}
		}
	}

	// Waits until the focused element differs from the given one; returns null when the timeout passes without a change
	private String waitForFocusChange(String oldFocusedHash, long timeout) {
		_log.trace("AccessibilityInspector: waitForFocusElementIdToChange");
		focusLock.lock();
		try {
			long spentTime = 0;
			// String.valueOf maps null to "null" on both sides, so with a null old hash the loop
			// waits while nothing is focused and ends on any focused element.
			while (String.valueOf(focusListener.getFocusedElement()).equals(String.valueOf(oldFocusedHash))) {

				long timeBeforeSleep = System.currentTimeMillis();

				try {
					// Each wakeup, early or not, leads back to the loop condition, which rechecks
					// the focused element.
					focusChanged.await(timeout - spentTime, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InternalException(e, "AccessibilityInspector: waitForFocusElementIdToChange was interrupted",
							"STOP_BY_USER");
				} finally {
					// Counted in finally so interrupted waits are charged too. Example: timeout
					// 5000 and a wakeup after 1200 ms with no change leaves 3800 ms for the next
					// await.
					spentTime += System.currentTimeMillis() - timeBeforeSleep;
				}
				// Once the budget is spent, an unchanged element returns null; a changed one falls
				// out of the loop and is returned.
				if (spentTime >= timeout) {
					if (String.valueOf(focusListener.getFocusedElement()).equals(String.valueOf(oldFocusedHash))) {
						return null;
					}
				}

			}
			return focusListener.getFocusedElement();
		} finally {
			focusLock.unlock();
		}
	}

	private synchronized String getAttribute(String elementId, String attributeName) {
		ensureInitialized();
		if (elementId == null) {
			throw new InternalException(null, "AccessibilityInspector: elementId is null", "INTERNAL_ERROR");
		}
		return ExperideviceLibrary.accessibility_inspector_get_attribute(service, elementId, attributeName);
	}

	public String getFocusedElementId() {
		return focusListener.getFocusedElement();
	}

	public String getAllAttributesFromElement(String elementId) {
		_log.debug("AccessibilityInspector: getAllAttributesFromElement + " + elementId);
		if (elementId == null) {
			throw new InternalException(null, "AccessibilityInspector: getAllAttributesFromElement: elementId is null",
					"INTERNAL_ERROR");
		}
		Map<String, String> hashMapFromElement = new HashMap<>();
		// One native read per ElementAttribute constant, keyed by its toString name; each read
		// takes the monitor separately.
		Stream.of(ElementAttribute.values())
				.forEach(key -> hashMapFromElement.put(key.toString(), getAttribute(elementId, key.toString())));
		// The map is serialized as one JSON object; HashMap gives its keys no fixed order.
		hashMapFromElement.put("ElementHash", elementId);
		Gson g = new Gson();
		String res = g.toJson(hashMapFromElement);
		_log.debug(String.format("AccessibilityInspector: getAllAttributesFromElement: %s , %s", elementId, res));
		return res;
	}

	private String findFocusedElementAttributes(String oldFocusedHash, long timeout) {
		String focusedElement = waitForFocusChange(oldFocusedHash, timeout);
		if (focusedElement == null) {
			return null;
		}
		return getAllAttributesFromElement(focusedElement);
	}

	/**
	 * Only asks the native side to move; the new focused id reaches this class through the
	 * listener.
	 */
	public synchronized void moveNext() {
		ensureInitialized();
		_log.debug("AccessibilityInspector: moveNext");
		ExperideviceLibrary.accessibility_inspector_move(service, NEXT);
	}

	public synchronized void movePrevious() {
		ensureInitialized();
		_log.debug("AccessibilityInspector: movePrevious");
		ExperideviceLibrary.accessibility_inspector_move(service, PREVIOUS);
	}

	public synchronized void performAction(String option) {
		ensureInitialized();
		String focusedelement = focusListener.getFocusedElement();
		if (focusedelement == null) {
			throw new InternalException(null, "AccessibilityInspector: performAction: can't perform action on null element",
					"INTERNAL_ERROR");
		}
		// Upper-casing lets any letter case match; an unknown name throws
		// IllegalArgumentException, and any ActionType other than ACTIVATE reaches the default
		// branch.
		ActionType action_type = ActionType.valueOf(option.toUpperCase());
		switch (action_type) {
		case ACTIVATE:
			_log.debug("AccessibilityInspector: performAction: ACTIVATE");
			ExperideviceLibrary.accessibility_inspector_perform_activate(service, focusedelement);
			break;
		default:
			throw new InternalException(null, "AccessibilityInspector: unknown operation for action: " + option, "UNKNOWN");

		}
	}

	private void ensureInitialized() {
		if (!initialized.get()) {
			throw new IllegalStateException(getClass().getSimpleName() + " for " + udid + " is uninitialized or already closed.");
		}
	}

	/**
	 * Called only from stop, after the initialized flag has been cleared.
	 */
	private synchronized void cleanUp() {
		_log.debug("AccessibilityInspector: cleanUp");
		ExperideviceLibrary.dtxservice_cleanup(service);
	}

}
