package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.accounts.AccountKey;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Prints the default folder of a developer team's account.
 */
public class DefCommand extends Command {

    @Parameter(names = "-appleId", description = "Apple ID", required = true)
    public String appleId;
    @Parameter(names = "-teamId", description = "Team ID", required = true)
    public String teamId;

    @Override
    public void act() {
        AppleAccount account = new AppleAccount(AccountKey.of(appleId, teamId));
        System.out.println("Default folder of " + account + ": " + account.getDefaultDir());
    }

    @Override
    public String getFailureString() {
        return "Failed to get default folder of developer teamId: " + teamId;
    }

    @Override
    public String getOperationString() {
        return "Getting default folder of developer teamId: " + teamId;
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.DEF.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
        validateNullOrEmpty(appleId, "Apple ID is empty");
        validateNullOrEmpty(teamId, "Team Id is empty");
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        OptionBuilder.withDescription("Apple ID");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("appleId");
        options.addOption(OptionBuilder.create("appleId"));
        OptionBuilder.withDescription("TeamId");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("teamId");
        options.addOption(OptionBuilder.create("teamId"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.DEF + " -appleId <apple id> -teamId <team id>", "Path to the default folder of a developer team", options, "");
    }
}
