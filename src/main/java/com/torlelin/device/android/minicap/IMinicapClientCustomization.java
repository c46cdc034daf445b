package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Duration;

/**
 * The timing and tracing settings of the minicap screen client, read from the product's
 * configuration engine.
 */
public interface IMinicapClientCustomization {

	Duration getInterruptConditionProbationInterval();

	Duration getAdbExecutionWaitPeriod();

	Duration getOrientationPollingPeriod();

	double getImageScale();

	boolean toTraceMinicap();

	boolean toTraceFsmTransitions();

	long getInaccuracyLevelOfNotificationPeriod(long notificationPeriodInMsec);

	Duration getIntervalBetweenCreationRetries();

	Duration getTimeoutOfAnAttemptToTakeFirstScreenshot();

	Duration getTimeoutOfAllAttemptsToStartMinicap();

	boolean shouldSendWholeScreens();

	long getScreenMaxWait();

	boolean shouldMinicapListenToUiAutomatorOrientation();
}
