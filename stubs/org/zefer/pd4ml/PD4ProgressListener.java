/*
 * Stand-in for org.zefer.pd4ml.PD4ProgressListener (PD4ML HTML-to-PDF library, not on Maven
 * Central): told of the conversion states 0 (begin), 10 (html parsed), 40 (layout), 50 (layout
 * done), 80 (generating PDF) and 100 (done).
 */
package org.zefer.pd4ml;

public interface PD4ProgressListener {

	void progressUpdate(int state, int percent, String msg, long elapsedTime);
}
