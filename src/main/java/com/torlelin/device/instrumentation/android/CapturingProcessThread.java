/*
 * Runs a ProcessBuilder on its own thread, throws away stdout and gathers stderr lines into a
 * StringBuffer, which is synchronized, so another thread can poll getOutput while run is still
 * appending. Each getOutput call copies the buffer into the shared ProcessResult. A failure to
 * start or read appends the exception text instead.
 */
package com.torlelin.device.instrumentation.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class CapturingProcessThread extends Thread {
    private ProcessResult output = new ProcessResult();
    private ProcessBuilder builder;
    private StringBuffer errorBuffer = new StringBuffer();

    CapturingProcessThread(ProcessBuilder b) {
        super("STCUTe Runner");
        this.builder = b;
    }

    @Override
    public final void run() {
        try {
            builder.redirectErrorStream(false);
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            output.process = builder.start();
            // This read ends only when the process closes stderr, which keeps the thread alive
            // until then.
            BufferedReader reader = new BufferedReader(new InputStreamReader(output.process.getErrorStream(), "UTF-8"));
            String line;
            while (null != (line = reader.readLine())) {
                errorBuffer.append(line);
                errorBuffer.append("\n");
            }
            reader.close();
        } catch (Exception e) {
            errorBuffer.append(e);
        }
    }

    final ProcessResult getOutput() {
        output.result = errorBuffer.toString();
        return output;
    }
}
