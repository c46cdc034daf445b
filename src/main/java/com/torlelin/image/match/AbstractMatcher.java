/*
 * Keeps one evaluation counter in a static field, so every matcher subclass shares it. Also
 * supplies a default prepare step that scans the template image row by row. That step collects
 * each pixel whose RGB equals the template's transparent color, in scan order, keyed by
 * Point.toString.
 */
package com.torlelin.image.match;

import com.torlelin.image.ImageMatcher;
import com.torlelin.image.ImageTemplate;

import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractMatcher implements ImageMatcher
{
	protected static long	evaluatedCount	= 0;

	@Override
	public long getEvaluatedCount()
	{
		return evaluatedCount;
	}

	@Override
	public void resetEvaluatedCount()
	{
		evaluatedCount = 0;
	}

	@Override
	public Object prepare(ImageTemplate imageTemplate)
	{
		Map<String, Point> keys = new LinkedHashMap<String, Point>();
		// Alpha is masked off on both sides, so only the RGB parts are compared.
		int transparentColor = (imageTemplate.getTransparentColor()) & 0x00FFFFFF;

		for (int y = 0; y < imageTemplate.getImage().getHeight(); y++)
		{
			for (int x = 0; x < imageTemplate.getImage().getWidth(); x++)
			{
				if (transparentColor == (imageTemplate.getImage().getRGB(x, y) & 0x00FFFFFF))
				{
					Point point = new Point(x, y);
					keys.put(point.toString(), point);
				}
			}
		}

		return keys;
	}
}
