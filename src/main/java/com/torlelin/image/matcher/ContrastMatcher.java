/*
 * Matches a template described by a set of marked pixels, given as the entry's scan result. The
 * scan result is a Map whose keys are Point.toString() strings of template coordinates and whose
 * values are the Points. At a location, every marked pixel must have the same colour as the first
 * marked pixel (the anchor), and no unmarked pixel in the template area may have it. Before the
 * full scan, cheap checks on cached AnchorPoints reject most locations: the first two unmarked
 * pixels must differ from the anchor, and the second marked pixel must match it.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class ContrastMatcher
extends AbstractColorMatcher {
    private static ContrastMatcher instance = null;

    public static ContrastMatcher getInstance() {
        if (instance == null) {
            instance = new ContrastMatcher();
        }
        return instance;
    }

    private ContrastMatcher() {
    }

    @Override
    public final MatchResult match(BufferedImage bufferedImage, ImageEntry imageEntry, Point point) {
        Map map = (Map)imageEntry.getScanResult();
        // With no marked pixels there is nothing to compare; this also keeps the anchor, which
        // getCachedData sets only from a non-empty map, from being null below.
        if (map.size() == 0) {
            return MatchResult.empty;
        }
        if (!ImageUtils.fitsWithin(imageEntry.imageWrapper.getImage(), point, bufferedImage)) {
            return MatchResult.empty;
        }
        AnchorPoints anchorPoints = this.getCachedData(imageEntry);
        // The anchor colour is read from the screen, not from the template, so the matcher checks
        // the shape of a same-coloured region in any colour.
        int anchorRgb = bufferedImage.getRGB(anchorPoints.anchor.x + point.x, anchorPoints.anchor.y + point.y);
        int rgb;
        if (anchorPoints.gapStart != null) {
            rgb = bufferedImage.getRGB(anchorPoints.gapStart.x + point.x, anchorPoints.gapStart.y + point.y);
            if (ImageUtils.sameRgb(rgb, anchorRgb)) {
                return MatchResult.empty;
            }
        }
        if (anchorPoints.secondAnchor != null) {
            rgb = bufferedImage.getRGB(anchorPoints.secondAnchor.x + point.x, anchorPoints.secondAnchor.y + point.y);
            if (!ImageUtils.sameRgb(rgb, anchorRgb)) {
                return MatchResult.empty;
            }
        }
        if (anchorPoints.gapEnd != null) {
            rgb = bufferedImage.getRGB(anchorPoints.gapEnd.x + point.x, anchorPoints.gapEnd.y + point.y);
            if (ImageUtils.sameRgb(rgb, anchorRgb)) {
                return MatchResult.empty;
            }
        }
        int minX = Integer.MAX_VALUE;
        int maxX = 0;
        int minY = Integer.MAX_VALUE;
        int maxY = 0;
        Iterator iterator = ((Collection)map.values()).iterator();
        while (iterator.hasNext()) {
            Point markedPoint = (Point)iterator.next();
            if (markedPoint.x < minX) {
                minX = markedPoint.x;
            }
            if (markedPoint.x > maxX) {
                maxX = markedPoint.x;
            }
            if (markedPoint.y < minY) {
                minY = markedPoint.y;
            }
            if (markedPoint.y > maxY) {
                maxY = markedPoint.y;
            }
            int pixel = bufferedImage.getRGB(markedPoint.x + point.x, markedPoint.y + point.y);
            // Each marked pixel is compared with the screen anchor by ImageUtils.sameRgb; the
            // first mismatch rejects the location.
            if (ImageUtils.sameRgb(pixel, anchorRgb)) continue;
            return MatchResult.empty;
        }
        // Pixels outside the marked set must not share the anchor colour
        for (int i = 0; i < imageEntry.getHeight(); ++i) {
            for (int j = 0; j < imageEntry.getWidth(); ++j) {
                int x = point.x + j;
                int y = point.y + i;
                // Keys are matched by string: template pixel (2,3) is looked up as
                // "java.awt.Point[x=2,y=3]".
                if (!map.containsKey(new Point(j, i).toString()) && ImageUtils.sameRgb(bufferedImage.getRGB(x, y), anchorRgb)) {
                    return MatchResult.empty;
                }
                // Counts every template pixel that passes this check; the field is inherited and
                // is not reset here.
                ++this.matchedPixels;
            }
        }
        MatchResult result = new MatchResult();
        result.found = true;
        result.template = imageEntry;
        result.location = point;
        return result;
    }

    /**
     * The anchor and second anchor are the first two values in the map's iteration order, so which
     * pixels they are depends on the Map implementation. gapStart and gapEnd are the first two
     * unmarked pixels in row-by-row order; with none or only one unmarked pixel, those fields stay
     * null and match skips their checks.
     */
    private AnchorPoints getCachedData(ImageEntry imageEntry) {
        Object cached = imageEntry.cachedData;
        if (cached != null && cached instanceof AnchorPoints) {
            return (AnchorPoints)cached;
        }
        Iterator iterator = ((Map)imageEntry.getScanResult()).values().iterator();
        AnchorPoints anchorPoints = new AnchorPoints();
        if (iterator.hasNext()) {
            anchorPoints.anchor = (Point)iterator.next();
            if (iterator.hasNext()) {
                anchorPoints.secondAnchor = (Point)iterator.next();
            }
        }
        // Stored before the gap search; the search below fills in the same cached object.
        imageEntry.cachedData = anchorPoints;
        boolean gapStartFound = false;
        // The labelled break leaves both loops as soon as the second unmarked pixel is found.
        search: for (int i = 0; i < imageEntry.getHeight(); ++i) {
            for (int j = 0; j < imageEntry.getWidth(); ++j) {
                Point point = new Point(j, i);
                if (((Map)imageEntry.getScanResult()).containsKey(new Point(j, i).toString())) continue;
                if (gapStartFound) {
                    anchorPoints.gapEnd = point;
                    break search;
                }
                anchorPoints.gapStart = point;
                gapStartFound = true;
            }
        }
        return anchorPoints;
    }

    @Override
    public final String getName() {
        return "Contrast";
    }
}
