package com.torlelin.recorder;

/**
 * Mutable settings of one recorded action. x, y and endTime use -1 for unset; clickCount defaults
 * to 1.
 */
final class ActionState {
	public boolean pressed;
	public boolean enabled = false;
	public ActionType eventType = null;
	boolean dragging = false;
	public String title = null;
	public int index = 0;
	public int repeatCount = 0;
	public int holdTime = 0;
	public int clickCount = 1;
	public int xOffset = 0;
	public int yOffset = 0;
	public int x = -1;
	public int y = -1;
	public com.torlelin.image.ImageObject screen = null;
	/**
	 * The image the step acts on: an image reused from the domain or one created for this step.
	 */
	public com.torlelin.image.ImageEntry image = null;
	public boolean visible = true;
	public String text = null;
	public boolean waitForIdle = true;
	public boolean multiTouch = false;
	public String hint = null;
	public int pageIndex = 0;
	public int retries = 0;
	public String activityName = null;
	public String packageName = null;
	public int duration = 0;
	public long startTime = 0;
	public boolean longPress = false;
	public String label = null;
	public boolean skipped = false;
	public boolean done = false;
	public long endTime = -1;
	public String script = "";
	public boolean ignored = false;
	/**
	 * Swipe direction: "Left", "Right", "Up" or "Down".
	 */
	public String direction = null;
	public int swipeSteps = 0;
	public boolean scrollUp = true;
}
