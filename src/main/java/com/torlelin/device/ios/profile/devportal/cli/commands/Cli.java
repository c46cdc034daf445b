package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.torlelin.device.ios.profile.devportal.cli.util.LogFiles;

/**
 * The developer portal command line ("xdef"): the first argument names the command, the rest are
 * its options. No arguments print the help. The exit code is the status ordinal (0 for success).
 */
public class Cli {

    public static final String VERSION = "1.0";

    public static void main(String[] args) {
        LogFiles.getInstance().attach();
        if (args.length == 0) {
            PrintOuts.printHelp();
            return;
        }
        Command command = Command.create(args[0]);
        command.setArgs(args);
        System.exit(command.run().ordinal());
    }
}
