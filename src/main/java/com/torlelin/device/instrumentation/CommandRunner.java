package com.torlelin.device.instrumentation;

import com.torlelin.device.instrumentation.android.ProcessResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Thread that starts the process and gathers its stderr line by line into output. Stdout is
 * discarded.
 */
class CommandRunner extends Thread
  {
	final  ProcessResult   processResult     = new ProcessResult();
	final  ProcessBuilder  processBuilder;
	final  StringBuffer    output            = new StringBuffer();

	CommandRunner(final ProcessBuilder processBuilder)
	  {
		super("STCUTe Runner");
		this.processBuilder    = processBuilder;
	  }

	@Override
	public void run()
	  {
		try
		  {
			// Keeps stderr on its own stream, so getErrorStream carries only error output.
			processBuilder.redirectErrorStream(false);
			processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);

			processResult.process = this.processBuilder.start();
			final String NEW_LINE = "\n";
			String        line;

			try (final BufferedReader in =
							 new BufferedReader(new InputStreamReader(processResult.process.getErrorStream(), "UTF-8")))
			  {
				while(null != (line = in.readLine()))
				  {
					this.output.append(line).append(NEW_LINE);
				  }
			  }
		  }
		catch (final Exception ex)
		  {
			// A start or read failure appends the exception to output. The caller gets text, not
			// an exception.
			this.output.append(ex);
		  }
	  }

	/**
	 * Takes a snapshot of output so far, so the result is partial while the thread still runs.
	 */
	ProcessResult getProcessResult()
	  {
		processResult.result = this.output.toString();
		return processResult;
	  }
  }
