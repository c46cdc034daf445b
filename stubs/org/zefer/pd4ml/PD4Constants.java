/*
 * Stand-in for org.zefer.pd4ml.PD4Constants (PD4ML HTML-to-PDF library, not on Maven Central):
 * page formats in points (1/72 inch).
 */
package org.zefer.pd4ml;

import java.awt.Dimension;

public final class PD4Constants {
	public static final Dimension A4 = new Dimension(595, 842);
	public static final Dimension LETTER = new Dimension(612, 792);

	private PD4Constants() {
	}
}
