/*
 * Sends locator scripts to the device's /uiscript endpoint and reads the JSON replies, which are
 * objects with a "result" value. To find elements it asks twice, once for each match's
 * accessibilityFrame and once for its isHidden. It then parses frame strings into rectangles,
 * drops hidden matches and sorts the rest in reading order, left-to-right or right-to-left. The
 * match at the requested sorted index is returned. Every request goes through evaluateLocator,
 * which uses the host and bridge held by the instance.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.DeviceDetails;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.image.agent.iphone.IosDevice;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.image.agent.iphone.iosbridge.PortType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Rectangle;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class IosElementLocator  {
	
	private static Logger _log =org.apache.log4j.Logger.getLogger(IosElementLocator.class);
	private boolean rightToLeft;
	private String version;
	private String host;
	private DeviceBridge iosBridge;
	
	
	int bridgeMode = -1;
	/**
	 * Takes four integer runs from a frame string, the last two after a "{": "{{10, 20}, {30,
	 * 40}}" gives x=10, y=20, w=30, h=40.
	 */
	private static Pattern rectPattern = Pattern.compile("([-|\\d]+)\\S+\\s+([-|\\d]+)\\S+\\s+\\{([-|\\d]+)\\S+\\s+([-|\\d]+)");
	
	
	public IosElementLocator(SimpleHttpClient client, String host, DeviceBridge iosBridge,int bridgeMode , boolean rightToLeft, String version) {
		this.host = host;
		this.iosBridge = iosBridge;
		this.bridgeMode = bridgeMode;
		this.rightToLeft = rightToLeft;
		this.version = version;
	}

	/**
	 * Puts a backslash before each backslash and single quote so the text can sit inside '...'
	 * in a locator; null stays null.
	 */
	public static String escapeSingleQuotes(String txt){
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash just added in front of each quote.
		if (txt!=null)
			return txt.replace("\\", "\\\\").replace("'", "\\'");
		return null;
	}
		
	public final String evaluateLocator(String locator){
		try{
			// Caps the log line at 127 characters so long scripts don't flood the debug log.
			int max = Math.min(127,locator.length());
			_log.debug("locator: " + locator.substring(0, max));
			
			int finalPort = PortType.ui.port;
			
			UsbHttpClient ret = UsbHttpClient.create(iosBridge, PortType.ui,host);

			StringBuilder sb = new StringBuilder();
			sb.append("http://");
			sb.append(IosDevice.resolveHost(host));
			sb.append(":");
			sb.append(finalPort);
			sb.append("/uiscript");
			
			return ret.sendFormRequest(sb.toString(),locator.trim());
		} catch (Exception e){
			throw new RuntimeException(e);
		}
		
	}
	
	public final ElementMatch locateElement(String locator,double scale,int index)
	{
		return findScaledElement(locator,scale,index);
	}
	
	public final int locateElementIndex(String locator,int index)
	{
		// Picks by position in sorted reading order at scale 1.0, but returns the element's
		// position in the raw device result, which "index:" commands expect.
		return findScaledElement(locator,1.0,index).index;
	}

	/**
	 * Unlike findScaledElement, this applies no scale and no sorting, and does not check for an
	 * "error" key up front. Matches stay in device order.
	 */
	public final ArrayList<ElementMatch> findAllElements(String locator) {
		_log.debug("Locator: " + locator);
				
		String res = evaluateLocator(locator + " accessibilityFrame");
		String resVisible = evaluateLocator(locator + " isHidden");
		
		_log.debug(res);
		_log.debug(resVisible);
		
		JsonArray array = parseResultArray(res);
		JsonArray arrayVisible = parseResultArray(resVisible );
		
		boolean errorsInVisible = array.size()!=arrayVisible.size(); // hidden flags are only used when both results have the same length
		
		ArrayList<ElementMatch> retList = new ArrayList<ElementMatch>();
		for (int i =0;i<array.size();i++){
			ElementMatch ret = new ElementMatch();
			String elementStr = array.get(i).getAsString();
			
			Matcher m = rectPattern.matcher(elementStr);
			// When the two result lists differ in length, every match counts as visible.
			boolean isHidden = !errorsInVisible && arrayVisible.get(i).getAsBoolean();
			if (m.find() && !isHidden){
				
				int x1 = Integer.parseInt(m.group(1));
				int y1 = Integer.parseInt(m.group(2));
				int w = Integer.parseInt(m.group(3));
				int h = Integer.parseInt(m.group(4));
				ret.rec = new Rectangle(x1,y1,w,h);
				// The raw position is kept so later "index:" commands reach the same element.
				ret.index = i;
				retList.add(ret);
			}
		}
		
		// No visible match with a parseable frame; the message comes from the device reply.
		if (retList.size()==0){
			throw new ElementNotFoundException(extractErrorReason(res));
		}
				
		return retList;
	}	

	/**
	 * Scales, filters and sorts the matches, then picks the one at targetIndex.
	 */
	private ElementMatch findScaledElement(String locator,double scale,int targetIndex) { 
		_log.debug("Locator: " + locator);
		
		String res = evaluateLocator(locator + " accessibilityFrame");
		

		// The text after the 9-character "error":" marker is cut at the next ",":
		// {"error":"bad","x":1} gives "bad".
		int errorInd = res.indexOf("\"error\":\"");
		if (errorInd >=0 ) {
			String errorStr = res.substring(errorInd+9);
			String ret = errorStr.split("\",\"")[0];
			throw new RuntimeException("Locator error: " + locator + ", error: " + ret);
		}
		// The hidden query is sent only once the frame query has no error.
		String resVisible = evaluateLocator(locator + " isHidden");
		
		_log.debug(res);
		_log.debug(resVisible);
		
		JsonArray array = parseResultArray(res);
		JsonArray arrayVisible = parseResultArray(resVisible );
		
		boolean errorsInVisible = array.size()!=arrayVisible.size(); // hidden flags are only used when both results have the same length
		
		ArrayList<ElementMatch> retList = new ArrayList<ElementMatch>();
		for (int i =0;i<array.size();i++){
			ElementMatch ret = new ElementMatch();
			String elementStr = array.get(i).getAsString();
			
			Matcher m = rectPattern.matcher(elementStr);

			boolean isHidden = !errorsInVisible && arrayVisible.get(i).getAsBoolean();
			if (m.find() && !isHidden){
				
				// Each value is scaled and then truncated: x=15 at scale 1.5 becomes 22.
				int x1 = (int) (Integer.parseInt(m.group(1))*scale);
				int y1 = (int) (Integer.parseInt(m.group(2))*scale);
				int w = (int) (Integer.parseInt(m.group(3))*scale);
				int h = (int) (Integer.parseInt(m.group(4))*scale);
				ret.rec = new Rectangle(x1,y1,w,h);
				ret.index = i;
				retList.add(ret);
			}
		}
		
		if (retList.size()==0){
			throw new ElementNotFoundException(extractErrorReason(res));
		}
				
		// This makes one more device request when right-to-left mode is on and the version starts
		// with "8".
		boolean matchedWindow = adjustForWindowSize(rectPattern,rightToLeft);
		
		// go over results to find the relevant one according to left to right or right to left 
		Collections.sort(retList,(rightToLeft) ? new RightToLeftComparator() : new LeftToRightComparator());
		
		// targetIndex counts from 0, so a value equal to or above the number of matches throws.
		if (retList.size()<=targetIndex){
			throw new ElementNotFoundException("element in this index doesn't exist");
		}
		
		ElementMatch ret = retList.get(targetIndex);
		ret.matchedWindow = matchedWindow;
		return ret;
	}	

	/**
	 * Only the two listed device models are adjusted; for any other model, scale is returned
	 * unchanged. The window frame at origin (0,0) is used if there is one, otherwise the last
	 * parsed frame. The shorter window side is compared with the shorter screen side. Window
	 * 320x568, screen 640x1136, scale 1: 320 != 640, so the result is 2.0.
	 */
	public final double computeScaleFactor(double scale, int originalX, int originalY, DeviceDetails deviceDetails) {
		if (deviceDetails.getIosDevice() == DeviceModel.iPhone7_1 || deviceDetails.getIosDevice() == DeviceModel.iPhone7_2 ) {
			
			String windowSizeDataStr = evaluateLocator("window accessibilityFrame");
			_log.debug(windowSizeDataStr);
			
			int errorInd = windowSizeDataStr.indexOf("\"error\":\"");
			if (errorInd >=0 ) {
				String errorStr = windowSizeDataStr.substring(errorInd+9);
				String ret = errorStr.split("\",\"")[0];
				throw new RuntimeException("Locator error: window accessibilityFrame, error: " + ret);
			}
			
			JsonArray arary = parseResultArray(windowSizeDataStr);
			int originX = 0, originY = 0;
			int width = 0, height = 0;
			
			for (int i =0;i<arary.size();i++){
				Matcher m = rectPattern.matcher(arary.get(i).getAsString());
				if (m.find()){
					originX = Integer.parseInt(m.group(1));
					originY = Integer.parseInt(m.group(2));
					width = Integer.parseInt(m.group(3));
					height = Integer.parseInt(m.group(4));
					if (originX==0 && originY ==0){
						break;
					}
				}
			}
			int winWidth, winHeight;
			// No frame was parsed, so scale cannot be checked and is returned as given.
			if (!(height == 0 && width ==0)){
					winHeight = height; winWidth = width;
			} else {
				return scale;
			}
			
			int winSize = Math.min(winHeight, winWidth); 
			
			int screenSize = Math.min(originalX, originalY);
			if (winSize*scale != screenSize){
				scale = ((double)screenSize)/((double)winSize);
			}
		}
		return scale;
	}

	/**
	 * Returns the rightToLeft argument unchanged unless right-to-left mode is on and the version
	 * starts with "8". In that case the largest window frame at origin (0,0) is found, and if it
	 * is wider than tall the result is false.
	 */
	private boolean adjustForWindowSize(Pattern rectPattern, boolean rightToLeft) {
		boolean matchedWindow = rightToLeft;
		if (!this.rightToLeft || version == null || !version.startsWith("8"))
			return matchedWindow;
		
		String resWindowFrame = evaluateLocator("window accessibilityFrame");
		_log.debug(resWindowFrame);
		
		int errorIndWindow = resWindowFrame.indexOf("\"error\":\"");
		if (errorIndWindow >=0 ) {
			String errorStrWindow = resWindowFrame.substring(errorIndWindow+9);
			String retWindow = errorStrWindow.split("\",\"")[0];
			throw new RuntimeException("Locator error: window accessibilityFrame, error: " + retWindow);
		}
		
		JsonArray arrayFrame = parseResultArray(resWindowFrame);
		Rectangle masterRect = null;
		long max = 0;
		for (int i=0; i < arrayFrame.size(); i++){
			Matcher m = rectPattern.matcher(arrayFrame.get(i).getAsString());
			if (m.find()){
				int x = Integer.parseInt(m.group(1));
				int y = Integer.parseInt(m.group(2));
				int width = Integer.parseInt(m.group(3));;
				int height = Integer.parseInt(m.group(4));
				Rectangle r = new Rectangle(x, y, width, height);
				if (x == 0 && y == 0 && (width * height) > max) {
					masterRect = r;
					max = (width * height );
				}
			}
		}
		
		if (masterRect != null && (masterRect.width > masterRect.height)){
			matchedWindow = false;
		}
		
		return matchedWindow;
	}

	/**
	 * A reply that is not an object holding a "result" array makes Gson or the null lookup throw a
	 * runtime exception.
	 */
	private static JsonArray parseResultArray(String res) {
		JsonReader reader = new JsonReader(new StringReader(res));
		JsonParser parser = new JsonParser();
		JsonObject ob = parser.parse(reader).getAsJsonObject();
		return ob.get("result").getAsJsonArray();
	}
	
	/**
	 * True whenever any reply arrives, error replies included; false only when the request itself
	 * threw.
	 */
	public final boolean tryCloseKeyboard() {
		String res = null;
		try {
			res = evaluateLocator("window closeKeyboardIfOpen");
			_log.debug(res);
		} catch (Exception e) {
			
		}

		if (res != null){
			return true;
		}
		
		return false;
	}

	/**
	 * Adds " index:<index>" unless the locator already has "index:". An array result returns its
	 * first element as JSON text, so ["abc"] gives "\"abc\"". Any other result returns its string
	 * form. A missing result, an empty array, a leading JSON null or a parse failure gives null.
	 */
	public final String executeCommand(String locator, int index, String command) {	
		
		if (!locator.contains("index:")){
			locator += " index:" + index;
		}

		String res = evaluateLocator(locator + " " + command);
		_log.debug(res);
		
		if (!isSuccessResponse(res)) {
			throw new RuntimeException(extractErrorReason(res));
		}
		
		try{
			JsonReader reader = new JsonReader(new StringReader(res)); 
			JsonParser parser = new JsonParser();
			JsonObject obj = parser.parse(reader).getAsJsonObject();
			JsonElement elementRes = obj.get("result");
			if (elementRes == null)
				return null;
			if (elementRes.isJsonArray()){
				JsonArray arr = elementRes.getAsJsonArray();
				if (arr.size()==0 || arr.get(0).isJsonNull())
					return null;
				JsonElement ret =  arr.get(0);			
				return new Gson().toJson(ret);
			} else {
				return elementRes.getAsString();
			}
		} catch (Exception e){
			_log.error("Failed to parse result: " + res,e);
			return null;
		}
	}

	public final void scrollToCellWithLabel(String locator, String cellLabel) {
		String scrollCommand = "tableViewCell all label ";
		scrollCommand += (String) null;
		// The label is escaped so quotes in it cannot end the quoted value; an error reply becomes
		// a RuntimeException with its reason.
		scrollCommand += ":'"+ escapeSingleQuotes(cellLabel) + "' parent tableViewCell scrollTo";
		String res = evaluateLocator(scrollCommand);
		if (!isSuccessResponse(res)) {
			throw new RuntimeException(extractErrorReason(res));
		}
		
	}
	

	/**
	 * Only the exact prefix {"error": counts as failure, so a reply with leading whitespace
	 * passes.
	 */
	static boolean isSuccessResponse(String res) {
		if (res.startsWith("{\"error\":")) {
			return false;
		}
		return true;
	}

	public final void setElementText(String locator, int i, CharSequence text) {
		String res = evaluateLocator(locator + " index:" + i + " setText:'" + escapeSingleQuotes(text.toString()) + "'");
		if (!isSuccessResponse(res)) {
			throw new RuntimeException(extractErrorReason(res));
		}
		
		// report the text change for non-empty text
		if (!text.toString().isEmpty()) {
			// This reply is not checked, and the script carries no index.
			evaluateLocator(locator + " textDidChange:'" + escapeSingleQuotes(text.toString()) + "'");
		}
	}
	
	/**
	 * With no "result", the "reason" value is thrown as a RuntimeException. An array gives its
	 * first element, or "" when empty. Any other value gives its string form.
	 */
	static String extractErrorReason(String res){
		JsonReader reader = new JsonReader(new StringReader(res)); 
		JsonParser parser = new JsonParser();
		JsonObject obj = parser.parse(reader).getAsJsonObject();
		if (obj.get("result") == null)
			throw new RuntimeException(obj.get("reason").getAsString());
		if (obj.get("result").isJsonArray()){
			JsonArray arr = obj.get("result").getAsJsonArray();
			if (arr.size() > 0)
				return arr.get(0).getAsString();
			
			return "";	
		}
		
		return obj.get("result").getAsString();
	}
}
