/*
 * Holds the outcome of a JavaScript evaluation, either parsed with Gson from a JSON object whose
 * first member is result or wrapped around plain text. getResult turns the stored object back into
 * text according to its type.
 */
package com.torlelin.utils;

import com.google.gson.Gson;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSResult {
	private Object result = null;
	private String resultType = "UNKNOWN";
	private String message = null;
	private String consoleLog = null;
	private boolean succeed = true;

	private static Logger _log = LoggerFactory.getLogger(JSResult.class);

	public JSResult(String result, String resultType, String message, String consoleLog, boolean succeed) {
		this.result = result;
		this.resultType = resultType;
		this.message = message;
		this.consoleLog = consoleLog;
		this.succeed = succeed;
	}

	public static JSResult createJSResult(String jsonString) {
		if (jsonString == null)
			return null;

		// Only text starting with a result member is parsed; anything else, including JSON with
		// other leading members, becomes a successful result holding the raw text with a null
		// type.
		if (jsonString.startsWith("{\"result\":") || jsonString.startsWith("{result:")) {
			Gson gson = new Gson();
			return gson.fromJson(jsonString, JSResult.class);
		} else {
			return new JSResult(jsonString, null, null, null, true);
		}
	}

	public static String extractResult(String jsonString) {
		if (jsonString == null)
			return null;

		if (jsonString.startsWith("{\"result\":") || jsonString.startsWith("{result:")) {
			Gson gson = new Gson();
			return gson.fromJson(jsonString, JSResult.class).getResult();
		} else {
			return jsonString;
		}
	}

	public String getResult() {
		if (result instanceof Map) {
			_log.debug("Javascript result is a map (most likely represent json object)");
			Gson gson = new Gson();
			return gson.toJson(result);
		}
		if (result == null) {
			return null;
		}
		// Gson reads untyped JSON numbers as doubles, so int results are parsed and truncated:
		// 42.0 gives "42" and 2.9 gives "2".
		if ("int".equals(resultType)) {
			return Integer.toString((int) Double.parseDouble(result.toString()));
		}
		return result.toString();
	}

	public Object getResultObject() {
		return result;
	}

	public String getResultType() {
		return resultType;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSucceed() {
		return succeed;
	}

	public String getConsoleLog() {
		return consoleLog;
	}
}
