/*
 * Matches a template against an image at one offset, checking template pixels in order of weight.
 * prepare weights each pixel by how far its color is from the dominant border color and by how
 * near it is to the center. It sorts the pixels heaviest first and cuts them into bands of ten,
 * each carrying the running total of weights. match walks the samples in that order and adds each
 * weighted color distance. It returns NOT_FOUND once the sum passes the current band's share of
 * the allowed error, so a poor candidate is usually rejected after a few pixels.
 */
package com.torlelin.image.match;

import com.torlelin.image.ImageTemplate;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;

public class AdvanceSimilarityMatcher extends AbstractMatcher {

    private static AdvanceSimilarityMatcher _instance = null;
    /**
     * Floor of the color factor in prepare: a pixel matching the background still gets 0.3.
     */
    private double colorWeight = 0.3;
    /**
     * Floor of the center factor: a pixel at the corner distance gets 0.2 and the exact center
     * gets 1.
     */
    private double centerWeight = 0.2;

    /**
     * Creates the one instance on the first call and returns that same object afterwards; the
     * private constructor leaves this as the only way to get one.
     */
    public static AdvanceSimilarityMatcher getInstance() {
        if (_instance == null)
            _instance = new AdvanceSimilarityMatcher();
        return _instance;
    }

    private AdvanceSimilarityMatcher() {
    }

    @Override
    public MatchResult match(BufferedImage of, ImageTemplate template, Point at) {
        // The threshold is a percentage, so 90 becomes 0.9 and each band allows 10% of its
        // cumulative weight as error.
        double ratio = template.getThreshold() / 100.0;
        if (!ImageUtils.fitsWithin(template.getImage(), at, of)) {
            return MatchResult.NOT_FOUND;
        }
        // Index into the sorted samples; it is not reset between bands, so each band starts where
        // the previous one stopped.
        int band = 0;
        double distance = 0.0;

        SampleSet set = (SampleSet) template.getPrepared();
        int backgroundRgb = template.getBackgroundRgb(template.getImage());
        SampleBand sv = null;
        for (int i = 0; i < set.bands.size(); i++) {
            sv = (SampleBand) set.bands.get(i);
            // For example, with ratio 0.9 and a cumulative rate of 5.0 up to this band, the
            // weighted sum so far may reach 0.5.
            double maxDist = sv.cumulativeRate * (1 - ratio);
            for (; band < sv.endIndex; band++) {
                WeightedPoint p = set.samples.get(band);
                int argb = template.getImage().getRGB(p.location.x, p.location.y);
                double alpha = getAlpha(argb);
                // A mostly transparent template pixel is compared only when the target there is
                // close to the background color; the continue also bypasses the limit check.
                if (alpha < 0.6) {
                    int mtRgb = of.getRGB(at.x + p.location.x, at.y + p.location.y);
                    double backcolorDifference = SimilarityMatcher.colorDistance(mtRgb, backgroundRgb);
                    if (backcolorDifference > 0.16) {
                        // skip transparent pixels where the target differs from the background
                        continue;
                    }
                }

                int refRGB = template.getImage().getRGB(p.location.x, p.location.y);
                int mtRGB = of.getRGB(at.x + p.location.x, at.y + p.location.y);
                double dif = SimilarityMatcher.colorDistance(refRGB, mtRGB);
                distance += dif * p.rate;

                if (distance > maxDist) {
                    return MatchResult.NOT_FOUND;
                }
            }
        }

        template.setPrepared(null);
        MatchResult result = new MatchResult();
        result.found = true;
        result.obj = template;
        result.location = at;
        return result;
    }

    private static double getAlpha(int rgb) {
        return ((rgb >> 24) & 0xFF) / 255.0;
    }

    @Override
    public String getName() {
        return "Advance Similarity";
    }

    @Override
    public Object prepare(ImageTemplate template) {
        SampleSet set = new SampleSet();
        BufferedImage image = template.getImage();
        set.background = ImageUtils.getDominantBorderColor(image);
        int width = template.getWidth();
        int height = template.getHeight();
        int centerX = (width / 2);
        int centerY = (height / 2);
        // Distance from the center to the corner at (0,0), which scales every pixel's distance
        // into the range 0 to 1.
        double maxDistance = Math.sqrt(Math.pow(centerX, 2.0) + Math.pow(centerY, 2.0));
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                //Color weight
                double colorRate = (colorWeight + ((1 - colorWeight) * SimilarityMatcher.colorDistance(set.background, image.getRGB(x, y))));
                // Pure white pixels, with alpha ignored, get half the color weight.
                if ((image.getRGB(x, y) & 0x00FFFFFF) == 0x00FFFFFF) {
                    colorRate = colorRate / 2;
                }
                //center weight
                double pointDistance = Math.sqrt(Math.pow(Math.abs(x - centerX), 2.0) + Math.pow(Math.abs(y - centerY), 2.0));
                // For a 10x10 template the center is (5,5) and maxDistance is about 7.07: pixel
                // (5,5) gets 1.0, (0,0) gets 0.2, and (9,9), about 5.66 away, gets about 0.36.
                double centerRate = centerWeight + (1 - (pointDistance / maxDistance)) * (1 - centerWeight);
                WeightedPoint weightedPoint = new WeightedPoint();
                weightedPoint.location = new Point(x, y);
                weightedPoint.rate = colorRate * centerRate;
                set.samples.add(weightedPoint);
            }
        }

        // Heaviest first, so match checks the most important pixels before the rest.
        Collections.sort(set.samples, new RateComparator());

        int bandSize = 10;
        int lastEnd = 0;
        SampleBand sv;
        double prevCumulative = 0.0;
        for (int i = bandSize; i < set.samples.size(); i += bandSize) {
            sv = new SampleBand();
            sv.endIndex = i;

            for (int j = i - bandSize; j < i; j++) {
                WeightedPoint p = set.samples.get(j);
                prevCumulative += p.rate;
                // The sum is never reset, so cumulativeRate totals every sample from index 0 up to
                // endIndex, not only this band's ten.
                sv.cumulativeRate = prevCumulative;
            }

            set.bands.add(sv);
            lastEnd = i;
        }

        // The final band always exists and ends at the sample count: 25 samples give 20 to 25, 30
        // give 20 to 30, and 7 give a single band from 0 to 7.
        sv = new SampleBand();
        sv.endIndex = set.samples.size();

        for (int j = lastEnd; j < set.samples.size(); j++) {
            WeightedPoint p = set.samples.get(j);
            prevCumulative += p.rate;
            sv.cumulativeRate = prevCumulative;
        }

        set.bands.add(sv);
        return set;
    }
}
