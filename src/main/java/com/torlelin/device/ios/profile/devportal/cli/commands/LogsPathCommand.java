/*
 * Prints the log file location held by the LogFiles singleton and also writes it to the log. The
 * command takes no options of its own, so parseParamas only registers under LOG_PATH and parses,
 * and validateParamas has nothing to check.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.torlelin.device.ios.profile.devportal.cli.util.LogFiles;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsPathCommand extends Command {
    private static Logger _log = LoggerFactory.getLogger(LogsPathCommand.class);

    @Override
    public void act(){
        // The path is read from LogFiles twice, once for the console and once for the log entry.
        System.out.println(LogFiles.getInstance().getLogPath());
        _log.info("log path: " + LogFiles.getInstance().getLogPath());
    }

    @Override
    public String getFailureString() {
        return  "Failed to get log path";
    }

    @Override
    public String getOperationString() {
        return   "Getting log path";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.LOG_PATH.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {}



    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.LOG_PATH + " [-verbose]", "Path to log file", options, "");
    }
}
