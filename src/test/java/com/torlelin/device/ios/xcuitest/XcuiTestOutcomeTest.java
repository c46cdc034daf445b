package com.torlelin.device.ios.xcuitest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.torlelin.image.agent.InternalException;

public class XcuiTestOutcomeTest {

	// what XcuiTestExecution.run stores once xcodebuild has ended
	private static TestExecutionResult ended(Integer exitCode, String output) {
		TestExecutionResult result = new TestExecutionResult("testLogin", "LoginTests");
		result.setExitCode(exitCode);
		result.setOutputResult(output);
		return result;
	}

	@Test
	public void onlyExitCodeZeroPassesAndAnUnfinishedRunHasNoOutcome() {
		assertTrue(new TestOutcome(ended(0, "** TEST EXECUTE SUCCEEDED **\n")).isPassed());
		assertFalse(new TestOutcome(ended(65, "** TEST EXECUTE FAILED **\n")).isPassed());

		// an execution whose process never ended (interrupted, failed to start) stored no exit code
		try {
			new TestOutcome(ended(null, ""));
			fail("an outcome was judged without an exit code");
		} catch (InternalException e) {
			// expected
		}
	}
}
