/*
 * Matches a two-tone template. Every pixel in the prepared point map must share one screen color,
 * and every other template pixel must differ from it. The prepared data is read as the point map
 * that the inherited prepare builds. A few probe points taken from it are cached on the template,
 * so most offsets are rejected after a handful of reads. A single shared instance is created
 * lazily.
 */
package com.torlelin.image.match;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.ImageTemplate;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Map;

public class ContrastMatcher extends AbstractMatcher
{
	private static ContrastMatcher	instance	= null;

	public static ContrastMatcher getInstance()
	{
		if (instance == null)
		{
			instance = new ContrastMatcher();
		}

		return instance;
	}

	private ContrastMatcher()
	{
	}

	@Override
	public MatchResult match(BufferedImage image, ImageTemplate imageTemplate, Point offset)
	{
		// An empty map gives no pixel to take a reference color from, so the template never
		// matches.
		Map<String, Point> points = (Map<String, Point>) imageTemplate.getPreparedData();

		if (points.size() == 0)
		{
			return MatchResult.NOT_FOUND;
		}

		if (!ImageUtils.fitsWithin(imageTemplate.getImage(), offset, image))
		{
			return MatchResult.NOT_FOUND;
		}

		// rgb1 is the screen color under the first mapped point and is the reference for every
		// later test. The probes then require the first two unmapped positions to differ from it
		// and the second mapped point to equal it; null probes are skipped.
		ContrastPoints pointRefs = buildContrastPoints(imageTemplate);
		int rgb1 = image.getRGB(pointRefs.firstPoint.x + offset.x, pointRefs.firstPoint.y + offset.y);
		if ((pointRefs.firstGap != null) && ImageUtils.sameRgb(image.getRGB(pointRefs.firstGap.x + offset.x, pointRefs.firstGap.y + offset.y), rgb1))
		{
			return MatchResult.NOT_FOUND;
		}

		if ((pointRefs.secondPoint != null) && !ImageUtils.sameRgb(image.getRGB(pointRefs.secondPoint.x + offset.x, pointRefs.secondPoint.y + offset.y), rgb1))
		{
			return MatchResult.NOT_FOUND;
		}

		if ((pointRefs.secondGap != null) && ImageUtils.sameRgb(image.getRGB(pointRefs.secondGap.x + offset.x, pointRefs.secondGap.y + offset.y), rgb1))
		{
			return MatchResult.NOT_FOUND;
		}

		int min_x = Integer.MAX_VALUE;
		int max_x = 0;
		int min_y = Integer.MAX_VALUE;
		int max_y = 0;

		// Every mapped template pixel must match rgb1 under ImageUtils.sameRgb.
		for (Point point : points.values())
		{
			if (point.x < min_x)
			{
				min_x = point.x;
			}

			if (point.x > max_x)
			{
				max_x = point.x;
			}

			if (point.y < min_y)
			{
				min_y = point.y;
			}

			if (point.y > max_y)
			{
				max_y = point.y;
			}

			if (!ImageUtils.sameRgb(image.getRGB(point.x + offset.x, point.y + offset.y), rgb1))
			{
				return MatchResult.NOT_FOUND;
			}
		}

		// Then every unmapped template pixel must not match rgb1. Lookups use the same
		// Point.toString key form as the map. evaluatedCount grows once per pixel reached in this
		// pass.
		for (int y = 0; y < imageTemplate.getHeight(); y++)
		{
			for (int x = 0; x < imageTemplate.getWidth(); x++)
			{
				int rgb = image.getRGB(offset.x + x, offset.y + y);

				if (!points.containsKey(new Point(x, y).toString()))
				{
					if (ImageUtils.sameRgb(rgb, rgb1))
					{
						return MatchResult.NOT_FOUND;
					}
				}

				evaluatedCount++;
			}
		}

		MatchResult result = new MatchResult();
		result.found = true;
		result.obj = imageTemplate;
		result.location = offset;
		return result;
	}

	/**
	 * Takes the first two map entries in iteration order. For the inherited prepare, which fills a
	 * LinkedHashMap, that is row-major order. It then scans the template row by row for the first
	 * two unmapped positions and stops when it finds the second. A gap stays null when fewer
	 * exist. The object is cached before the gap scan and filled in place.
	 */
	private ContrastPoints buildContrastPoints(ImageTemplate template)
	{
		if ((template.getCachedData() == null) || (!(template.getCachedData() instanceof ContrastPoints)))
		{
			// create it:
			Map<String, Point> points = (Map<String, Point>) template.getPreparedData();
			Iterator<Point> pointIterator = points.values().iterator();
			ContrastPoints contrastPoints = new ContrastPoints();

			if (pointIterator.hasNext())
			{
				Point firstPoint = pointIterator.next();
				contrastPoints.firstPoint = firstPoint;

				if (pointIterator.hasNext())
				{
					Point secondPoint = pointIterator.next();
					contrastPoints.secondPoint = secondPoint;
				}
			}

			template.setCachedData(contrastPoints);
			Point candidate;
			boolean foundFirst = false;

			for (int y = 0; y < template.getHeight(); y++)
			{
				for (int x = 0; x < template.getWidth(); x++)
				{
					candidate = new Point(x, y);

					if (!points.containsKey(new Point(x, y).toString()))
					{
						if (foundFirst)
						{
							contrastPoints.secondGap = candidate;
							return contrastPoints;
						}
						else
						{
							contrastPoints.firstGap = candidate;
							foundFirst = true;
						}
					}
				}
			}
			return contrastPoints;
		}
		else
		{
			return (ContrastPoints) template.getCachedData();
		}
	}

	@Override
	public String getName()
	{
		return "Contrast";
	}
}
