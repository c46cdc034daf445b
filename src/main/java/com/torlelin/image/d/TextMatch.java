/*
 * Carries one match from OcrEngine.findText, with colours, label and index copied from its first
 * box, and places it as a SearchRegion at an (x, y) offset.
 */
package com.torlelin.image.d;

import com.torlelin.image.SearchRegion;
import com.torlelin.image.Snapshot;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * The result of a text match.
 * <p>
 */
public final class TextMatch {
	public Rectangle bounds              = null;
	public int		 color;
	public int		 secondaryColor;
	public String 	 colorName 	         = null;
	public String 	 secondaryColorName  = null;
	public String    label               = null;
	public int       index;

	/**
	 * The top-left moves in by 1 px and the centre uses integer halves. Bounds (10,4,16,14) at
	 * (100,200) give top-left (111,205) and centre (118,211).
	 */
	public final SearchRegion toElement(Snapshot snapshot, int x, int y) {
		return SearchRegion.builder()
				.setSnapshot(snapshot)
                .setTopLeft(new Point(x + bounds.x + 1, y + bounds.y + 1))
                .setCenter(new Point(x + bounds.x + bounds.width / 2, y + bounds.y + bounds.height / 2))
                .enableCenter()
                .setHeight(bounds.height)
                .setWidth(bounds.width)
                .setColor(color)
                .setSecondaryColor(secondaryColor)
                .setColorName(colorName)
                .setSecondaryColorName(secondaryColorName)
                .setLabel(label)
                .setIndex(index).build();
	}



}
