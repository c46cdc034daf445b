/*
 * Holds an integer x and y position with a text label; the fields are package-visible and not
 * final.
 */
package com.torlelin.device;

class LabeledPoint{
	int positionX, positionY;
	String label;
	
	LabeledPoint(int positionX, int positionY, String label){
		this.positionX = positionX;
		this.positionY = positionY;
		this.label = label;
	}
	
	public int getPositionX() {
		return positionX;
	}
	
	public int getPositionY() {
		return positionY;
	}
	
	public String getLabel() {
		return label;
	}
}
