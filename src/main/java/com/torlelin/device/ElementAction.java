/*
 * Names element actions by their string forms; equalsIgnoreCase compares incoming text with the
 * constant's string, not its enum name.
 */
package com.torlelin.device;

public enum ElementAction {
	CLICK_EVENT("clickEvent"), SELECT("select"), CLICK("click"), SEND_TEXT("sendText"), APPEND_TEXT("appendText"),
	SET_VALUE("setValue"), SET_PROPERTY("setProperty"), GET_PROPERTY("getProperty"), MARK("mark"), DRAG("drag"),
	GET_POSITION("getPosition"), GET_POSITIONS("getPositions"), COUNT_ELEMENTS("countElements"), COUNT_ELEMENTS_IN("countElementsIn"), 
	DUMP("dump"), DUMP_HTML("dumpHtml"), GET_ELEMENTS_LIST("getElementsList"), ELEMENTS_FROM_POS("elemenetFromPosition"),
	Get_DOC_PARAMS("getdocumentParameters");
	
	private final String name;
	
	private ElementAction(String name){
		this.name = name;
	}
	
	/**
	 * Matching ignores case, so "CLICKEVENT" matches CLICK_EVENT; a null value throws
	 * NullPointerException from toLowerCase.
	 */
	public boolean equalsIgnoreCase(String value){
		return name.toLowerCase().equalsIgnoreCase(value.toLowerCase());
	}
}
