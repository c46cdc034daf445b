/*
 * Prints the Cli.VERSION value to the console and logs it. The command takes no options, so
 * parsing only registers under VERSION and validation is empty.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionCommand extends Command {
    private static Logger _log = LoggerFactory.getLogger(VersionCommand.class);

    @Override
    public void act(){
        System.out.println(Cli.VERSION);
        _log.info("version: " + Cli.VERSION);
    }

    @Override
    public String getFailureString() {
        return  "Failed to get version";
    }

    @Override
    public String getOperationString() {
        return   "Get xdef version";
    }


    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.VERSION.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {}

    /**
     * Help for this command is two fixed lines, unlike the commands here that build commons-cli
     * Options for their help.
     */
    public static void printHelpVersion(){
        System.out.println("usage: version");
        System.out.println("Print the product version");
    }



}
