/*
 * Accepts an offset only when every template pixel agrees with the screen. Pixels from the
 * prepared point map are checked first with exact int equality, alpha included. Then every pixel
 * is compared with ImageUtils.sameRgb. A single instance is created lazily.
 */
package com.torlelin.image.match;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.ImageTemplate;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Map;

public class StrictMatcher extends AbstractMatcher
{
	private static StrictMatcher	instance	= null;

	public static StrictMatcher getInstance()
	{
		if (instance == null)
		{
			instance = new StrictMatcher();
		}

		return instance;
	}

	private StrictMatcher()
	{
	}

	@Override
	public MatchResult match(BufferedImage image, ImageTemplate imageTemplate, Point offset)
	{
		Iterator<Point> keyIterator = ((Map<String, Point>) imageTemplate.getPreparedData()).values().iterator();

		if (!ImageUtils.fitsWithin(imageTemplate.getImage(), offset, image))
		{
			return MatchResult.NOT_FOUND;
		}

		while (keyIterator.hasNext())
		{
			Point point = keyIterator.next();

			// Compares the full ARGB ints, so a pixel with the right RGB but a different alpha
			// fails here.
			if (imageTemplate.getImage().getRGB(point.x, point.y) != image.getRGB(offset.x + point.x, offset.y + point.y))
			{
				return MatchResult.NOT_FOUND;
			}
		}

		for (int y = 0; y < imageTemplate.getHeight(); y++)
		{
			for (int x = 0; x < imageTemplate.getWidth(); x++)
			{
				int rgb = image.getRGB(offset.x + x, offset.y + y);

				if (!ImageUtils.sameRgb(imageTemplate.getImage().getRGB(x, y), rgb))
				{
					return MatchResult.NOT_FOUND;
				}

				// Counts only pixels that have passed, in the counter shared by all matchers.
				evaluatedCount++;
			}
		}

		MatchResult result = new MatchResult();
		result.found = true;
		result.obj = imageTemplate;
		result.location = offset;
		return result;
	}

	@Override
	public String getName()
	{
		return "Strict";
	}
}
