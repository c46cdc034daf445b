/*
 * Declares the operations callers use against an on-device instrumentation component:
 * initialising, dumping screen data, element lookup, running JSON commands synchronously,
 * asynchronously, as queries or with reflection values, invoking named functions, and setting
 * orientation and security mode. Only the contract is given here, so call order and threading
 * depend on the implementation.
 */
package com.torlelin.device.android;

import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.image.OperationResult;

public interface InstrumentationApi {
	
	   void init(boolean shouldCollectScreenData);

	   String dump(boolean dumpScreen);

	   /**
	    * cachedId is varargs, so callers may pass no id, one id or several.
	    */
	   OperationResult findElement(String locatorValue, int screenWidth, int screenHeight, int screenDensity, int orientation, String packageName, String... cachedId);

	   void close();

	   Result execute(String json, String type, int updateLocalCache);

	   String callReflection(String packageName, int invokeFromPrimitiveType, String initParameterString);

	   double getInstrumentationVersion();

	   String invoke(String purpose, String functionName, int noOfParameters, String parameters);

	   /**
	    * Unlike execute and executeQuery, this returns nothing, so the caller gets no Result back.
	    */
	   void executeAsync(String json, String type, int updateLocalCache);

	   void executeWithReflection(String json, String type, int updateLocalCache, String reflectionValues);

	   void setOrientation(boolean isPortrait);

	   Result callFunction(String functionName, String parameters);

	   Result executeQuery(String json, String type, int updateLocalCache);

	   void setSecurityMode(String returnToken);

}
