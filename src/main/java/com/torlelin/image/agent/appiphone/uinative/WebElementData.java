/*
 * Plain mutable holder pairing a WebElement with its rectangle, its text and a boolean flag.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

import org.openqa.selenium.WebElement;

public final class WebElementData {
	public Rectangle rec = null;
	public WebElement webElement = null;
	public String text;
	public boolean flagged = false;
}
