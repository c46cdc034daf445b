/*
 * Holds one ManualReportManager, created when this class is first initialized.
 */
package com.torlelin.image.report;

final class SharedStateHolder {

	static final ManualReportManager defaultState = new ManualReportManager();
}
