/*
 * One reported step of a single-device run. On top of the status and timing text from ReportBase,
 * it holds the step's title and description, up to two screenshots with their links, an attached
 * file link, result data and debug properties, a video flag, group-boundary flags and a step
 * index. addStepStats adds to a step count, a passed count and a summed time, which can be read
 * but never set directly.
 */
package com.torlelin.report.model;

public class ReportResult extends ReportBase {
	private String title; // Action title
	private String titleDesc; // Action description
	private String screenshotPath;
	private String secondScreenshotPath;
	private String linkToScreenshot;
	private String linkToSecondScreenshot;
	private ResultData resultData;
	private ResultDebugProperties resultDebugProperties;
	private boolean containVideo = false;
	/**
	 * Mark the first and last step of a group; each is set on its own through its setter.
	 */
	private boolean isStartGroupStep = false;
	private boolean isStopGroupStep = false;
	private String stepIndex;
	private long totalTime = 0;
	private int stepsCount = 0;
	private int stepsPassedCount = 0;
	private String fileLinkPath;
	private String fileLinkTitle;

	/**
	 * Creates both helper objects so callers and templates can read getResultData() and
	 * getResultDebugProperties() without a null check, until a setter replaces them.
	 */
	public ReportResult() {
		resultData = new ResultData();
		resultDebugProperties = new ResultDebugProperties();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleDesc() {
		return titleDesc;
	}

	public void setTitleDesc(String titleDesc) {
		this.titleDesc = titleDesc;
	}

	public String getScreenshotPath() {
		return screenshotPath;
	}

	public void setScreenshotPath(String screenshotPath) {
		this.screenshotPath = screenshotPath;
	}

	public String getLinkToScreenshot() {
		return linkToScreenshot;
	}

	public void setLinkToScreenshot(String linkToScreenshot) {
		this.linkToScreenshot = linkToScreenshot;
	}

	public ResultData getResultData() {
		return resultData;
	}

	public void setResultData(ResultData resultData) {
		this.resultData = resultData;
	}

	public ResultDebugProperties getResultDebugProperties() {
		return resultDebugProperties;
	}

	public void setResultDebugProperties(ResultDebugProperties resultDebugProperties) {
		this.resultDebugProperties = resultDebugProperties;
	}

	@Override
	public String toString() {
		return "ReportResult [title=" + title + ", titleDesc=" + titleDesc + ", screenshotPath=" + screenshotPath
				+ ", resultData=" + resultData + ", resultDebugProperties=" + resultDebugProperties + ", toString()="
				+ super.toString() + "]";
	}

	public String getFileLinkPath() {
		return fileLinkPath;
	}

	public void setFileLinkPath(String fileLinkPath) {
		this.fileLinkPath = fileLinkPath;
	}

	public String getFileLinkTitle() {
		return fileLinkTitle;
	}

	public void setFileLinkTitle(String fileLinkTitle) {
		this.fileLinkTitle = fileLinkTitle;
	}

	public String getSecondScreenshotPath() {
		return secondScreenshotPath;
	}

	public void setSecondScreenshotPath(String secondScreenshotPath) {
		this.secondScreenshotPath = secondScreenshotPath;
	}

	public String getLinkToSecondScreenshot() {
		return linkToSecondScreenshot;
	}

	public void setLinkToSecondScreenshot(String linkToSecondScreenshot) {
		this.linkToSecondScreenshot = linkToSecondScreenshot;
	}

	public boolean isContainVideo() {
		return containVideo;
	}

	public void setContainVideo(boolean containVideo) {
		this.containVideo = containVideo;
	}

	public boolean isStartGroupStep() {
		return isStartGroupStep;
	}

	public void setStartGroupStep(boolean isStartGroupStep) {
		this.isStartGroupStep = isStartGroupStep;
	}

	public boolean isStopGroupStep() {
		return isStopGroupStep;
	}

	public void setStopGroupStep(boolean isStopGroupStep) {
		this.isStopGroupStep = isStopGroupStep;
	}

	public String getStepIndex() {
		return stepIndex;
	}

	public void setStepIndex(String stepIndex) {
		this.stepIndex = stepIndex;
	}

	/**
	 * Adds one step to the running totals. A step counts as passed only when isPassed is exactly
	 * "true", so "TRUE", "false" or null raise the count but not the passed count; null does not
	 * throw because equals is called on the literal. Example: (120, "true") then (80, null) leave
	 * stepsCount at 2, totalTime at 200 and stepsPassedCount at 1.
	 */
	public void addStepStats(long stepTotalTime, String isPassed) {
		stepsCount++;
		totalTime = totalTime + stepTotalTime;
		if ("true".equals(isPassed)) {
			stepsPassedCount++;
		}
	}

	public long getTotalTime() {
		return totalTime;
	}

	public int getStepsCount() {
		return stepsCount;
	}

	public int getStepsPassedCount() {
		return stepsPassedCount;
	}
}
