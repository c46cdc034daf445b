/*
 * Checks a template against an image at one offset in up to three passes: the 3x3 block at the
 * template's center, then the CENTER points, then any OTHERS points. prepare builds these point
 * sets once per template as arrays in row-major order, keyed by PointRegion. match sums color
 * distances over them in that order and rejects as soon as the running sum exceeds the current
 * pass's allowance, which grows from one to three to four times the base margin.
 * matchWithIgnoredColor sets a field that weightedDistance reads, and both matching methods lock
 * the instance while that field is in use.
 */
package com.torlelin.image.match;

import com.torlelin.image.ImageTemplate;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.MatchResult;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class SimilarityMatcher extends AbstractMatcher {

    private static SimilarityMatcher _instance = null;

    public static SimilarityMatcher getInstance() {
        if (_instance == null)
            _instance = new SimilarityMatcher();
        return _instance;
    }

    private SimilarityMatcher() {
    }

    @Override
    public final synchronized MatchResult match(BufferedImage of, ImageTemplate template, Point at) {
        double ratio = (double) template.getThreshold();
        // Threshold 90 gives (100-90)/400 = 0.025 per point for the first pass.
        double maxMarginOfError = (100.0 - ratio) / (4.0 * 100);

        // Only a negative threshold makes this true; the margin is then capped at 0.25.
        if ((4 * maxMarginOfError) > 1) {
            maxMarginOfError = 1.0 / 4.0;
        }

        if (!ImageUtils.fitsWithin(template.getImage(), at, of)) {
            return MatchResult.NOT_FOUND;
        }

        HashMap<PointRegion, Point[]> map = (HashMap<PointRegion, Point[]>) template.getPrepared();
        Point[] nine = map.get(PointRegion._9);
        if (nine == null || nine.length == 0) {
            return MatchResult.NOT_FOUND;
        }

        double sum = 0;
        // With nine points and threshold 90, the first pass allows a summed distance of 0.225.
        double allowed = maxMarginOfError * nine.length;
        for (Point temp : nine) {
            // If weightedDistance returns > 0 it means it wasn't a skipped color. i.e. it checked it.
            sum += weightedDistance(template.getImage().getRGB(temp.x, temp.y), of.getRGB(at.x + temp.x, at.y + temp.y));
            if (sum > allowed) {
                return MatchResult.NOT_FOUND;
            }
        }
        double f1 = sum / (double) nine.length;

        Point[] center = (Point[]) map.get(PointRegion.CENTER);
        // CENTER is empty when the 3x3 block covers the template.
        if (center == null) {
            return MatchResult.NOT_FOUND;
        }

        // The sum carries over, so this limit also covers the first-pass points, at three times
        // the base margin.
        allowed = maxMarginOfError * 3 * (nine.length + center.length);
        for (Point temp : center) {
            sum += weightedDistance(template.getImage().getRGB(temp.x, temp.y), of.getRGB(at.x + temp.x, at.y + temp.y));
            if (sum > allowed) {
                return MatchResult.NOT_FOUND;
            }
        }
        double f2 = sum / ((double) (nine.length + center.length));

        Point[] p = (Point[]) map.get(PointRegion.OTHERS);
        // With no remaining points, the first two passes decide the result.
        if ((p == null) || (p.length == 0)) {
            MatchResult result = new MatchResult();
            result.found = true;
            result.obj = template;
            result.location = at;
            return result;
        }
        allowed = maxMarginOfError * 4 * (nine.length + center.length + p.length);
        for (Point temp : p) {
            sum += weightedDistance(template.getImage().getRGB(temp.x, temp.y), of.getRGB(at.x + temp.x, at.y + temp.y));
            if (sum > allowed) {
                return MatchResult.NOT_FOUND;
            }
        }
        double f3 = sum / ((double) (nine.length + center.length + p.length));

        // Average distance per point after each pass, printed only when all three passes ran.
        System.out.println("F1: " + f1);
        System.out.println("F2: " + f2);
        System.out.println("F3: " + f3);

        MatchResult result = new MatchResult();
        result.found = true;
        result.obj = template;
        result.location = at;
        return result;
    }

    /**
     * Euclidean distance over the three low bytes divided by 256 times the square root of 3,
     * giving a value from 0 to just under 1; alpha is ignored. Black against white gives 255√3 /
     * 256√3, about 0.996.
     */
    public static double colorDistance(int argb1, int argb2) {

        double maxDistance = 256.0 * Math.sqrt(3);

        double rSquare = Math.abs((argb1 & 0xFF) - (argb2 & 0xFF));
        // The masked difference is a multiple of 256, so shifting after abs yields the exact
        // channel difference.
        double gSquare = Math.abs((argb1 & 0xFF00) - (argb2 & 0xFF00)) >> 8;
        double bSquare = Math.abs((argb1 & 0xFF0000) - (argb2 & 0xFF0000)) >> 16;

        double diffSquare = Math.sqrt((rSquare * rSquare) + (gSquare * gSquare) + (bSquare * bSquare));

        double a = (maxDistance - diffSquare) / maxDistance;

        return 1 - a;

    }

    /**
     * Set only while matchWithIgnoredColor runs; null means no color is skipped.
     */
    private Color ignoredColor;

    /**
     * Matches at the origin with ignoredColor in force; finally clears it even if match throws.
     * The nested synchronized match call re-enters the lock already held here.
     */
    public final synchronized MatchResult matchWithIgnoredColor(BufferedImage of, ImageTemplate template, Color ignoredColor) {
        this.ignoredColor = ignoredColor;
        try {
            return this.match(of, template, new Point(0, 0));
        } finally {
            this.ignoredColor = null;
        }
    }

    @Override
    public final String getName() {
        return "Similarity";
    }

    @Override
    public Object prepare(ImageTemplate template) {
        int iXHalf = template.getWidth() / 2;
        int iYHalf = template.getHeight() / 2;
        // A clamped 3x3 block around the center: a 10x10 template gives x and y from 4 to 6 (nine
        // points), a 2x2 gives 0 to 1 (four points), and a 1x1 gives one point.
        int x1 = Math.max(iXHalf - 1, 0);
        int y1 = Math.max(iYHalf - 1, 0);
        int x2 = Math.min(iXHalf + 1, template.getWidth() - 1);
        int y2 = Math.min(iYHalf + 1, template.getHeight() - 1);

        HashMap<PointRegion, Point[]> map = new HashMap<PointRegion, Point[]>();
        Point[] nine = collectPoints(x1, y1, x2, y2);
        map.put(PointRegion._9, nine);

        if (nine.length == 0) {
            return map;
        }


        // Since iXHalf already equals width/2, x1 and y1 come out as 0 and x2 and y2 as width-1
        // and height-1 (width 10: 5-5=0, min(10,9)=9), so CENTER holds every point outside the 3x3
        // block.
        x1 = Math.max(iXHalf - (template.getWidth() / 2), 0);
        y1 = Math.max(iYHalf - (template.getHeight() / 2), 0);
        x2 = Math.min(iXHalf + (template.getWidth() / 2), template.getWidth() - 1);
        y2 = Math.min(iYHalf + (template.getHeight() / 2), template.getHeight() - 1);

        Point[] centerPoints = collectPoints(x1, y1, x2, y2, new Point[][]{nine});
        map.put(PointRegion.CENTER, centerPoints);

        // A 3x3 template leaves CENTER empty; otherwise the 3x3 block and CENTER together cover
        // the template and the map is returned without OTHERS.
        if ((centerPoints.length == 0) || ((centerPoints.length + nine.length) >= (template.getWidth() * template.getHeight()))) {
            return map;
        }

        Point[] allElse = collectPoints(0, 0, template.getWidth() - 1, template.getHeight() - 1,
                centerPoints,
                nine
        );

        map.put(PointRegion.OTHERS, allElse);
        return map;
    }

    /**
     * Scans the inclusive rectangle row by row, so the result is already in PointOrderComparator
     * order; each except array must be sorted the same way for containsPoint. One Point is reused
     * for the tests and cloned only when kept.
     */
    private static Point[] collectPoints(int fromX, int fromY, int toX, int toY, Point[]... except) {
        ArrayList<Point> list = new ArrayList<Point>();

        Point p = new Point();
        for (int y = fromY; y <= toY; y++) {
            next:
            for (int x = fromX; x <= toX; x++) {
                p.setLocation(x, y);
                for (Point[] points : except) {
                    if (containsPoint(p, points)) {
                        continue next;
                    }
                }
                list.add((Point) p.clone());
            }
        }
        return list.toArray(new Point[0]);
    }

    private static boolean containsPoint(Point p, Point[] points) {
        // A non-negative index from binarySearch means the point is present.
        return Arrays.binarySearch(points, p, new PointOrderComparator()) >= 0;
    }


    private double weightedDistance(int argb1, int argb2) {
        // new Color(int) sets alpha to 255, so only the RGB bits are compared, and a pixel
        // matching the ignored color on either side adds nothing to the sum.
        if (ignoredColor != null &&
                (ignoredColor.equals(new Color(argb1)) || ignoredColor.equals(new Color(argb2)))) {
            return 0;
        }
        return colorDistance(argb1, argb2);
    }

}
