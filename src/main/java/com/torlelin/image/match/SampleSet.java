/*
 * Prepared data for the advanced matcher: weight-sorted samples, their bands and a background
 * color.
 */
package com.torlelin.image.match;

import java.util.ArrayList;

class SampleSet {
    public int background = 0xFFFFFFFF;
    public ArrayList<SampleBand> bands = new ArrayList<SampleBand>();
    public ArrayList<WeightedPoint> samples = new ArrayList<WeightedPoint>();
}
