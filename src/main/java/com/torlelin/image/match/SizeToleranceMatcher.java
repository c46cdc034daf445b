/*
 * Reports its own name but hands both prepare and match to the shared SimpleMatcher instance, so
 * its results are whatever that matcher gives. A single instance is created lazily by getInstance.
 */
package com.torlelin.image.match;

import com.torlelin.image.ImageTemplate;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;

public class SizeToleranceMatcher extends AbstractMatcher
{
	private static SizeToleranceMatcher	instance	= null;

	public static SizeToleranceMatcher getInstance()
	{
		if (instance == null)
		{
			instance = new SizeToleranceMatcher();
		}

		return instance;
	}

	private SizeToleranceMatcher()
	{
	}

	@Override
	public MatchResult match(BufferedImage image, ImageTemplate template, Point offset)
	{
		return SimpleMatcher.getInstance().match(image, template, offset);
	}

	@Override
	public String getName()
	{
		return "Size Tolerance";
	}

	@Override
	public Object prepare(ImageTemplate imageTemplate)
	{
		return SimpleMatcher.getInstance().prepare(imageTemplate);
	}
}
