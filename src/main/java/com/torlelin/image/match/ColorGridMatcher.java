/*
 * Matches a template by grayscale layout rather than exact color. prepare turns each template
 * pixel into a gray cell and sorts the cells from darkest to brightest. It also records centroids
 * weighted by each pixel's packed color, for the whole image and for each half. match first probes
 * the screen at the darkest and brightest sorted positions to check that their order is kept, then
 * compares the region's centroids with the template's within a tolerance set by the template
 * similarity. A single shared instance is created lazily by getInstance.
 */
package com.torlelin.image.match;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.ImageTemplate;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public class ColorGridMatcher extends AbstractMatcher
{
	private static ColorGridMatcher	instance	= null;

	public static ColorGridMatcher getInstance()
	{
		if (instance == null)
		{
			instance = new ColorGridMatcher();
		}

		return instance;
	}

	private ColorGridMatcher()
	{
	}

	/**
	 * Averages the red, green and blue bytes with integer division and ignores alpha. For example,
	 * 0xFF102030 gives (16+32+48)/3 = 32.
	 */
	private static int toGray(int col)
	{
		int r = (col >> 16) & 0xFF;
		int g = (col >> 8) & 0xFF;
		int b = (col) & 0xFF;
		return (r + g + b) / 3;
	}

	@Override
	public MatchResult match(BufferedImage image, ImageTemplate template, Point offset)
	{
		// Stops at once when ImageUtils.fitsWithin rejects the template at this offset.
		if (!ImageUtils.fitsWithin(template.getImage(), offset, image))
		{
			return MatchResult.NOT_FOUND;
		}

		GridTemplate gridTemplate = getGridTemplate(template);

		int elementsToTest = -1;
		int localMax = 255;

		// Only the darkest and brightest sixth of the sorted cells are probed, capped by the count
		// of non-white template pixels. For a 12x10 template, 120 cells give 20 probes unless
		// fewer than 20 pixels are non-white.
		elementsToTest = Math.min(gridTemplate.cells.length / 6, gridTemplate.pixelCount);

		boolean isNegative = false;
		// The screen gray under the template's darkest cell is held as firstHigh, and the gray
		// under its brightest cell as firstLow. In a matching region the first stays below the
		// second.
		int firstHigh = toGray(image.getRGB(offset.x + gridTemplate.cells[0].position.x, offset.y + gridTemplate.cells[0].position.y));
		int firstLow = toGray(image.getRGB(offset.x + gridTemplate.cells[gridTemplate.cells.length - 1].position.x, offset.y
				+ gridTemplate.cells[gridTemplate.cells.length - 1].position.y));

		// If the screen reverses that order, the region is treated as a negative. Both grays are
		// flipped with 255 - v, and the same flip is applied to every later probe and to the
		// region before the centroid check.
		if (firstLow < firstHigh)
		{
			isNegative = true;
			firstHigh = 255 - firstHigh;
			firstLow = 255 - firstLow;
		}

		int localLow = firstLow;
		int localHigh = firstHigh;

		if (localHigh - 40 >= localLow)
		{
			return MatchResult.NOT_FOUND;
		}

		// Walks inward from both ends of the sorted cells. localHigh keeps the largest gray seen
		// at the dark-end probes, and localLow the smallest gray at the bright-end probes.
		for (int i = 1; i < elementsToTest; i++)
		{
			int currColor = toGray(image.getRGB(offset.x + gridTemplate.cells[i].position.x, offset.y + gridTemplate.cells[i].position.y));
			int currEnd = toGray(image.getRGB(offset.x + gridTemplate.cells[gridTemplate.cells.length - 1 - i].position.x, offset.y
					+ gridTemplate.cells[gridTemplate.cells.length - 1 - i].position.y));

			if (isNegative)
			{
				currColor = 255 - currColor;
				currEnd = 255 - currEnd;
			}

			if (currColor > localHigh)
			{
				localHigh = currColor;
			}

			if (currEnd < localLow)
			{
				localLow = currEnd;
			}

			// The first three steps allow the dark side to exceed the bright side by less than 40
			// levels; from step 4 on, any overlap rejects. For example, a dark-end maximum of 100
			// and a bright-end minimum of 90 pass at i = 2 but fail at i = 5.
			if (i < 4)
			{
				if (localHigh - 40 >= localLow)
				{
					return MatchResult.NOT_FOUND;
				}
			}
			else
			{
				if (localHigh >= localLow)
				{
					return MatchResult.NOT_FOUND;
				}
			}
		}

		// The region under the template is cut out and passed through ImageUtils.applyNegative
		// with the same isNegative flag, so it is measured the way the probes were.
		BufferedImage compareImage = ImageUtils.applyNegative(image.getSubimage(offset.x, offset.y, template.getWidth(), template.getHeight()), isNegative);
		GridStats stats = computeGridStats(compareImage);
		double res;
		double percentage;

		// Each centroid coordinate is compared as a difference in percent of the smaller value,
		// and the match fails once similarity plus that difference exceeds 100. With similarity
		// 90, a template x of 10.0 and a region x of 10.5, the difference is 5%, and 95 <= 100
		// passes.
		res = Math.abs(gridTemplate.stats.x - stats.x) / Math.min(gridTemplate.stats.x, stats.x) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		res = Math.abs(gridTemplate.stats.y - stats.y) / Math.min(gridTemplate.stats.y, stats.y) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		// The eight half-image centroids get a tighter bound, because their difference is scaled
		// by 1.2. With similarity 90, a 9% difference gives 90 + 10.8 > 100 and fails here, while
		// the same difference on the overall x or y would pass.
		res = Math.abs(gridTemplate.stats.topX - stats.topX) / Math.min(gridTemplate.stats.topX, stats.topX) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage * 1.2 > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		res = Math.abs(gridTemplate.stats.topY - stats.topY) / Math.min(gridTemplate.stats.topY, stats.topY) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage * 1.2 > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		res = Math.abs(gridTemplate.stats.bottomX - stats.bottomX) / Math.min(gridTemplate.stats.bottomX, stats.bottomX) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage * 1.2 > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		res = Math.abs(gridTemplate.stats.bottomY - stats.bottomY) / Math.min(gridTemplate.stats.bottomY, stats.bottomY) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage * 1.2 > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		res = Math.abs(gridTemplate.stats.leftX - stats.leftX) / Math.min(gridTemplate.stats.leftX, stats.leftX) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage * 1.2 > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		res = Math.abs(gridTemplate.stats.leftY - stats.leftY) / Math.min(gridTemplate.stats.leftY, stats.leftY) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage * 1.2 > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		res = Math.abs(gridTemplate.stats.rightX - stats.rightX) / Math.min(gridTemplate.stats.rightX, stats.rightX) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage * 1.2 > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		res = Math.abs(gridTemplate.stats.rightY - stats.rightY) / Math.min(gridTemplate.stats.rightY, stats.rightY) * 100.0;
		percentage = res;
		if (template.getSimilarity() + percentage * 1.2 > 100)
		{
			return MatchResult.NOT_FOUND;
		}

		MatchResult result = new MatchResult();
		result.found = true;
		result.obj = template;
		// The location reported is the probed offset itself.
		result.location = offset;
		return result;
	}

	/**
	 * Builds the screen region's centroids with the same accumulate and normalize steps that
	 * prepare uses. Each pixel is weighted by its packed color int, not its gray value.
	 */
	private GridStats computeGridStats(BufferedImage image)
	{
		GridStats stats = new GridStats();
		GridStats weights = new GridStats();

		for (int x = 0; x < image.getWidth(); x++)
		{
			for (int y = 0; y < image.getHeight(); y++)
			{
				int color = image.getRGB(x, y);
				accumulate(stats, weights, color, x, y, image.getWidth(), image.getHeight());
			}
		}

		normalize(stats, weights);

		return stats;
	}

	/**
	 * Returns the GridTemplate cached on the template. On first use, or when the slot holds
	 * another type, it casts the prepared data and caches that. ContrastMatcher stores
	 * ContrastPoints in the same single slot, so the last matcher to use a template owns it.
	 */
	private GridTemplate getGridTemplate(ImageTemplate template)
	{
		if ((template.getCachedData() == null) || (!(template.getCachedData() instanceof GridTemplate)))
		{
			// create it:
			GridTemplate gridTemplate = (GridTemplate) template.getPreparedData();
			template.setCachedData(gridTemplate);
			return gridTemplate;
		}
		else
		{
			return (GridTemplate) template.getCachedData();
		}
	}

	/**
	 * Builds one GridCell per template pixel at index y * width + x, counts non-white pixels in
	 * pixelCount, and accumulates the centroids. The array is sized from the template's width and
	 * height while the loops use its image's size, so the two must agree.
	 */
	@Override
	public Object prepare(ImageTemplate imageTemplate)
	{
		GridCell[] cells = new GridCell[imageTemplate.getWidth() * imageTemplate.getHeight()];
		GridStats stats = new GridStats();
		GridStats weights = new GridStats();
		GridTemplate template = new GridTemplate();

		for (int y = 0; y < imageTemplate.getImage().getHeight(); y++)
		{
			for (int x = 0; x < imageTemplate.getImage().getWidth(); x++)
			{
				int rgb = imageTemplate.getImage().getRGB(x, y);

				// Only pure white, ignoring alpha, is left out of pixelCount, which later caps the
				// number of probes in match.
				if ((rgb & 0x00FFFFFF) != 0xffffff)
				{
					template.pixelCount++;
				}

				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = (rgb >> 0) & 0xFF;

				GridCell cell = new GridCell();
				cell.position = new Point(x, y);
				cell.color = (r + g + b) / 3;
				cells[y * imageTemplate.getWidth() + x] = cell;

				accumulate(stats, weights, rgb, x, y, imageTemplate.getImage().getWidth(), imageTemplate.getImage().getHeight());
			}
		}

		normalize(stats, weights);

		// Sorting comes after the fill, so the index formula stays valid. Afterwards cells[0] is
		// the darkest cell and the last cell the brightest, which match depends on.
		Arrays.sort(cells, new ColorComparator(this));
		template.cells = cells;
		template.stats = stats;
		return template;
	}

	/**
	 * Divides each weighted coordinate sum by its own weight sum. Call it only after every pixel
	 * has been accumulated.
	 */
	private static void normalize(GridStats stats, GridStats weights)
	{
		stats.x /= weights.x;
		stats.y /= weights.y;
		stats.leftX /= weights.leftX;
		stats.leftY /= weights.leftY;
		stats.rightX /= weights.rightX;
		stats.rightY /= weights.rightY;
		stats.topX /= weights.topX;
		stats.topY /= weights.topY;
		stats.bottomX /= weights.bottomX;
		stats.bottomY /= weights.bottomY;
	}

	/**
	 * Adds the pixel to the overall sums and to exactly one horizontal half and one vertical half.
	 * The split uses integer division: with an odd width of 5, columns 0 and 1 go left and columns
	 * 2 to 4 go right.
	 */
	private static void accumulate(GridStats stats, GridStats weights, int color, int x, int y, int w, int h)
	{
		stats.x += (double)x * color;
		weights.x += color;

		stats.y += (double)y * color;
		weights.y += color;

		if (x < w / 2)
		{
			stats.leftX += (double)x * color;
			weights.leftX += color;

			stats.leftY += (double)y * color;
			weights.leftY += color;
		}
		else
		{
			stats.rightX += (double)x * color;
			weights.rightX += color;

			stats.rightY += (double)y * color;
			weights.rightY += color;
		}

		if (y < h / 2)
		{
			stats.topX += (double)x * color;
			weights.topX += color;

			stats.topY += (double)y * color;
			weights.topY += color;
		}
		else
		{
			stats.bottomX += (double)x * color;
			weights.bottomX += color;

			stats.bottomY += (double)y * color;
			weights.bottomY += color;
		}
	}

	@Override
	public String getName()
	{
		return "ColorGrid";
	}
}
