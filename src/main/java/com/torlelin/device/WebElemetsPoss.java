/*
 * Holds the screen size and element rectangles, built either from double-valued rectangles
 * converted to ints or from JSON parsed with Gson.
 */
package com.torlelin.device;

import com.google.gson.Gson;

public class WebElemetsPoss {
	int screenWidth;
	int screenHeight;
	ClientRectPoss[] allElements;
	
	public WebElemetsPoss(int width, int height, DoubleClientRectPoss[] allElements) {
		screenWidth = width;
		screenHeight = height;
		// The array keeps the input order, one converted rectangle per input element.
		this.allElements = new  ClientRectPoss[allElements.length];
		int i=0;
		for (DoubleClientRectPoss doubleClientRectPoss : allElements) {
			this.allElements[i++] = doubleClientRectPoss.toInt();
			
		}
	}
	
	
	private  WebElemetsPoss parseElementsPos(String json){
		Gson gson = new Gson();
		DoubleLoader loadFromGson = gson.fromJson(json, DoubleLoader.class);
		WebElemetsPoss webElemPoss = new WebElemetsPoss(loadFromGson.screenWidth, loadFromGson.screenHeight, loadFromGson.allElements);
		return webElemPoss;
	}
	
	/**
	 * Parses into a temporary instance and copies its fields, so this object shares that
	 * instance's array.
	 */
	public WebElemetsPoss(String json){
		WebElemetsPoss webElemPos = parseElementsPos(json);
		this.screenWidth = webElemPos.screenWidth;
		this.screenHeight = webElemPos.screenHeight;
		this.allElements = webElemPos.allElements;
	}
}
