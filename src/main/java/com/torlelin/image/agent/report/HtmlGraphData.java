package com.torlelin.image.agent.report;

public class HtmlGraphData {

	private TestRecordHistory testQ;

	public HtmlGraphData(final TestRecordHistory testQ){
		this.testQ = testQ;
	}

	public int getTotalFailedTests() {
		return testFailedSince(-1);
	}

	public int getTotalPassedTests() {
		return testPassedSince(-1);
	}

	public int testPassedSince(final int since) {
		return testSince(since, true);
	}

	public int testFailedSince(final int since) {
		return testSince(since, false);
	}

	/**
	 * since == -1 counts every record. Otherwise it counts only records with a non-zero startMillis
	 * begun fewer than since whole days ago; since=1 means the last 24 hours. A null state counts
	 * both outcomes.
	 */
	private int testSince(final int since, final Boolean state) {
		int tests = 0;
		for (final TestRecord testRecord : testQ) {
			if (since == -1) {
				if (state == null || testRecord.status == state)
					tests++;
			} else {
				if (testRecord.startMillis != 0) {
					final long daysAgo = (System.currentTimeMillis() - testRecord.startMillis) / 1000 / 60 / 60 / 24;
					if (daysAgo < since) {

						if (state == null || testRecord.status == state)
							tests++;
					}
				}
			}
		}
		return tests;
	}

}
