/*
 * Holds per-execution settings that controller commands read: input timing, OCR and text-matching
 * options, swipe speed, error handling, retry and wait values, and install options. Two setters
 * turn an argument of -1 into a default, and the text filter setter stores an empty string as
 * null. All the other setters store their argument unchanged.
 */
package com.torlelin.image.agent.controller;

public class ExecutionConfig {
	private int dragStartDelay = 0;
	/**
	 * Starts at -1, and setClickInterval stores -1 or any other value as given, unlike the click
	 * down time and drag delay setters.
	 */
	private int clickInterval = -1;
	/**
	 * Starts at -1 and is likewise stored without mapping.
	 */
	private int keyToKeyDelay = -1;
	private int defaultClickDownTime = 100;
	private String language = null;
	private String textFilter = null;
	private Speed swipeSpeed = Speed.NORMAL;
	private boolean useCache = true;
	private boolean debugMode = false;
	private boolean ignoreErrors = false;
	/**
	 * Boxed so that null can mean never set. The setter takes a primitive, so once the value is
	 * set it cannot go back to null.
	 */
	private Boolean checkOrientation = null;
	private int retryCount = 0;
	private int waitTimeout = 0;
	private boolean ocrProcessAll = false;
	private String ocrTrainingPath = null;
	/** Tesseract variables (name=value;...) for every OCR search, and extra ones per execution. */
	private String ocrConfig = null, ocrOptions = null;
	private String textColor = null, textColor2 = null;
	private int sensitivity = 0;
	/**
	 * The pass/fail status that the client gave the test, overriding the reports' own; null until given.
	 */
	private Boolean customStatus = null;
	/**
	 * Whether sending text to an element types a trailing space and erases it, so that the field
	 * fires its edit actions (as the project property ios.elementsendtext.action.fire does).
	 */
	private boolean sendTextActionFire = false;

	public boolean isSendTextActionFire() {
		return sendTextActionFire;
	}

	public void setSendTextActionFire(boolean sendTextActionFire) {
		this.sendTextActionFire = sendTextActionFire;
	}
	
	/**
	 * Only -1 restores the initial 100; any other value, including other negatives, is kept. For
	 * example, -1 gives 100 and 250 gives 250.
	 */
	public void setDefaultClickDownTime(int clickDownTime) {
		defaultClickDownTime = 
			clickDownTime == -1 
			? 100
			: clickDownTime;
	}
	
	/**
	 * An empty string clears the filter to null. The argument must be non-null, because isEmpty is
	 * called on it.
	 */
	public void setTextFilter(String tf) {
	    if(tf.isEmpty()) textFilter = null; else textFilter = tf;
	}
	
	public void setDragStartDelay(int delay) {
		// Only -1 maps to the initial 0. For example, -1 gives 0 and 500 gives 500.
		this.dragStartDelay = delay == -1 ? 0 : delay;
	}

	public int getDragStartDelay() {
		return dragStartDelay;
	}

	public int getClickInterval() {
		return clickInterval;
	}

	public void setClickInterval(int clickInterval) {
		this.clickInterval = clickInterval;
	}

	public int getKeyToKeyDelay() {
		return keyToKeyDelay;
	}

	public void setKeyToKeyDelay(int keyToKeyDelay) {
		this.keyToKeyDelay = keyToKeyDelay;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isUseCache() {
		return useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
	
	public String getTextFilter() {
	    return textFilter;
	}


	public int getDefaultClickDownTime() {
		return defaultClickDownTime;
	}


	public Speed getSwipeSpeed() {
		return swipeSpeed;
	}


	/**
	 * A null speed is stored as given.
	 */
	public void setSwipeSpeed(Speed swipeSpeed) {
		this.swipeSpeed = swipeSpeed;
	}


	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}


	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	public Boolean getCheckOrientation() {
		return checkOrientation;
	}

	public void setCheckOrientation(boolean checkOrientation) {
		this.checkOrientation = checkOrientation;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getWaitTimeout() {
		return waitTimeout;
	}

	public void setWaitTimeout(int waitTimeout) {
		this.waitTimeout = waitTimeout;
	}

	public boolean isOcrProcessAll() {
		return ocrProcessAll;
	}

	public void setOcrProcessAll(boolean ocrProcessAll) {
		this.ocrProcessAll = ocrProcessAll;
	}

	public String getOcrTrainingPath() {
		return ocrTrainingPath;
	}

	public void setOcrTrainingPath(String ocrTrainingPath) {
		this.ocrTrainingPath = ocrTrainingPath;
	}

	public String getOcrConfig() {
		return ocrConfig;
	}

	public void setOcrConfig(String ocrConfig) {
		this.ocrConfig = ocrConfig;
	}

	public String getOcrOptions() {
		return ocrOptions;
	}

	public void setOcrOptions(String ocrOptions) {
		this.ocrOptions = ocrOptions;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public String getTextColor2() {
		return textColor2;
	}

	public void setTextColor2(String textColor2) {
		this.textColor2 = textColor2;
	}

	public int getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	public Boolean getCustomStatus() {
		return customStatus;
	}

	/** Instrumentation flags (1 camera, 2 no re-sign, 4 force repackage) added to every install. */
	private int installFlags = 0;
	/** The install mode whose flags (AppManager.toInstallFlags) are added to every install; null for none. */
	private String installMode = null;

	public int getInstallFlags() {
		return installFlags;
	}

	public String getInstallMode() {
		return installMode;
	}
}
