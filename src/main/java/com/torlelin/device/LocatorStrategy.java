/*
 * Names element locator strategies by their string forms; equalsIgnoreCase compares incoming text
 * with that string ignoring case, and throws on null.
 */
package com.torlelin.device;

public enum LocatorStrategy{
	CSS_SELECTOR("cssSelector"), ID("id"), CSS("css"), XPATH("xpath"), NAME("name"), DUMP("dump"), COORDINATE("coordinate"), ACTIVE("active"), 
	CSS_AND_LOCATION("cssAndLocation"), CSS_AND_LOCATION_FORCED("cssAndLocationForced"), PARTIAL_TEXT("partial_text"), TEXT("text"),
	CSS_SELECTOR_ALL("cssSelectorAll");
	private final String name;
	
	private LocatorStrategy(String name){
		this.name = name;
	}
	
	public boolean equalsIgnoreCase(String value){
		return name.toLowerCase().equalsIgnoreCase(value.toLowerCase());
	}
}
