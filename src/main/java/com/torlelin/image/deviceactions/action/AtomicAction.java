/*
 * A single recorded input event replayed on a device. Its ID is the event time, or the current
 * time when no event is given. Before execution, callers may collect a screenshot, a native dump
 * and an element tree of the screen; each of these is captured only while its field is null, so
 * later calls keep the first result. Composite actions read these through the pre and post
 * getters. The no-argument internalExecute first may delay a release event to match the recorded
 * press length, then hands the resolved device to the subclass's internalExecute(Device).
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ActivityInfo;
import com.torlelin.device.Device;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.ScreenSource;
import com.torlelin.image.agent.qtpaddin.QtpAddinController;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.utils.Waiter;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Device action is a base class for all the device events. <br>
 * the ID of an event is based on the event time. 
 *
 */
public abstract class AtomicAction extends DeviceAction {
	private static final long serialVersionUID = -4203213760407816493L;
	private static final Logger log = Logger.getLogger(AtomicAction.class);

	protected InputEvent event;
	protected ViewNode preSearchElement = null;
	
	AtomicAction(Device device, InputEvent event) {	
		super(device);
		this.event = event;
		
		this.ID = (event != null) ? event.getWhen() : System.currentTimeMillis();
	}	

	/**
	 * The atomic actions of the gesture this action belongs to; delayLastAtomic reads its size and
	 * its first element, the press.
	 */
	protected ArrayList<AtomicAction> contanningActionList = null;

	public ArrayList<AtomicAction> getContanningActionList() {
		return contanningActionList;
	}

	public void setContanningActionList(
			ArrayList<AtomicAction> contanningActionList) {
		this.contanningActionList = contanningActionList;
	}

	public InputEvent getEvent() {
		return event;
	}

	protected CachedImage preActionScreenShot = null;

	@Override
	public CachedImage getPreCachedImage() {
		return preActionScreenShot;
	}
	
	@Override
	public BufferedImage getPreActionScreenShot() {
		if(preActionScreenShot == null) return null;
		return preActionScreenShot.getImage();
	}
	
	protected CachedImage postActionScreenShot = null;
	
	@Override
	public CachedImage getPostCachedImage() {
		return postActionScreenShot;
	}
	
	private ActivityInfo activity = null;

	protected boolean firstInGesture = false;
	/**
	 * A weak reference does not keep the screen source reachable, so getScreenProvider returns
	 * null once the source has been reclaimed.
	 */
	private WeakReference<ScreenSource> screenProviderRef;

	@Override
	public BufferedImage getPostActionScreenShot() {
		if(postActionScreenShot == null) return null;
		return postActionScreenShot.getImage();
	}

	
	/**
	 * Captures only while no screenshot is held; a missing screen or a thrown exception leaves the
	 * field null, which is then logged as a warning.
	 */
	public void collectPreScreenShot() {
		if(preActionScreenShot == null){
			try {
				Screen screen = getDeviceForExecution().getScreen(false);
				if(screen != null){
					preActionScreenShot = new CachedImage(screen.getImage());
				}
			} catch (Exception e) {
				log.error("Could not collect screen shot", e);
			}
		}
		
		if(preActionScreenShot == null) {
			log.warn("screen shot is null");
		}
	}

	private AtomicAction getThis() {
		return this;		
	}
	
	/**
	 * Captured once; later calls keep the first image.
	 */
	public void collectPostScreenShot() {
		if(postActionScreenShot == null)
			postActionScreenShot = new CachedImage(getDeviceForExecution().getScreen(false).getImage());
	}

	public abstract boolean internalExecute(Device device);

	@Override
	public boolean internalExecute () {
		delayLastAtomic();
		return internalExecute(getDeviceForExecution());
	}

	@Override
	public ActivityInfo getRunningActivityInfo() {
		return activity;
	}

	@Override
	public synchronized ViewNode getPreNativeSearchElement() {
		return preSearchElement;
	}

	/**
	 * Collects the native search element from the device once, before the action is performed.
	 */
	public synchronized void collectPreNativeSearchElement() {
		if(preSearchElement != null) {
			return;
		}

		// Uses the default dump code location; the device must be an AbstractDevice or the cast
		// throws ClassCastException.
		preSearchElement = ((AbstractDevice) getDeviceForExecution()).getDump(DumpCodeLocs.getDefault());
	}

	/**
	 * The studio's element tree of the screen before the action, which the action analyzer and the
	 * manual report search. Loaded once; null until loadTarget has run.
	 */
	protected UiNode target = null;

	public synchronized UiNode getTarget() {
		return target;
	}

	public synchronized void loadTarget() {
		// Filled only on the first call, so the tree reflects the screen at that moment.
		if (target == null) {
			target = ((AbstractDevice) getDeviceForExecution()).getFrame2(true);
		}
	}

	public final boolean isFirstInGesture() {
		return firstInGesture;
	}

	public void setFirstInGesture(boolean firstInGesture) {
		this.firstInGesture = firstInGesture;
	}
	
	public void setScreenProvider(ScreenSource screenProvider) {
		this.screenProviderRef = new WeakReference<ScreenSource>(screenProvider);
	}
	
	@Override
	public ScreenSource getScreenProvider() {
		return screenProviderRef.get();
	}

	@Override
	public boolean isAtomic() {
		return true;
	}

	/**
	 * Replays the recorded press length before a release is sent.
	 */
	public void delayLastAtomic(){
		try{
			// Applies only to a MouseUp or ButtonUp whose containing list holds exactly two
			// actions, the press at index 0 and this release.
			if ((getType().equals(ActionType.MouseUp) && getContanningActionList().size() == 2)||(getType().equals(ActionType.ButtonUp) && getContanningActionList().size() == 2)){ //if this is a MouseUp or ButtonUp event determine if need to wait before execution
				//calculate original delay	
				long originalDown = ((AtomicAction)getContanningActionList().get(0)).getEvent().getWhen();
				long originalDownTime = ((AtomicAction)getContanningActionList().get(0)).getExecutionTime();
				// Example: press recorded at 1000 and release at 1600 gives 600 ms; if the press
				// was executed 150 ms ago, the wait is 450 ms.
				long originalClickDuration = getEvent().getWhen() - originalDown;
				//calculated waited time
				long actualClickDuration = System.currentTimeMillis() - originalDownTime;
	
				if (actualClickDuration < originalClickDuration){
					long timeToWait = originalClickDuration - actualClickDuration;
					// A wait is capped at 2000 ms and skipped when it is 100 ms or less.
					timeToWait = (timeToWait>2000?2000:timeToWait); //limit delay time to max of 2 sec
					if (timeToWait > 100){
						Waiter.sleep(timeToWait);
					}
				}
			}	
		} catch (Exception e) {
			_log.error("Failed to delay LastAtomic execution");
		}

	}

	@Override
	protected boolean shouldExecute() {
		// In automation mode, execution is skipped while the QtpAddinController has a run session.
		return forExecution && (!AppConfig.isAutomationModeEnabled() || !QtpAddinController.getInstance().isActivRunSession()) && true;
	}

}
