/*
 * Runs one XcuiTestExecution on a shared thread pool and reports whether it is still running. Each
 * Runner can start only once: the Future it keeps makes a second run call throw. main is a manual
 * driver that builds an execution, starts it, polls isRunning once a second, and then prints the
 * outcome, exit code and captured output.
 */
package com.torlelin.device.ios.xcuitest;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class Runner
{
	private static final Logger						_log			= Logger.getLogger(Runner.class);
	private final TestSelection						selection;
	private final XcuiTestExecution					testExecution;
	private Future<?>								future;
	/**
	 * One static pool serves every Runner; threads are created when needed, get the
	 * XCUITestRunner- name prefix, and idle ones are reused.
	 */
	private static ExecutorService					executor		= Executors.newCachedThreadPool(new NamedThreadFactory("XCUITestRunner-"));

	public Runner(XcuiTestExecution testExecution, TestSelection selection)
	{
		this.testExecution = testExecution;
		this.selection = selection;
	}

	public void run()
	{
		_log.info("Starting test:" + this.testExecution);

		// future is set only here and never cleared, so a Runner cannot be restarted even after
		// its test has finished.
		if (future == null)
		{
			future = executor.submit(this.testExecution);
		}
		else
		{
			throw new InternalException(null, "TestRunner with ID " + this.testExecution.getTestId() + " is already running", InternalException.INTERNAL_ERROR);
		}
	}

	public boolean isRunning()
	{
		if (future != null)
		{
			// Returns false before run is called and after the task completes or is cancelled.
			return !(future.isDone() || future.isCancelled());
		}
		return false;
	}

	public static void main(String[] args) throws InterruptedException
	{
		XcuiTestExecution testExecution = new XcuiTestExecution("e20e8d84cfb82075bee36644ce15e351394ba464", "ExperiBankUITests2", "testExample3",
				"/Users/jdoe/Desktop/temp1/ExperiBank.app.zip", "/Users/jdoe/Desktop/temp1/ExperiBankUITests-Runner.app.zip", "");

		IosTestUtils.parseTests(testExecution.getXctestFile());

		Runner testRunner = new Runner(testExecution, new TestSelection());

		testRunner.run();
		Thread.sleep(1000);

		while (testRunner.isRunning())
		{
			Thread.sleep(1000);
		}

		// TestOutcome validates the result, so this throws if the execution never set the exit
		// code and output, for example when the process failed to start.
		TestOutcome outcome = new TestOutcome(testExecution.getResult());
		System.out.println(outcome.isPassed() ? "Test Passed" : "Test Failed");
		System.out.println("exit code: " + testExecution.getResult().getExitCode());
		System.out.println("output result: " + testExecution.getResult().getOutputResult());
		System.out.println("finished successfully");
	}

}
