/*
 * Represents one BlackBerry UI element as a Selenium WebElement. The element is found on the
 * device by text, partial text or class, together with an index among the matches. Each action
 * builds a BBLocatorCommand from the locator fields, sets its operation, sends it as JSON through
 * the session connection and checks the reply with verifyResponse. The element's rectangle is
 * worked out once and cached in bounds, from a field given at construction or from a locator
 * reply. For text locators, option lists in a full UI dump are the fallback. A match found in an
 * option list rewrites the locator to that field's class and makes click carry the option text as
 * newValue.
 */
package com.torlelin.image.agent.bb.uinative;

import com.torlelin.image.agent.mirror.BlackBerryDevice;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class BBUIElement implements WebElement {
	/**
	 * The constants are sent by name, except clazz, which buildLocatorCommand writes as "class".
	 */
	public static enum LocatorType{
		text, 
		partial_text, 
		clazz
	}
	
	public LocatorType locatorType;
	public String locatorValue;
	/**
	 * Zero-based position among the matches: fetchBounds picks this entry of the reply's Fields,
	 * and findInOptions counts matching fields up to it.
	 */
	public int index;
	/**
	 * When set, getLocation, getSize and getText read this field and send no locator command.
	 */
	public BBField field;
	/**
	 * Cached rectangle; null means not yet computed, and once set it is never recomputed, so later
	 * moves of the element on the device are not seen.
	 */
	public Rectangle bounds;
	// The field that the last locator command found, read by getAttribute("text").
	private BBField located;
	private Rectangle screenBounds;
	/**
	 * Applied only to bounds built from the given field; fetched bounds and option bounds keep
	 * device units.
	 */
	private double scale = 1.0; 
	/**
	 * When true, cached bounds are turned by rotateBounds, which needs screenBounds.height.
	 */
	private boolean rotated = false;
	private BlackBerryDevice session = null;
	/**
	 * Added to the origin in every bounds source, after scaling: origin x 100, scale 0.5 and
	 * xOffset 10 give x 60.
	 */
	private int xOffset =0;
	private int yOffset =0;

	@Override
	public void clear() {
		// Clearing is a setvalue command with an empty string, so it fails the same way sendKeys
		// does.
		sendKeys("");
	}

	public BBUIElement(BBField field, LocatorType locatorType, String locatorValue, int i, double scale,
			boolean rotated, Rectangle screenBounds, BlackBerryDevice session, int xOffset, int yOffset) {
		super();
		this.rotated = rotated;
		this.scale = scale;
		this.screenBounds = screenBounds; 
		this.locatorType = locatorType;
		this.locatorValue = locatorValue;
		this.index = i;
		this.field = field;		
		this.session = session;
		this.xOffset = xOffset; 
		this.yOffset = yOffset;
		
	}


	
	/**
	 * The command carries the current locator fields, so it targets the option's class after
	 * findInOptions has rewritten them.
	 */
	public final BBLocatorCommand buildLocatorCommand() {
		BBLocatorCommand cmd = new BBLocatorCommand();
		
		switch (locatorType) {
			case text:
				cmd.method = "text";
				break;
			case partial_text:
				cmd.method = "partial_text";
				break;
			case clazz:
				cmd.method = "class";
				break;
		}
				
		cmd.value = locatorValue;
		cmd.index = index;
		return cmd;
	}
	
	/**
	 * The JSON is printed before sending; an IOException becomes a RuntimeException, and the reply
	 * is returned without checking its code.
	 */
	public String sendLocatorCommand(BBLocatorCommand cmd) {
		Gson gson = new Gson();
		String val = gson.toJson(cmd);
		System.out.println(val);
		String result;
		try {
			
			result = session.getConnection().sendRequest(val);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
	
	//send script in a series of commands reconstructed by bridge
	public final String runScript(String script) {
		String res = null;
		// Scripts longer than 700 characters go out in pieces: 1500 characters give ceil(1500 /
		// 700) = 3 parts, [0, 700), [700, 1400) and [1400, 1500).
		final int maxSnippetSize = 700; 
		boolean resetBuffer = true;
		int scriptLength = script.length(); 
		double scriptParts = (double) scriptLength/(double)maxSnippetSize;
		int numParts = (int)Math.ceil(scriptParts);
		String agResult = null;
		
		// A script of 700 characters or fewer, including an empty one (0 parts), takes the else
		// branch and is sent whole.
		if (numParts>1) {
			for(int i=0; i < numParts; i++) {
				String part = null;
				//create and send multiple aggregated script parts
				int fromIndex = i*maxSnippetSize;
				int toIndex = fromIndex+maxSnippetSize;
				//check we're not out of range
				if (i==numParts-1)
					toIndex = scriptLength;
				// Only the last part is cut at scriptLength, because it may be shorter than 700.
				part = script.substring(fromIndex, toIndex);
				res = "operation:scriptAggregator,resetBuffer:"+resetBuffer+",scriptPart:"+part;
				
				// Only the first request resets the buffer; each later part is appended to what
				// was sent before.
				resetBuffer = false; //so multiple snippets are aggregated in buffer
				System.out.println("sending -->"+res);
				try {
					agResult = session.getConnection().sendRequest(res);
					System.out.println("itr - scriptAggregator resp"+agResult);
					System.out.println("scriptAggregator resp"+agResult);

				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			
			
		} else { //one part - just send script
			res = "operation:scriptAggregator,resetBuffer:"+resetBuffer+",scriptPart:"+script;
			try {
				agResult = session.getConnection().sendRequest(res);
				System.out.println("itr - scriptAggregator resp"+agResult);
				System.out.println("scriptAggregator resp"+agResult);

			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		}
		//all parts sent - now ask for final script result
		BBLocatorCommand command = buildLocatorCommand();
		// The result is asked for with this element's locator, forced to index 0 and the script
		// operation.
		command.index = 0;
		command.operation = "script";
		res = sendLocatorCommand(command);
		
		// The result is the raw text between `ScriptResult":"` (15 characters, hence adaptDigit)
		// and the last `"}]}`: a reply ending `"ScriptResult":"42"}]}` gives "42". If either
		// marker is missing, the reply is printed and null is returned.
		int i = res.indexOf("ScriptResult\":\"");
		int adaptDigit =  15;
		if (i>=0) {
			i = i+adaptDigit;
			int j = res.lastIndexOf("\"}]}");
			if (j >=0) 
				return res.substring(i, j);
		}
		System.out.println(res);
		return null;
		
	}


	
	@Override
	public void click() {
		BBLocatorCommand cmd = buildLocatorCommand();
		cmd.operation = "click";
		// useNewValue is set only by findInOptions, so only an element matched in an option list
		// sends the option text with its click.
		if (useNewValue) {
			cmd.newValue = newValue;
		}
		String result = sendLocatorCommand(cmd);
		verifyResponse(result);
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
		// location and size use the toString of Selenium's Point and Dimension; any name other
		// than the three handled gives null.
		if (name.equals("location")) {
			return this.getLocation().toString();
		}
		if (name.equals("size")) {
			return this.getSize().toString();
		}
		if (name.equals("text")) {
			// The element is located again, so the text is the field's current one.
			this.fetchBounds();
			// located is set by the fetchBounds call just made; if that call throws, the exception
			// reaches the caller.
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
		// Computed on the first call of either getLocation or getSize; both then read the same
		// cached rectangle.
		if (this.bounds == null) {
			if(field!=null){
				// Field coordinates are scaled and shifted by the offsets, then rotated like
				// fetched bounds.
				this.bounds=new Rectangle((int) (field.origin.x*scale+xOffset), (int) (field.origin.y*scale+yOffset), (int) (field.size.width*scale), (int) (field.size.height*scale));
				if (rotated) {
					rotateBounds();
				}
			}
			else {
				try {
					this.bounds = fetchBounds();
				} catch (Exception e) {
					// A failed lookup by text is retried among option lists. When that succeeds,
					// findInOptions has already set bounds, so the empty branch lets execution go
					// on to the rotation.
					if (locatorType == LocatorType.text && findInOptions()) {
						
					} else {
						throw new RuntimeException(e);
					}
				}
				if (rotated) {
					rotateBounds();
				}
			}
		}
		return new Point(this.bounds.x, this.bounds.y);				
	}
	
	/**
	 * Takes the index-th field (zero-based) whose options contain locatorValue exactly, and
	 * reports whether one was found.
	 */
	private boolean findInOptions() {
		BBResponse response = session.fetchUiDump();
		int count = 0;
		// Only a dump whose ResponseCode is "00" is searched; otherwise the method returns false.
		if (response != null && "00".equals(response.ResponseCode)) {
			//dump optoins 
			ArrayList<BBField> al = new ArrayList<BBField>();
			// Each top-level field is scrolled out and flattened, with its nested fields, into one
			// list before matching.
			for (int i = 0; i < response.Fields.length; i++) {
				BBField f = response.Fields[i];
				f.poplateScroll(0,0);//scroll and to reveal all values
				BlackBerryDevice.collectFields(f, al);		
			}
			for (BBField f:al) {				
				if (f.options != null) {
					for (String opt : f.options) {
						if (locatorValue != null && locatorValue.equals(opt)) {
							// The inner break counts a field once even if several of its options
							// match. With index 1 and matches in fields A and C, C is chosen.
							if (count == index) {								
								System.out.println("found in options");
								field = f;
								if (f.options != null) {
									// These bounds get the offsets but no scale, like fetched
									// bounds.
									bounds = new Rectangle(f.origin.x+xOffset, f.origin.y+yOffset, f.size.width, f.size.height);									
								} else {
									bounds = new Rectangle();
								}
								// Later commands target the field's class at index 0, and click
								// sends the option text as newValue.
								locatorType =  LocatorType.clazz;
								newValue = locatorValue;
								locatorValue = field.clazz;
								useNewValue = true;
								index=0;
								return true;
							} 
							
							count++;
							break;
						}
					}
				}
			}			
		}
		return false;
				
		 
	}
	
	/**
	 * In case resulut is with error throw Runtime exception with the error type
	 * In case ResponseCode is missing throw - Runtime exception with the response message
	 */
	public static JsonElement verifyResponse(String result) {
		System.out.println("To Verify: " + result);
		JsonReader reader = new JsonReader(new StringReader(result));
		JsonParser parser = new JsonParser();
		// The reply must have the shape {"response":{"value":...}}; when value is an array, only
		// its first element is checked.
		JsonElement elem = parser.parse(reader).getAsJsonObject().get("response").getAsJsonObject().get("value");
		if (elem.isJsonArray()) {
			elem = elem.getAsJsonArray().get(0);
		}
		if (elem.getAsJsonObject().get("ResponseCode") != null) {			
			if (!"00".equals(elem.getAsJsonObject().get("ResponseCode").getAsString())) {
				throw new RuntimeException(elem.getAsJsonObject().get("ResponseDesc").getAsString());
			}
			// A success reply without a readable ResponseDesc is still accepted; only the print is
			// skipped.
			try {
				System.out.println(elem.getAsJsonObject().get("ResponseDesc").getAsString());
			} catch (Exception e) {				
			}
		} else {
			// A value with no ResponseCode fails with its message field.
			throw new RuntimeException(elem.getAsJsonObject().get("message").getAsString());
		}
		// The checked element is returned so that fetchBounds can read its Fields.
		return elem;
	}

	@Override
	public Dimension getSize() {
		// Works as getLocation does: the given field scaled and offset, else a locator fetch, then
		// option lists for text locators.
		if (this.bounds == null) {
			if(field!=null){
				this.bounds = new Rectangle((int) (field.origin.x * scale + xOffset), 
											(int) (field.origin.y * scale + yOffset), 
											(int) (field.size.width * scale), 
											(int) (field.size.height*scale));
			}
			else {
				try {
					this.bounds = fetchBounds();
				} catch (Exception e) {
					e.printStackTrace();
					if (locatorType != LocatorType.text || !findInOptions()) {
						throw new RuntimeException(e);
					}
				}
			}
			// getSize and getLocation both rotate bounds from either source, so the cached
			// result does not depend on which runs first.
			if (rotated) {
				rotateBounds();
			}			
		}
		return new Dimension(this.bounds.width, this.bounds.height);
	}
	
	/**
	 * Turns the cached rectangle in place and does nothing when none is cached.
	 */
	private void rotateBounds() {
		if (bounds == null) {
			return;
		}
		int x = this.bounds.x;
		int y = this.bounds.y;
		int width = this.bounds.width;
		int height = this.bounds.height;
		this.bounds.x = y;
		// With screen height 480, (x 10, y 20, w 100, h 30) becomes (x 20, y 370, w 30, h 100),
		// since 480 - 10 - 100 = 370.
		this.bounds.y = this.screenBounds.height - x - width;
		this.bounds.width = height;
		this.bounds.height = width;		
	}


	/**
	 * Sends a locator command, checks the reply and returns the offset rectangle of the index-th
	 * field found.
	 */
	private Rectangle fetchBounds() {
		BBLocatorCommand cmd = buildLocatorCommand();
		cmd.operation = "locator";						
		String result = sendLocatorCommand(cmd);
		System.out.println(result);
		//deal with possible errors		
		JsonElement elem = verifyResponse(result);
		// An index past the returned fields throws here.
		elem = elem.getAsJsonObject().get("Fields").getAsJsonArray().get(index);
		
				
 		if (elem.isJsonArray()) {
			elem = elem.getAsJsonArray().get(0);
		}		
		Gson gson = new Gson();
		BBField field = gson.fromJson(elem, BBField.class);
		// Kept for getAttribute("text"), even when the field has no origin.
		located = field;
		
		// A field without an origin gives an empty rectangle at 0,0.
		if (field.origin == null ) {
			System.out.println("found element with no location, can be menu item");
			return new Rectangle();
		}
		
		int width = field.size.width;
		int height = field.size.height;				
		return new Rectangle(field.origin.x+xOffset, field.origin.y+yOffset, width, height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		// A given field answers from its own text, or its label when text is null; otherwise the
		// element is located on the device again.
		if(field!=null){
			if(field.text!=null)
				return field.text;
			else
				return field.label; 
			 
		}
		else {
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
	
	/**
	 * Set together by findInOptions and read only by click.
	 */
	private boolean useNewValue = false;
	private String newValue = null;

	@Override
	public void sendKeys(CharSequence... text) {
		// Each argument is its own setvalue command, checked before the next one; a failed reply
		// throws and the rest are not sent. No arguments send nothing.
		for (CharSequence ch: text) {
			String s = ch.toString();
			BBLocatorCommand cmd = buildLocatorCommand();
			cmd.operation = "setvalue";
			cmd.newValue = s;
			String result = sendLocatorCommand(cmd);
			verifyResponse(result);
		}
	}
	
	@Override
	public void submit() {			
	}


}
