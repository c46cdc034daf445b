/*
 * Carries a test's suite and name together with the exit code and output that XcuiTestExecution
 * sets after the process ends. validate throws InternalException while any of the four is null.
 */
package com.torlelin.device.ios.xcuitest;

import com.torlelin.utils.Holder;

public class TestExecutionResult {
	private final String testName;
	private final String suiteName;

	/**
	 * Both holders start empty; their setters are package-private, so only this package fills
	 * them.
	 */
	private Holder<String> outputResult = new Holder<>();
	private Holder<Integer> exitCode = new Holder<>();

	public TestExecutionResult(String testName, String suiteName) {
		this.testName = testName;
		this.suiteName = suiteName;
	}

	void setOutputResult(String outPutResult) {
		this.outputResult.set(outPutResult);

	}

	void setExitCode(Integer exitCode) {
		this.exitCode.set(exitCode);

	}

	public String getOutputResult() {
		return this.outputResult.get();
	}

	public Integer getExitCode() {
		return this.exitCode.get();
	}

	public void validate()
	{
		IosTestUtils.assertNotNull(suiteName, "suiteName is null");
		IosTestUtils.assertNotNull(testName, "testName is null");
		IosTestUtils.assertNotNull(getOutputResult(), "outPutResult is null");
		IosTestUtils.assertNotNull(getExitCode(), "exitCode is null");
	}

}
