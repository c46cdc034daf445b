/*
 * Represents one on-device UI element as a Selenium WebElement, driven by JSON locator commands
 * that carry a locator method, a value, an index and an operation. Clicks, value changes and
 * lookups build a command from the current locator and send it through the device adaptor. They
 * then check the reply with parseResponse, which throws unless the response code is "00". Position
 * and size are computed once into the shared bounds field, either from a known field scaled by
 * rate or by asking the device, and are then offset and, when needed, rotated for landscape. When
 * a text lookup fails, findInOptions can rewrite the locator to the class of a field whose options
 * contain the text. Scripts are uploaded in parts, and their result is cut out of the reply text.
 */
package com.torlelin.image.agent.bb.uinative;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.torlelin.image.agent.mirror.BlackBerryDevice;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class BBUIElement implements WebElement{
	private BBField field;
	/**
	 * Scale for a known field's origin and size; bounds obtained from the device are used
	 * unscaled.
	 */
	private double rate = 1.0;
	boolean landscape = false;
	Rectangle screenSize;
	BBDeviceAdaptor deviceAdaptor = null;
	LocatorType locatorType;
	String locatorValue;
	int  index;
	/**
	 * Set together with overrideValue by findInOptions; while true, click sends overrideValue as
	 * newValue.
	 */
	boolean valueOverridden = false;
	String overrideValue = null;

	/**
	 * Computed bounds in screen coordinates; once set, getLocation and getSize reuse them, so the
	 * landscape rotation is applied only when they are first computed.
	 */
	public Rectangle bounds;
	// The field that the last locator command found, read by getAttribute("text").
	BBField located;
	/**
	 * Added to x and y of every computed position, after any scaling; widths and heights are never
	 * offset.
	 */
	int xOffset = 0;
	int yOffset = 0;


	public BBUIElement(BBField field, LocatorType locatorType, String locatorValue, int index, double rate, boolean landscape, Rectangle screenSize, BBDeviceAdaptor deviceAdaptor, int xOffset, int yOffset){
		this.landscape = landscape;
		this.rate = rate;
		this.screenSize = screenSize;
		this.locatorType = locatorType;
		this.locatorValue = locatorValue;
		this.index = index;
		this.field = field;
		this.deviceAdaptor = deviceAdaptor;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	@Override
	public void clear() {
		sendKeys("");

	}

	/**
	 * Copies the current locator type, value and index into a new command; operation and newValue
	 * are left for the caller to fill.
	 */
	public BBLocatorCommand buildLocatorCommand(){
		BBLocatorCommand cmd = new BBLocatorCommand();
		switch(locatorType){

		case clazz:
			cmd.method = "class";
			break;
		case text:
			cmd.method = "text";
			break;
		case partial_text:
			cmd.method = "partial_text";
			break;

		}
		cmd.value = locatorValue;
		cmd.index = index;
		return cmd;
	}

	/**
	 * Serializes the command with Gson and returns the device's raw reply; an IOException is
	 * rethrown unchecked, so callers see a RuntimeException.
	 */
	public String execute(BBLocatorCommand cmd){
		Gson g = new Gson();
		String jsonCmd = g.toJson(cmd);
		System.out.println(jsonCmd);
		try{
			return deviceAdaptor.sendCommand(jsonCmd);
		}catch(IOException e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Asks for the result with index 0 and returns the raw text between the first ScriptResult":"
	 * marker and the last "}]} ending, so a reply ending in "ScriptResult":"42"}]} yields 42.
	 * Returns null when either marker is missing.
	 */
	private String fetchScriptResult() {
		BBLocatorCommand cmd = buildLocatorCommand();
		cmd.index = 0;
		cmd.operation = "script";
		String s = execute(cmd);
		String right = "ScriptResult\":\"";
		int iLeft = s.indexOf(right);
		if(iLeft >= 0){
			iLeft = iLeft + right.length();
			String left = "\"}]}";
			int iRight = s.lastIndexOf(left);
			if(iRight >= 0){
				return s.substring(iLeft, iRight);
			}
		}
		System.out.println(s);
		return null;
	}

	private static final int MAX_SCRIPT_CHUNK = 700;

	// Sends the script to the device in parts of at most MAX_SCRIPT_CHUNK characters, then runs it.
	public String runScript(String script) {
		String resp = "";
		String resetBuffer = "";
		String scriptPart = "";
		resetBuffer = "true";
		// Number of parts, rounded up: a 1500-character script gives 3 parts covering 0–700,
		// 700–1400 and 1400–1500.
		int chunksLength = (int)Math.ceil((script.length()/Double.valueOf(MAX_SCRIPT_CHUNK)));
		if(chunksLength > 1){
			for(int itr=0; itr<chunksLength; itr++){
				int startRange = itr*MAX_SCRIPT_CHUNK;
				int endRange = itr*MAX_SCRIPT_CHUNK+MAX_SCRIPT_CHUNK;
				endRange = itr == chunksLength-1 ? script.length(): endRange;
				scriptPart = script.substring(startRange, endRange);
				// Parts are sent as plain key:value text, not as JSON like execute sends.
				String cmd = "operation:scriptAggregator,resetBuffer:"+resetBuffer+",scriptPart:"+scriptPart;
				// Only the first part is sent with resetBuffer true; every later part sends false.
				resetBuffer = "false";
				System.out.println("sending -->"+cmd);
				try {
					resp = deviceAdaptor.sendCommand(cmd);
					System.out.println("itr - scriptAggregator resp"+resp);
					System.out.println("scriptAggregator resp"+resp);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}

			}
		}else{
			// Scripts of at most 700 characters, an empty one included (0 parts), go in a single
			// command.
			String cmd = "operation:scriptAggregator,resetBuffer:"+resetBuffer+",scriptPart:"+script;
			try {
				resp = deviceAdaptor.sendCommand(cmd);
				System.out.println("itr - scriptAggregator resp"+resp);
				System.out.println("scriptAggregator resp"+resp);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// The upload replies are not checked; the result comes from a separate script command.
		return fetchScriptResult();
	}

	@Override
	public void click() {
		BBLocatorCommand cmd = buildLocatorCommand();

		cmd.operation = "click";
		// After findInOptions has rewritten the locator to a field class, the matched option text
		// is sent along as newValue.
		if(valueOverridden){
			cmd.newValue = overrideValue;
		}
		String jsonResp = execute(cmd);
		parseResponse(jsonResp);
	}

	/**
	 * Replaces this element's locator with a text locator for target before clicking; the change
	 * stays for later calls.
	 */
	public void select(String target) {
		this.locatorType = LocatorType.text;
		this.locatorValue = target;
		this.click();
	}


	@Override
	public WebElement findElement(By by) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By by) {
		return null;
	}

	@Override
	public String getAttribute(String name) {
		// Any other name returns null.
		if(name.equals("location")){
			return getLocation().toString();
		}else if(name.equals("size")){
			return getSize().toString();
		}else if(name.equals("text")){
			// The element is located again, so the text is the field's current one.
			locateElement();
			return located.text != null ? located.text : located.label;
		}
		return null;
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public Point getLocation() {
		// Cached bounds are returned as they are, with no further offset or rotation.
		if(bounds != null){
			return new Point(bounds.x, bounds.y);
		}

		if(field != null){
			// For origin (10,20), size 30×40, rate 2 and offsets (5,0) this gives x 25, y 40,
			// width 60, height 80.
			bounds = new Rectangle((int)(field.origin.x*rate+xOffset), (int)(field.origin.y*rate+yOffset), (int)(field.size.width*rate), (int)(field.size.height*rate));
			if(landscape){
				rotateLandscape();
			}
		}else{
			try{
				bounds = locateElement();
			}catch(Exception e){
				// Only text locators fall back to the option search; for other locators, or when
				// no option matches, the locate error is rethrown.
				if(locatorType != LocatorType.text || !findInOptions()){
					throw new RuntimeException(e);
				}
			}
			// Rotated like the bounds of a known field, as getSize does.
			if(landscape){
				rotateLandscape();
			}

		}
		return new Point(bounds.x, bounds.y);
	}

	/**
	 * Takes a response from readResponse, which must carry code "00", gathers its fields into one
	 * list through BlackBerryDevice.collectFields and counts fields whose options equal
	 * locatorValue; the one at position index becomes this element's field. Returns false when
	 * nothing matches or no usable response exists.
	 */
	private boolean findInOptions(){
		BBResponse resp = deviceAdaptor.readResponse();

		if(resp != null){
			if("00".equals(resp.ResponseCode)){
				ArrayList<BBField> stillList = new ArrayList<BBField>();
				for(BBField field : resp.Fields){
					field.poplateScroll(0, 0);
					BlackBerryDevice.collectFields(field, stillList);
				}
				int loopCount = 0;
				// Each field counts once however many of its options match, because the inner loop
				// stops at the first match.
				for(BBField f : stillList){
					if(f.options != null){
						for(String option : f.options){
							if(locatorValue != null && locatorValue.equals(option)){
								if(loopCount == index){
									System.out.println("found in options");
									this.field = f;
									if(f.options != null){
										// These bounds carry the offsets but are not scaled by
										// rate.
										bounds = new Rectangle(f.origin.x+xOffset,f.origin.y+yOffset, f.size.width, f.size.height);
									}else{
										bounds = new Rectangle();
									}
									// Later commands then address the field by its class with
									// index 0, keeping the option text for click's newValue.
									locatorType = LocatorType.clazz;
									overrideValue = locatorValue;
									locatorValue = f.clazz;;
									valueOverridden = true;
									index = 0;
									return true;
								}
								loopCount++;
								break;
							}
						}
					}
				}
			}
		}
		return false;
	}

	public BBField getField() {
		return field;
	}


	/**
	 * Expects {"response":{"value":...}}, where value is an object or an array whose first element
	 * is used. Returns that element for code "00"; any other code throws with ResponseDesc, and a
	 * reply without ResponseCode throws with its message.
	 */
	public JsonElement parseResponse(String response){

		System.out.println("To Verify: "+response);
		JsonReader jr = new JsonReader(new StringReader(response));
		JsonParser parser = new JsonParser();
		JsonElement elem = parser.parse(jr);
		JsonObject body = elem.getAsJsonObject();
		JsonObject obj = body.get("response").getAsJsonObject();

		JsonElement elementAt0 = obj.get("value");
		if(elementAt0.isJsonArray()){
			elementAt0 = elementAt0.getAsJsonArray().get(0);
		}
		JsonObject jo = elementAt0.getAsJsonObject();
		if(jo.get("ResponseCode") != null){
			if("00".equals(jo.get("ResponseCode").getAsString())){

				// A missing ResponseDesc on success is ignored.
				try{
					System.out.println(jo.get("ResponseDesc").getAsString());
				}catch(Exception e){}
				return elementAt0;
			}else{
				throw new RuntimeException(jo.get("ResponseDesc").getAsString());
			}
		}else{
			String message = jo.get("message").getAsString();
			throw new RuntimeException(message);
		}
	}

	// Converts the bounds to landscape orientation using the screen height.
	private void rotateLandscape(){
		if(bounds == null){
			return;
		}
		int x = bounds.x;
		int y = bounds.y;
		int width = bounds.width;
		int height = bounds.height;
		// The rectangle is turned in place: with screen height 480, bounds (10,20,30,40) become
		// (20,440,40,30), since y = 480 − 10 − 30.
		bounds.x = y;
		bounds.y = screenSize.height - x - width;
		bounds.width = height;
		bounds.height = width;
	}

	@Override
	public Dimension getSize() {
		if(bounds == null){
			if(field != null){
				bounds = new Rectangle((int)(field.origin.x*rate+xOffset), (int)(field.origin.y*rate+yOffset), (int)(field.size.width*rate), (int)(field.size.height*rate));
			}else{
				try{
					bounds = locateElement();
				}catch(Exception e){
					// The stack trace is printed even when the option search then succeeds.
					e.printStackTrace();
					if(locatorType != LocatorType.text || !findInOptions()){
						throw new RuntimeException(e);
					}
				}
			}
			// Rotation covers both the field branch and the device branch.
			if(landscape){
				rotateLandscape();
			}
		}
		return new Dimension(bounds.width, bounds.height);
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		// getLocation runs first and fills bounds, so getSize reuses them.
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	@Override
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		return null;
	}

	/**
	 * Sends a locator command, takes Fields[index] from the reply and records it in located. An
	 * index beyond the returned fields throws, which getLocation and getSize catch to try the
	 * option search.
	 */
	private Rectangle locateElement(){
		BBLocatorCommand cmd = buildLocatorCommand();

		cmd.operation = "locator";
		String jsonResp = execute(cmd);

		System.out.println(jsonResp);
		JsonElement elementAt0 = parseResponse(jsonResp);
		JsonArray fields = elementAt0.getAsJsonObject().get("Fields").getAsJsonArray();
		elementAt0 = fields.get(index);


		if(elementAt0.isJsonArray()){
			elementAt0 = elementAt0.getAsJsonArray().get(0);
		}
		BBField bbFieldObj = new Gson().fromJson(elementAt0, BBField.class);
		located = bbFieldObj;
		// A field without an origin gives an empty rectangle at 0,0.
		if(bbFieldObj.origin == null){
			System.out.println("found element with no location, can be menu item");
			return new Rectangle();
		}
		return new Rectangle(bbFieldObj.origin.x+xOffset, bbFieldObj.origin.y+yOffset, bbFieldObj.size.width, bbFieldObj.size.height);

	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		// A known field's stored text is returned without asking the device, falling back to its
		// label; both may be null.
		if(field != null){
			if(field.text != null){
				return field.text;
			}else{
				return field.label;
			}
		}else{
			// Without a field the text is read from the device.
			return getAttribute("text");
		}
	}

	@Override
	public boolean isDisplayed() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		// Each argument is sent and checked as its own setvalue command; no arguments means
		// nothing is sent, and clear sends a single empty string.
		for(CharSequence s : keysToSend){
			String toSend = s.toString();
			BBLocatorCommand cmd = buildLocatorCommand();
			cmd.operation = "setvalue";
			cmd.newValue = toSend;
			String resp = execute(cmd);
			parseResponse(resp);
		}
	}

	@Override
	public void submit() {

	}

	/**
	 * clazz is sent as method "class"; text and partial_text keep their names.
	 */
	public enum LocatorType{
		clazz, text, partial_text
	}

	/**
	 * Sends the value as newValue of a click command; the property name is not part of the
	 * command.
	 */
	public void setProperty(String name, String value) {
		BBLocatorCommand cmd = buildLocatorCommand();
		cmd.operation = "click";
		cmd.newValue = value;
		String resp = execute(cmd);
		parseResponse(resp);
	}

	public LocatorType getLocatorType() {
		return locatorType;
	}

	public String getLocatorValue() {
		return locatorValue;
	}

	public int getIndex() {
		return index;
	}
}
