package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.image.OperationResult;

import java.util.List;

/**
 * The connection to the instrumentation that runs inside an Android application: it finds the
 * application's elements, calls their methods, dumps its views and closes the session.
 */
public interface InstrumentationHandler {

	void init();

	boolean isInstrumentationMode();

	void closeInstrumentation();

	@SuppressWarnings("rawtypes")
	List identifyElements(String byMethod, String value);

	Object identifyElement(String byMethod, String value, int index);

	void setOrientation(boolean isPortrait);

	String callReflection(String command, int timeout, String xpath);

	Result makeElementVisable(String byMethod, String value, int index);

	String dump(boolean all);

	OperationResult sendTest(String prefix, int tabNum, int elementIndex, int x, int y, String obj);

	OperationResult getProperty(String prefix, int tabNum, int elementIndex, int x, int y, String text);

	double getInstrumentationVersion();

	void setSecurityMode(String hexCode);
}
