/*
 * Gesture built from an ordered, non-empty list of atomic actions. It copies device, flags,
 * success and ID from the first action, and answers screenshot, activity, native dump and screen
 * source queries by delegating: pre-action data comes from the first atomic action, post-action
 * data from the last. Subclasses choose the type from the list and implement internalExecute.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ScreenSource;
import com.torlelin.imagecache.CachedImage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public abstract class CompositeAction extends DeviceAction {
	private static final long serialVersionUID = -3127683342722876130L;
	/**
	 * Index of the last atomic action; set once in the constructor, so later changes to the list
	 * size are not reflected here.
	 */
	protected int lastActionListIndex = 0;

	CompositeAction(ArrayList<AtomicAction> atomicActionList) {
		super(atomicActionList.get(0).getDeviceForExecution());
		// The flags and success state are taken from the first atomic action only.
		this.forAggregation = atomicActionList.get(0).forAggregation;
		this.forReporter = atomicActionList.get(0).forReporter;
		this.forExecution = atomicActionList.get(0).forExecution;
		this.forAnalyzer = atomicActionList.get(0).forAnalyzer;
		this.success = atomicActionList.get(0).success;
		this.atomicActionList = atomicActionList;
		lastActionListIndex = atomicActionList.size() - 1;
		ID = atomicActionList.get(0).getID();
	}

	protected ArrayList<AtomicAction> atomicActionList = null;

	public ArrayList<AtomicAction> getAtomicActionList() {
		return atomicActionList;
	}

	public long getActionDurationInMilis() {
		// Time from the first event to the last, e.g. 100 and 850 give 750 ms; every atomic action
		// used here needs a non-null event.
		return atomicActionList.get(lastActionListIndex).getEvent().getWhen() - atomicActionList.get(0).getEvent().getWhen();
	}

	@Override
	public BufferedImage getPreActionScreenShot() {
		CachedImage screen = getPreCachedImage();
		return screen == null ? null : screen.getImage();
	}
	
	@Override
	public BufferedImage getPostActionScreenShot() {
		CachedImage screen = getPostCachedImage();
		return screen == null ? null : screen.getImage();
	}
	
	
	@Override
	public ActivityInfo getRunningActivityInfo() {
		return atomicActionList.get(0).getRunningActivityInfo();
	}

	@Override
	public CachedImage getPreCachedImage() {
		return atomicActionList.get(0).getPreCachedImage();
	}
	
	@Override
	public CachedImage getPostCachedImage() {
		return atomicActionList.get(atomicActionList.size() - 1).getPostCachedImage();
	}
	
	@Override
	public ViewNode getPreNativeSearchElement() {
		return atomicActionList.get(0).getPreNativeSearchElement();
	}

	@Override
	public boolean isAtomic() {
		return false;
	}
	
	@Override
	public ScreenSource getScreenProvider() {
		return atomicActionList.get(0).getScreenProvider();
	}
		
  private void processClickWindowsPhone(Point point, boolean wasDoubleClickInOriginalTest) {
    ActionRecord clickAction = (ActionRecord)this;
    com.torlelin.image.agent.wp.WindowsPhoneClick click = new com.torlelin.image.agent.wp.WindowsPhoneClick(getDeviceForExecution(), point, wasDoubleClickInOriginalTest);
    click.process();   
  }
  
  @Override
	protected boolean shouldExecute() {
		// A gesture is skipped once its first atomic action is marked successful.
		return forExecution && !atomicActionList.get(0).isSuccess();
	}
  
}
