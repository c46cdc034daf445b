package com.torlelin.device.instrumentation;

import com.torlelin.device.instrumentation.android.ProcessResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the process and collects its error output until end of stream. Standard output is
 * discarded.
 */
final class ProcessRunner extends Thread {
    private ProcessResult output = new ProcessResult();
    private ProcessBuilder builder;
    private StringBuffer outputBuffer = new StringBuffer();

    ProcessRunner(ProcessBuilder builder) {
        super("STCUTe Runner");
        this.builder = builder;
    }

    @Override
    public final void run() {
        try {
            // Keeps stderr separate, so only error output lands in the buffer.
            builder.redirectErrorStream(false);
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            output.process = builder.start();

            // Collect the process error output.
            BufferedReader br = new BufferedReader(new InputStreamReader(output.process.getErrorStream(), "UTF-8"));
            String line;
            while (null != (line = br.readLine())) {
                outputBuffer.append(line);
                outputBuffer.append("\n");
            }
            br.close();
        } catch (Exception ex) {
            // A start or read failure appends the exception itself.
            outputBuffer.append(ex);
        }
    }

    /**
     * May run while the thread is still reading, returning the stderr collected so far.
     */
    final ProcessResult getOutput() {
        output.result = outputBuffer.toString();
        return output;
    }
}
