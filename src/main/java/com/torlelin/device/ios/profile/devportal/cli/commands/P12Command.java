/*
 * Creates a p12 for one developer team and prints where it was written. parseParamas parses the
 * flags and prompts for an Apple ID or password left out, and validateParamas checks the two
 * required values. act wraps all four values in a Credentials object handed to
 * DevPortalClient.createP12, whose returned AppleAccount supplies the printed p12 path.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.DevPortalClient;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.cli.util.Checks;
import com.torlelin.device.ios.profile.devportal.spi.Credentials;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P12Command extends Command {
    private static Logger _log = LoggerFactory.getLogger(P12Command.class);

    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;
    @Parameter(names = "-password", description = "Password", required = false)
    public String passwordForAppleId;
    /**
     * Marked required, so JCommander rejects the arguments when -teamId or -p12Pwd is missing
     * instead of leaving the field null.
     */
    @Parameter(names = "-teamId", description = "Team ID", required = true)
    public String teamId;
    @Parameter(names = "-p12Pwd", description = "p12 password", required = true)
    public String p12Pwd;

    @Override
    public void act()  {

        // The anonymous Credentials reads the fields when its getters are called, so it sees the
        // values set by the prompts; each password getter returns a new char array from
        // toCharArray.
        Credentials credentials = new Credentials() {
            public String getAppleId() { return appleId; }
            public String getTeamId() { return teamId; }
            public char[] getPwd() { return passwordForAppleId.toCharArray(); }
            public char[] getP12Pwd() { return p12Pwd.toCharArray(); }
        };

        DevPortalClient devPortal = new DevPortalClient(null);
        AppleAccount account = devPortal.createP12(credentials);
        System.out.println("Path to p12: " + account.getP12Path());
    }

    @Override
    public String getFailureString() {
        return  "Failed to create p12 from developer teamId: " + teamId;
    }

    @Override
    public String getOperationString() {
        return   "Creating p12 from developer teamId: " + teamId;
    }

    @Override
    public void parseParamas() {
        // The command must be registered under CREATE_P12 before parse so the flags are bound to
        // this object's fields.
        commander.addCommand(COMMANDS.CREATE_P12.toString(), this);
        commander.parse(getArgs());

        // A value missing or empty after parsing is read from the console, the password through
        // Checks.readPassword, and stored as a String.
        if (appleId == null || appleId.isEmpty()) {
            System.out.println("Apple ID:");
            appleId = Checks.readLine();
            validateNullOrEmpty(appleId, "Apple ID is empty");
        }

        if (passwordForAppleId == null || passwordForAppleId.isEmpty()) {
            System.out.println("Password:");
            passwordForAppleId = String.valueOf(Checks.readPassword());
            validateNullOrEmpty(passwordForAppleId, "Password is empty");
        }
    }

    @Override
    public void validateParamas() {
        // Only the two required flags are checked here; the Apple ID and password are checked only
        // in parseParamas, and only when they had to be prompted for.
        validateNullOrEmpty(teamId, "Team Id is empty");
        validateNullOrEmpty(p12Pwd, "Password for p12 is empty");
    }


    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        OptionBuilder.withDescription("TeamId");
        // hasArg and withArgName make the help show the option followed by its argument name, as
        // in -teamId <teamId>.
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("teamId");
        options.addOption(OptionBuilder.create("teamId"));
        OptionBuilder.withDescription("Password for saving the p12 file");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("p12Pwd");
        options.addOption(OptionBuilder.create("p12Pwd"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.CREATE_P12 + " -teamId <team id> -p12Pwd <p12 password> [-verbose]", "Creating p12 from developer team", options, "");
    }
}
