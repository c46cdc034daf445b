/*
 * Drives a UI instrumentation agent on an iOS device over HTTP. Text scripts are posted to the
 * agent's "/uiscript" endpoint, on the port of the UI service that the usbmux transform resolves,
 * and the agent answers with JSON. Element lookups send two scripts, one for accessibility frames
 * and one for hidden flags. They parse each frame string into a rectangle, drop hidden elements
 * and, for positional lookups, sort the rest before picking one. Actions build a script from a
 * locator and an index, check the reply for an "error" key and throw with the extracted result on
 * failure.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ios.UsbmuxTransform;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.utils.CachedPattern;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

public class NativeLocator {
	private static final Logger _log               = Logger.getLogger(NativeLocator.class);
	// Captures x, y, width and height from an accessibility frame description
	private static final CachedPattern FRAME_PATTERN = CachedPattern.forPattern("([-|\\d]+)\\S+\\s+([-|\\d]+)\\S+\\s+\\{([-|\\d]+)\\S+\\s+([-|\\d]+)");
	/**
	 * Resolved through DeviceUtils.resolveHost each time a URL is built, not once here.
	 */
	private final        String         host;
	/**
	 * Chooses the sort order of matches and whether isLandscapeWindow queries the window at all.
	 */
	private final        boolean        landscape;
	private final        double         iosVersion;
	private final        IosDevice      session;
	/**
	 * Asked for the UI service on every request, so the port is looked up per call.
	 */
	private final        UsbmuxTransform usbmuxProvider;

	public final int            index;
	
	
	public NativeLocator(UsbmuxTransform usbmux, String host, IosDevice session, int index, boolean landscape,
			double iosVersion) {
		super();
		this.usbmuxProvider = usbmux;
		this.host = host;
		this.session = session;
		this.index = index;
		this.landscape = landscape;
		this.iosVersion = iosVersion;
	}
	
	/**
	 * Used only by isLandscape; host and port are resolved at call time.
	 */
	private URI buildUri(String path) {
		int port = getUsbmux().getPort();
		return URI.create(String.format("http://%s:%s/%s", DeviceUtils.resolveHost(host), port, path));
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
	 * not doubled again: it's becomes it\'s and a\b becomes a\\b; null stays null.
	 */
	public static String escapeQuotes(String s) {
		return s != null? s.replace("\\", "\\\\").replace("'", "\\'"): null;
	}

	public String executeScript(String script) {
		try {
			// Taken from the script before any prefix is added; the debug log shows at most 127
			// characters.
			int logLength = Math.min(127, script.length());
			// Only the exact property value "true" makes the agent include hidden views, through
			// the prefix below.
			if("true".equals(AppConfiguration.getInstance().getProperty("ios.instrumentation.include.hidden.views")))
			{
				script = "includeHiddenViews "+script;
				}
			_log.debug("locator: " + script.substring(0, logLength));
			int port = getUsbmux().getPort();
			// Any failure, including connection errors, is wrapped in a RuntimeException, so
			// callers only see unchecked exceptions.
			return SocketHttpClient.connect(session, getUsbmux(), host).postFormData("http://" + DeviceUtils.resolveHost(host) + ":" + port + "/uiscript", script.trim());
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public RectMatcher findElement(String locator, double scale, int position) {
		return this.locateElement(locator, scale, position);
	}

	/**
	 * Scale is irrelevant here because only matchIndex is used; it is the element's index in the
	 * agent's reply order, not its sorted position.
	 */
	public int findElementIndex(String locator, int position) {
		return this.locateElement(locator, 1.0D, position).matchIndex;
	}

	/**
	 * Same parsing as locateElement but without scaling, sorting or the early error check; results
	 * keep reply order.
	 */
	public List<RectMatcher> findAllElements(String locator) {
		_log.debug("Locator: " + locator);
		Object rec = null;
		String framesReply = executeScript(locator + " accessibilityFrame");
		String hiddenReply = executeScript(locator + " isHidden");
		_log.debug(framesReply);
		_log.debug(hiddenReply);
		JsonArray frames = parseResultArray(framesReply);
		JsonArray hiddenFlags = parseResultArray(hiddenReply);
		// Hidden flags are applied only when both replies list the same number of elements;
		// otherwise index i could not pair a frame with its flag, so every element counts as
		// visible.
		boolean shouldFilterOrphanElements = frames.size() == hiddenFlags.size();
		ArrayList matchers = new ArrayList();

		for(int i = 0; i < frames.size(); ++i) {
			RectMatcher matcher = new RectMatcher();
			// Frames that don't match the pattern are skipped, but matchIndex still records the
			// original reply index i.
			Matcher m = FRAME_PATTERN.matcher(frames.get(i).getAsString());
			boolean hidden = shouldFilterOrphanElements && hiddenFlags.get(i).getAsBoolean();
			if(m.find() && !hidden) {
				int x = Integer.parseInt(m.group(1));
				int y = Integer.parseInt(m.group(2));
				int width = Integer.parseInt(m.group(3));
				int height = Integer.parseInt(m.group(4));
				matcher.rec = new Rectangle(x, y, width, height);
				matcher.matchIndex = i;
				matchers.add(matcher);
			}
		}

		// The message is the first frame string, an empty string, or the reply's error, as chosen
		// by extractResult.
		if(matchers.isEmpty()) {
			throw new ElementNotFoundException(extractResult(framesReply));
		} else {
			return matchers;
		}
	}

	public int getIndex() {
		return this.index;
	}

	private RectMatcher locateElement(String locator, double nativeScale, int position) {
		boolean shouldFilterOrphanElements = true;
		_log.debug("Locator: " + locator);
		Object rec = null;
		String framesReply = executeScript(locator + " accessibilityFrame");
		// Errors are found by a raw substring search before any JSON parsing; the message is the
		// text after "error":" up to the next "," separator.
		int exceptionStart = framesReply.indexOf("\"error\":\"");
		if(exceptionStart >= 0) {
			throw new RuntimeException("Locator error: " + locator + ", error: " + framesReply.substring(exceptionStart + "\"error\":\"".length()).split("\",\"")[0]);
		} else {
			String hiddenReply = executeScript(locator + " isHidden");
			_log.debug("Element locator - " + locator + ", accessibility frames: " + framesReply);
			_log.debug("Element locator - " + locator + ", isHidden: " + hiddenReply);
			JsonArray frames = parseResultArray(framesReply);
			JsonArray hiddenFlags = parseResultArray(hiddenReply);
			shouldFilterOrphanElements = frames.size() == hiddenFlags.size();
			ArrayList matchers = new ArrayList();

			for(int i = 0; i < frames.size(); ++i) {
				RectMatcher matcher = new RectMatcher();
				Matcher m = FRAME_PATTERN.matcher(frames.get(i).getAsString());
				boolean hidden = shouldFilterOrphanElements && hiddenFlags.get(i).getAsBoolean();
				if(m.find() && !hidden) {
					// Each value is scaled and then truncated toward zero: 10 at scale 2.5 gives
					// 25, and 7 at 1.5 gives 10.
					int x = (int)(Integer.parseInt(m.group(1)) * nativeScale);
					int y = (int)(Integer.parseInt(m.group(2)) * nativeScale);
					int width = (int)(Integer.parseInt(m.group(3)) * nativeScale);
					int height = (int)(Integer.parseInt(m.group(4)) * nativeScale);
					matcher.rec = new Rectangle(x, y, width, height);
					matcher.matchIndex = i;
					matchers.add(matcher);
				}
			}

			if(matchers.isEmpty()) {
				throw new ElementNotFoundException(extractResult(framesReply));
			} else {
				// The flag is reused to hold the window-orientation result, which becomes the
				// returned match's matched field.
				shouldFilterOrphanElements = this.isLandscapeWindow(FRAME_PATTERN.getPattern(), this.landscape);
				Collections.sort(matchers, this.landscape?new LeftToRightComparator():new TopToBottomComparator());
				// Position indexes the sorted list, so it must be below its size: with 2 matches,
				// position 2 throws.
				if(matchers.size() <= position) {
					throw new ElementNotFoundException("element in this index doesn\'t exist");
				} else {
					RectMatcher rectMatcher = (RectMatcher)matchers.get(position);
					rectMatcher.matched = shouldFilterOrphanElements;
					return rectMatcher;
				}
			}
		}
	}

	/**
	 * Only models that need adaptation query the window; the others get the given scale back
	 * unchanged.
	 */
	public double getNativeScale(double scale, int width, int height, DeviceInfoImpl deviceDescriptor) {
		if(deviceDescriptor.getIosModel().needsNativeScaleRateAdaptation()) {
			String result = executeScript("window accessibilityFrame");
			_log.debug(result);
			int exceptionStart = result.indexOf("\"error\":\"");
			if(exceptionStart >= 0) {
				throw new RuntimeException("Locator error: window accessibilityFrame, error: " + result.substring(exceptionStart + "\"error\":\"".length()).split("\",\"")[0]);
			} else {
				JsonArray array = parseResultArray(result);
				int h1 = 0;
				int h2 = 0;

				// Each parsed frame overwrites the size; the loop stops at the first frame at
				// origin (0,0), else the last parsed frame wins.
				for(int i = 0; i < array.size(); ++i) {
					Matcher m = FRAME_PATTERN.matcher(array.get(i).getAsString());
					if(!m.find()) {
						continue;
					}

					int x = Integer.parseInt(m.group(1));
					int y = Integer.parseInt(m.group(2));
					h1 = Integer.parseInt(m.group(3));
					h2 = Integer.parseInt(m.group(4));
					if(x == 0 && y == 0) {
						break;
					}
				}

				// No parsed frame, or a zero-sized one, leaves the scale as given.
				if(h2 == 0 && h1 == 0) {
					return scale;
				} else {
					int minSizeViewport = Math.min(h2, h1);
					int dim = Math.min(width, height);
					// Example: a 375x667 window on a 750x1334 screen at scale 2 gives 750 and is
					// kept; at scale 3, 1125 differs, so scale becomes 750/375 = 2.0.
					if(minSizeViewport * scale != (double)dim) {
						scale = (double)dim / (double)minSizeViewport;
					}

					return scale;
				}
			}
		} else {
			return scale;
		}
	}

	/**
	 * Runs only for landscape sessions on iOS 8 or later. Of the frames at origin it keeps the
	 * largest, and if that one is wider than tall, such as 667x375, it returns false; otherwise it
	 * returns defaultMatch.
	 */
	private boolean isLandscapeWindow(Pattern windowRectPattern, boolean defaultMatch) {
		if(this.landscape && this.iosVersion >= 8.0D) {
			String result = executeScript("window accessibilityFrame");
			_log.debug(result);
			int exceptionStart = result.indexOf("\"error\":\"");
			if(exceptionStart >= 0) {
				throw new RuntimeException("Locator error: window accessibilityFrame, error: " + result.substring(exceptionStart + "\"error\":\"".length()).split("\",\"")[0]);
			} else {
				JsonArray array = parseResultArray(result);
				Rectangle windowOrigin = null;
				long area = 0L;

				for(int i = 0; i < array.size(); ++i) {
					Matcher m = windowRectPattern.matcher(array.get(i).getAsString());
					if(m.find()) {
						int x = Integer.parseInt(m.group(1));
						int y = Integer.parseInt(m.group(2));
						int w = Integer.parseInt(m.group(3));
						int h = Integer.parseInt(m.group(4));
						Rectangle rect = new Rectangle(x, y, w, h);
						if(x == 0 && y == 0 && (long)(w * h) > area) {
							area = (long)(w * h);
							windowOrigin = rect;
						}
					}
				}

				if(windowOrigin != null && windowOrigin.width > windowOrigin.height) {
					defaultMatch = false;
				}

				return defaultMatch;
			}
		} else {
			return defaultMatch;
		}
	}

	/**
	 * The reply must be a JSON object whose "result" is an array; any other shape throws an
	 * unchecked exception.
	 */
	private JsonArray parseResultArray(String result) {
		JsonReader reader = new JsonReader(new StringReader(result));
		JsonObject o = (new JsonParser()).parse(reader).getAsJsonObject();
		JsonElement resultElement = o.get("result");
		return resultElement.getAsJsonArray();
	}

	/**
	 * The position picks an element after sorting, but the agent receives its original reply
	 * index.
	 */
	public void tap(String locator, int position) {
		int idx = this.findElementIndex(locator, position);
		String result = this.executeScript(locator + " index:" + idx + " touch");
		if(!isSuccessResponse(result)) {
			throw new RuntimeException(extractResult(result));
		}
	}

	/**
	 * Returns true whenever the agent replied, even with an error JSON; failures are logged at
	 * trace level and give false.
	 */
	public boolean closeKeyboard() {
		String result = null;

		try {
			result = executeScript("window closeKeyboardIfOpen");
			_log.debug(result);
		} catch(Exception e) {
			_log.trace("Failed to close keyboard with instrumentation", e);
		}

		return result != null;
	}

	/**
	 * An index is appended only when the query has none. The result is null, the first array
	 * element serialized as JSON (so ["abc"] yields "abc" with its quotes), or a scalar's string.
	 * Parse failures are logged and give null.
	 */
	public String queryValue(String query, int position, String endOfPath) {
		if(!query.contains("index:")) {
			query = query + " index:" + position;
		}

		String result = executeScript(query + " " + endOfPath);
		_log.debug(result);
		if(!isSuccessResponse(result)) {
			throw new RuntimeException(extractResult(result));
		} else {
			try {
				JsonReader reader = new JsonReader(new StringReader(result));
				JsonElement o = (new JsonParser()).parse(reader).getAsJsonObject().get("result");
				if(o == null) {
					return null;
				} else if(o.isJsonArray()) {
					JsonArray array = o.getAsJsonArray();
					if(array.size() != 0 && !array.get(0).isJsonNull()) {
						JsonElement value = array.get(0);
						return (new Gson()).toJson(value);
					} else {
						return null;
					}
				} else {
					return o.getAsString();
				}
			} catch(Exception e) {
				_log.error("Failed to parse result: " + result, e);
				return null;
			}
		}
	}

	public void scrollTableViewCell(String locator, String elementName, int amount, int position) {
		// Finds the label whose given property equals the escaped name, then asks its parent table
		// cell to scroll to itself.
		String result = executeScript("tableViewCell all label " + locator + ":\'" + escapeQuotes(elementName) + "\' parent tableViewCell scrollTo");
		if(!isSuccessResponse(result)) {
			throw new RuntimeException(extractResult(result));
		}
	}

	/**
	 * Sends a GET to "orientation"; only the first line of the body is read, and it counts as
	 * landscape when it contains "landscape".
	 */
	public boolean isLandscape() {
		SocketHttpClient session = SocketHttpClient.connect(this.session, getUsbmux(), this.host);
		URI uri = buildUri("orientation");
		HttpGet request = new HttpGet(uri);

		try {
			HttpResponse response = session.execute(request);

			String line;
			try {
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				Throwable throwable = null;

				// The reader is closed in every case; a failure while closing after a read error
				// is attached to that error as suppressed.
				try {
					line = rd.readLine();
				} catch(Throwable throwable1) {
					throwable = throwable1;
					throw throwable1;
				} finally {
					if(rd != null) {
						if(throwable != null) {
							try {
								rd.close();
							} catch(Throwable throwable2) {
								throwable.addSuppressed(throwable2);
							}
						} else {
							rd.close();
						}
					}

				}
			} catch(Exception e) {
				_log.error("Cant read response.", e);
				throw new RuntimeException(e);
			}

			_log.debug(line);
			return line.contains("landscape");
		} catch(Exception e) {
			_log.error("Failed to check orientation", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A reply starting with an error object fails fast. Otherwise it is parsed as a map, and only
	 * a non-null "error" entry fails. A reply that doesn't parse counts as success.
	 */
	private static boolean isSuccessResponse(String result) {
		if(result.startsWith("{\"error\":")) {
			return false;
		} else {
			try {
				Type type = (new ResultMapType()).getType();
				Map map = (Map)(new Gson()).fromJson(result, type);
				if(map != null && map.containsKey("error") && map.get("error") != null) {
					return false;
				} else {
					return true;
				}
			} catch(RuntimeException e) {
				_log.debug(e.getMessage(), e);
				return true;
			}
		}
	}

	public void setText(String element, int position, CharSequence text) {
		String result = executeScript(element + " index:" + position + " setText:\'" + escapeQuotes(text.toString()) + "\'");
		if(!isSuccessResponse(result)) {
			throw new RuntimeException(extractResult(result));
		} else {
			// textDidChange is sent only for non-empty text, and its reply is not checked.
			if(!text.toString().isEmpty()) {
				executeScript(element + " textDidChange:\'" + escapeQuotes(text.toString()) + "\'");
			}

		}
	}

	public String executeCommand(String query, int position, String command) {
		// Unlike queryValue, the index is always appended, and the result is returned without a
		// success check.
		query = query + " index:" + position;
		String result = executeScript(query + " " + command);
		return extractResult(result);
	}

	/**
	 * Without a "result" key it throws with the reply's "reason". An array result gives its first
	 * element as a string, or "" when empty, even if an error is present. A scalar result is
	 * replaced by a non-null "error" when one exists.
	 */
	private static String extractResult(String result) {
		JsonReader reader = new JsonReader(new StringReader(result));
		JsonObject o = (new JsonParser()).parse(reader).getAsJsonObject();
		if(o.get("result") == null) {
			throw new RuntimeException(o.get("reason").getAsString());
		} else {
			if(o.get("result").isJsonArray()) {
				JsonArray array = o.get("result").getAsJsonArray();
				return array.size() > 0?array.get(0).getAsString():"";
			} else {
				return o.get("error") != null && !o.get("error").isJsonNull()?o.get("error").getAsString():o.get("result").getAsString();
			}
		}
	}
	
	/**
	 * Resolves the UI service afresh on each call, so its port can change between calls.
	 */
	private Service getUsbmux()
	{
		return usbmuxProvider.transform(Service.UI);
	}
}
