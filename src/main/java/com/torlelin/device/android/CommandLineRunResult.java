package com.torlelin.device.android;

import java.util.concurrent.Future;

/**
 * A started command line: its process and the future of its whole output.
 */
public class CommandLineRunResult {

    public Process process;

    public Future<String> output;
}
