/*
 * Matches a template at one offset in two passes of summed RGB distance, each ending as soon as
 * the sum passes its limit. The first pass covers only the points held as values in the template's
 * prepared map, with a tight limit. The second pass covers every template pixel with a looser one.
 * Both limits scale the black-to-white distance by a percentage derived from the template's
 * threshold.
 */
package com.torlelin.image.match;

import com.torlelin.image.ImageTemplate;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class SimpleMatcher extends AbstractMatcher {

    private static SimpleMatcher _instance = null;

    public static SimpleMatcher getInstance() {
        if (_instance == null)
            _instance = new SimpleMatcher();
        return _instance;
    }

    private SimpleMatcher() {
    }

    /**
     * Distance between black and white as given by ImageUtils.colorDistance, used as the full
     * per-pixel scale.
     */
    double maxDifference = ImageUtils.colorDistance(0, 0, 0, 255, 255, 255);

    @Override
    public MatchResult match(BufferedImage of, ImageTemplate template, Point at) {
        Collection pixels = ((Map) template.getPrepared()).values();

        if (!ImageUtils.fitsWithin(template.getImage(), at, of)) {
            return MatchResult.NOT_FOUND;
        }

        // Integer division: threshold 80 gives 98, so the first pass allows 2% of maxDifference
        // per prepared point; threshold 85 also gives 98.
        int threshold = 90 + template.getThreshold() / 10;
        double puncturedThreshold = (100 - threshold) / 100.0;
        double maxMarginOfError = pixels.size() * (maxDifference * puncturedThreshold);
        double sum = 0.0;
        for (Iterator iterator = pixels.iterator(); iterator.hasNext(); ) {
            Point point = (Point) iterator.next();
            sum += pixelDistance(template, of, at, point);
            if (sum > maxMarginOfError) {
                return MatchResult.NOT_FOUND;
            }
        }

        // Threshold 80 gives 96, which allows 4% of maxDifference per pixel across the whole
        // template.
        int perfThreshold = 80 + template.getThreshold() / 5;

        maxMarginOfError = template.getWidth() * template.getHeight() * (maxDifference * (100.0 - perfThreshold) / 100.0);
        sum = 0.0;
        int w = template.getWidth();
        int h = template.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                sum += pixelDistance(template, of, at, new Point(x, y));
                if (sum > maxMarginOfError) {
                    return MatchResult.NOT_FOUND;
                }
            }
        }

        MatchResult result = new MatchResult();
        result.found = true;
        result.obj = template;
        result.location = at;
        return result;
    }

    private double pixelDistance(ImageTemplate template, BufferedImage of, Point at, Point point) {
        // Alpha is masked off on both sides, so only red, green and blue are compared.
        int sampleARGB = template.getImage().getRGB(point.x, point.y) & 0x00FFFFFF;
        int sr = (sampleARGB >> 16) & 0xFF;
        int sg = (sampleARGB >> 8) & 0xFF;
        int sb = sampleARGB & 0xFF;
        int pRGB = of.getRGB(at.x + point.x, at.y + point.y) & 0x00FFFFFF;
        return ImageUtils.colorDistance(sr, sg, sb,
                (pRGB >> 16) & 0xFF,
                (pRGB >> 8) & 0xFF,
                pRGB & 0xFF
        );
    }

    @Override
    public String getName() {
        return "Simple";
    }

}
