/*
 * A piece of text paired with its on-screen rectangle.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

public class ElementData{
	public String text;
	public Rectangle rec;		
}
