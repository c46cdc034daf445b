/*
 * Parses one semicolon-separated line of OCR output into a character and its box, with optional
 * colours, label and index.
 */
package com.torlelin.image.d;

import java.awt.Rectangle;

public final class CharBox {
	public Character character      = null;
	public Rectangle bounds         = null;
	/**
	 * Integer.MIN_VALUE means no colour was reported, and OcrEngine skips its colour filters on
	 * that value.
	 */
	public int       color          = Integer.MIN_VALUE;
	public int       secondaryColor = Integer.MIN_VALUE;
	public String    label          = null;
	public int       index          = -1;
	
	/**
	 * Fields: code or NL/SPACE; x,y,w,h; an ignored third field; colour; secondary colour; label;
	 * index. Coordinates are divided by zoom with integer division, then x and y are shifted by
	 * -dx and -dy, so "65;20,40,10,16" at zoom 2 with dx=dy=5 gives 'A' at (5,15,5,8). Returns
	 * null for null input or fewer than two fields; a bad code or coordinate throws.
	 */
	public static CharBox parse(String boxStr, int zoom, int dx, int dy) {
		if (boxStr == null) {
			return null;
		}
		
		CharBox box = new CharBox();
		
		String[] parts = boxStr.split(";");
		if (parts.length < 2) {
			return null;
		}
		
		if (parts[0].equals("NL")) {
			box.character = new Character('\n');
		} else if (parts[0].equals("SPACE")) {
			box.character = new Character(' ');
		} else {
		    box.character = new Character((char) Integer.parseInt(parts[0]));
		}
		
		
		String[]  coords = parts[1].split(",");
		box.bounds = new Rectangle(Integer.parseInt(coords[0]) / zoom - dx, 
								   Integer.parseInt(coords[1]) / zoom - dy, 
								   Integer.parseInt(coords[2]) / zoom,
 								   Integer.parseInt(coords[3]) / zoom);
		
		if (parts.length > 2) {
			if (parts.length > 3) {
				try { box.color = Integer.parseInt(parts[3]); } catch (Throwable ex ) {}
				
				if (parts.length > 4) {
					try { box.secondaryColor = Integer.parseInt(parts[4]); } catch (Throwable ex ) {}
					
					if (parts.length > 5) {
						try { box.label = parts[5]; } catch (Throwable ex ) {}
						
						if (parts.length > 6) {
							try { box.index = Integer.parseInt(parts[6]); } catch (Throwable ex ) {}
						}
					}
				}
			}
		}
		
		return box;
	}

	@Override
	public final String toString() {
	    StringBuilder buff = new StringBuilder();
	    buff.append(this.character.charValue());
	    
	    return new String(buff.toString());
	}


}
