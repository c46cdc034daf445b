/*
 * Matches a template at one given screen location, using brightness order and weighted centroids.
 * prepare scans the template once: it takes each pixel's gray level, counts non-white pixels,
 * sorts the cells darkest first, and sums centroid moments for the whole image and each half.
 * match reads that data from the entry's cache and checks pairs of darkest and brightest template
 * cells on the screen. It allows a fully inverted image, then compares the centroids of the screen
 * region with the template's. Any failed check returns MatchResult.empty.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public final class ColorGridMatcher
extends AbstractColorMatcher {
    /**
     * Created on first getInstance call; the data for each template lives on its ImageEntry, not
     * in this object.
     */
    private static ColorGridMatcher instance = null;

    public static ColorGridMatcher getInstance() {
        if (instance == null) {
            instance = new ColorGridMatcher();
        }
        return instance;
    }

    private ColorGridMatcher() {
    }

    /**
     * Mean of the red, green and blue channels, with alpha ignored; for example 0x336699 gives
     * (51+102+153)/3 = 102.
     */
    private static int grayLevel(int rgb) {
        return ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
    }

    @Override
    public final MatchResult match(BufferedImage bufferedImage, ImageEntry imageEntry, Point point) {
        if (!ImageUtils.fitsWithin(imageEntry.imageWrapper.getImage(), point, bufferedImage)) {
            return MatchResult.empty;
        }
        GridData gridData = this.getCachedData(imageEntry);
        // Number of dark/bright pairs checked: a sixth of the cells, but no more than the
        // non-white count. A 10x12 template has 120 cells, which gives 20 pairs unless it has
        // fewer than 20 non-white pixels; with none, only the first pair below is checked.
        int sampleCount = Math.min(gridData.cells.length / 6, gridData.nonWhiteCount);
        boolean inverted = false;
        // Tolerance for the first four pairs: the dark side may be up to 39 levels brighter than
        // the bright side. Darkest 120 against brightest 90 passes (80 < 90); 130 against 90 fails
        // (90 >= 90).
        int margin = 40;
        // Cells are sorted by brightness: the darkest template cells must stay darker than the brightest ones
        int darkest = ColorGridMatcher.grayLevel(bufferedImage.getRGB(point.x + gridData.cells[0].position.x, point.y + gridData.cells[0].position.y));
        int brightest = ColorGridMatcher.grayLevel(bufferedImage.getRGB(point.x + gridData.cells[gridData.cells.length - 1].position.x, point.y + gridData.cells[gridData.cells.length - 1].position.y));
        // If the template's darkest cell shows brighter on screen than its brightest cell, every
        // gray level is compared as 255 minus its value. For example, 200 and 50 become 55 and
        // 205. The same flag inverts the normalized region below, so a negative of the template
        // can match.
        if (brightest < darkest) {
            inverted = true;
            darkest = 255 - darkest;
            brightest = 255 - brightest;
        }
        // Running extremes: the brightest of the dark-side cells seen so far, and the darkest of
        // the bright-side cells.
        int maxDark = darkest;
        int minBright = brightest;
        if (maxDark - margin >= minBright) {
            return MatchResult.empty;
        }
        // Walks inward from both ends of the sorted cells, pairing the i-th darkest template cell
        // with the i-th brightest.
        for (int i = 1; i < sampleCount; ++i) {
            int dark = ColorGridMatcher.grayLevel(bufferedImage.getRGB(point.x + gridData.cells[i].position.x, point.y + gridData.cells[i].position.y));
            int bright = ColorGridMatcher.grayLevel(bufferedImage.getRGB(point.x + gridData.cells[gridData.cells.length - 1 - i].position.x, point.y + gridData.cells[gridData.cells.length - 1 - i].position.y));
            if (inverted) {
                dark = 255 - dark;
                bright = 255 - bright;
            }
            if (dark > maxDark) {
                maxDark = dark;
            }
            if (bright < minBright) {
                minBright = bright;
            }
            if (i < 4) {
                if (maxDark - margin >= minBright) {
                    return MatchResult.empty;
                }
                continue;
            }
            // From the fifth pair on there is no tolerance: every dark-side cell so far must be
            // strictly darker than every bright-side cell.
            if (maxDark < minBright) continue;
            return MatchResult.empty;
        }
        // The same moment sums as in prepare are taken over the template-sized region at the
        // point, after ImageUtils.normalizeGrayscale with the inversion flag.
        BufferedImage normalized = ImageUtils.normalizeGrayscale(bufferedImage.getSubimage(point.x, point.y, imageEntry.getWidth(), imageEntry.getHeight()), inverted);
        Moments moments = new Moments();
        Moments weights = new Moments();
        for (int x = 0; x < normalized.getWidth(); ++x) {
            for (int y = 0; y < normalized.getHeight(); ++y) {
                int rgb = normalized.getRGB(x, y);
                ColorGridMatcher.accumulate(moments, weights, rgb, x, y, normalized.getWidth(), normalized.getHeight());
            }
        }
        ColorGridMatcher.normalize(moments, weights);
        // Relative difference of a centroid coordinate, in percent of the smaller value. Template
        // x 10.0 against screen 10.5 gives 5, which passes with similarity 90 (95 <= 100) and
        // fails with 96. A zero on one side only gives an infinite deviation and a fail.
        double deviation = Math.abs(gridData.moments.x - moments.x) / Math.min(gridData.moments.x, moments.x) * 100.0;
        if (imageEntry.similarity + deviation > 100.0) {
            return MatchResult.empty;
        }
        deviation = Math.abs(gridData.moments.y - moments.y) / Math.min(gridData.moments.y, moments.y) * 100.0;
        if (imageEntry.similarity + deviation > 100.0) {
            return MatchResult.empty;
        }
        // Half-image centroids count 1.2 times as much: a deviation of 5 becomes 6, so similarity
        // 95 already fails (101 > 100).
        deviation = Math.abs(gridData.moments.topX - moments.topX) / Math.min(gridData.moments.topX, moments.topX) * 100.0;
        if (imageEntry.similarity + deviation * 1.2 > 100.0) {
            return MatchResult.empty;
        }
        deviation = Math.abs(gridData.moments.topY - moments.topY) / Math.min(gridData.moments.topY, moments.topY) * 100.0;
        if (imageEntry.similarity + deviation * 1.2 > 100.0) {
            return MatchResult.empty;
        }
        deviation = Math.abs(gridData.moments.bottomX - moments.bottomX) / Math.min(gridData.moments.bottomX, moments.bottomX) * 100.0;
        if (imageEntry.similarity + deviation * 1.2 > 100.0) {
            return MatchResult.empty;
        }
        deviation = Math.abs(gridData.moments.bottomY - moments.bottomY) / Math.min(gridData.moments.bottomY, moments.bottomY) * 100.0;
        if (imageEntry.similarity + deviation * 1.2 > 100.0) {
            return MatchResult.empty;
        }
        deviation = Math.abs(gridData.moments.leftX - moments.leftX) / Math.min(gridData.moments.leftX, moments.leftX) * 100.0;
        if (imageEntry.similarity + deviation * 1.2 > 100.0) {
            return MatchResult.empty;
        }
        deviation = Math.abs(gridData.moments.leftY - moments.leftY) / Math.min(gridData.moments.leftY, moments.leftY) * 100.0;
        if (imageEntry.similarity + deviation * 1.2 > 100.0) {
            return MatchResult.empty;
        }
        deviation = Math.abs(gridData.moments.rightX - moments.rightX) / Math.min(gridData.moments.rightX, moments.rightX) * 100.0;
        if (imageEntry.similarity + deviation * 1.2 > 100.0) {
            return MatchResult.empty;
        }
        deviation = Math.abs(gridData.moments.rightY - moments.rightY) / Math.min(gridData.moments.rightY, moments.rightY) * 100.0;
        if (imageEntry.similarity + deviation * 1.2 > 100.0) {
            return MatchResult.empty;
        }
        MatchResult result = new MatchResult();
        result.found = true;
        result.template = imageEntry;
        result.location = point;
        return result;
    }

    /**
     * Whatever cachedData holds is replaced if it is not a GridData, such as ContrastMatcher's
     * AnchorPoints; the entry's scan result is then cast to GridData and stored.
     */
    private GridData getCachedData(ImageEntry imageEntry) {
        Object cached = imageEntry.cachedData;
        if (cached != null && cached instanceof GridData) {
            return (GridData)cached;
        }
        GridData gridData = (GridData)imageEntry.getScanResult();
        imageEntry.cachedData = gridData;
        return gridData;
    }

    @Override
    public final Object prepare(ImageEntry imageEntry) {
        // Cells are indexed row by row (row*width + column). The array size comes from the entry's
        // width and height while the loops use the image's, so the two must agree.
        ColoredPoint[] cells = new ColoredPoint[imageEntry.getWidth() * imageEntry.getHeight()];
        Moments moments = new Moments();
        Moments weights = new Moments();
        GridData gridData = new GridData();
        for (int i = 0; i < imageEntry.imageWrapper.getImage().getHeight(); ++i) {
            for (int j = 0; j < imageEntry.imageWrapper.getImage().getWidth(); ++j) {
                int rgb = imageEntry.imageWrapper.getImage().getRGB(j, i);
                // Only the low 24 bits are tested, so alpha is ignored: 0xFFFFFFFF and 0x00FFFFFF
                // both count as white.
                if ((rgb & 16777215) != 16777215) {
                    ++gridData.nonWhiteCount;
                }
                int channelSum = (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb >> 0 & 255);
                ColoredPoint coloredPoint = new ColoredPoint();
                coloredPoint.position = new Point(j, i);
                coloredPoint.color = channelSum / 3;
                int row = i;
                int width = imageEntry.getWidth();
                cells[row * width + j] = coloredPoint;
                ColorGridMatcher.accumulate(moments, weights, rgb, j, i, imageEntry.imageWrapper.getImage().getWidth(), imageEntry.imageWrapper.getImage().getHeight());
            }
        }
        ColorGridMatcher.normalize(moments, weights);
        // Sorting objects in Arrays.sort is stable, so cells with equal gray keep their row-by-row
        // order.
        Arrays.sort(cells, new ColorComparator(this));
        gridData.cells = cells;
        gridData.moments = moments;
        return gridData;
    }

    /**
     * Turns each sum into a weighted mean. Two pixels with the same value w at x=0 and x=1 give
     * (0*w + 1*w) / (2w) = 0.5. A zero total weight divides by zero.
     */
    private static void normalize(Moments moments, Moments weights) {
        moments.x /= weights.x;
        moments.y /= weights.y;
        moments.leftX /= weights.leftX;
        moments.leftY /= weights.leftY;
        moments.rightX /= weights.rightX;
        moments.rightY /= weights.rightY;
        moments.topX /= weights.topX;
        moments.topY /= weights.topY;
        moments.bottomX /= weights.bottomX;
        moments.bottomY /= weights.bottomY;
    }

    // The pixel value is used as weight for the centroid sums of the whole image and of each half
    private static void accumulate(Moments moments, Moments weights, int rgb, int x, int y, int width, int height) {
        // rgb is the packed int with alpha included, so for opaque pixels it is negative; because
        // both sums carry the same weights, their ratio is still a weighted mean.
        moments.x += (double)x * rgb;
        weights.x += (double)rgb;
        moments.y += (double)y * rgb;
        weights.y += (double)rgb;
        // Halves split at width/2 rounded down: for width 5, columns 0 and 1 are left and columns
        // 2 to 4 are right.
        if (x < width / 2) {
            moments.leftX += (double)x * rgb;
            weights.leftX += (double)rgb;
            moments.leftY += (double)y * rgb;
            weights.leftY += (double)rgb;
        } else {
            moments.rightX += (double)x * rgb;
            weights.rightX += (double)rgb;
            moments.rightY += (double)y * rgb;
            weights.rightY += (double)rgb;
        }
        if (y < height / 2) {
            moments.topX += (double)x * rgb;
            weights.topX += (double)rgb;
            moments.topY += (double)y * rgb;
            weights.topY += (double)rgb;
        } else {
            moments.bottomX += (double)x * rgb;
            weights.bottomX += (double)rgb;
            moments.bottomY += (double)y * rgb;
            weights.bottomY += (double)rgb;
        }
    }

    @Override
    public final String getName() {
        return "ColorGrid";
    }
}
