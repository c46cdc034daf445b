/*
 * Exclusive end index into the samples, with the summed weight up to it.
 */
package com.torlelin.image.match;

class SampleBand {
    public int endIndex = 0;
    public double cumulativeRate = 0.0;
}
