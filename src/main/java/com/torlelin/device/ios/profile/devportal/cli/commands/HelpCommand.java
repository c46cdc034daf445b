package com.torlelin.device.ios.profile.devportal.cli.commands;

/**
 * Prints the usage of every command.
 */
public class HelpCommand extends Command {

    @Override
    public void act() {
        PrintOuts.printHelp();
    }

    @Override
    public String getFailureString() {
        return "Failed to print help";
    }

    @Override
    public String getOperationString() {
        return null;
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.HELP.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {}

    public static void printHelpHelp() {
        System.out.println("usage: help");
        System.out.println("Print this help");
    }
}
