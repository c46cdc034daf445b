/*
 * Creates a provisioning profile for one developer team, optionally with devices read from a file,
 * and saves it to disk. parseParamas parses the flags and prompts for a missing Apple ID or
 * password. validateParamas checks all four values and turns the devices path into
 * devicesListFile, which act reads, so it must run before act. act reads the devices with
 * Checks.readDevices, asks DevPortalClient.createProfile for the profile, and writes its encoded
 * content through an AppleAccount keyed by Apple ID and team ID.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.DevPortalClient;
import com.torlelin.device.ios.profile.devportal.accounts.AccountKey;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.cli.util.Checks;
import com.torlelin.device.ios.profile.devportal.spi.Credentials;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xign.client.entity.profile.ADPProfile;

public class ProfileCommand extends Command {

    private static Logger _log = LoggerFactory.getLogger(ProfileCommand.class);

    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;
    @Parameter(names = "-password", description = "Password", required = false)
    public String passwordForAppleId;
    @Parameter(names = "-teamId", description = "Team ID", required = true)
    public String teamId;
    @Parameter(names = "-devicesPath", description = "path to devices file", required = true)
    public String pathToDevices;

    /**
     * Stays null until validateParamas has confirmed the devices path exists; act reads the
     * devices from it.
     */
    private File devicesListFile = null;
    
    
    @Override
    public void act() {
        // Only the Apple ID, team ID and account password are supplied here, unlike the p12
        // command; the getters read the fields when called.
        Credentials credentials = new Credentials() {
            public String getAppleId() { return appleId; }
            public String getTeamId() { return teamId; }
            public char[] getPwd() { return passwordForAppleId.toCharArray(); }
        };

        DevPortalClient devPortal = new DevPortalClient(null);
        List devices = Checks.readDevices(devicesListFile);
        // A null or empty device list does not stop the command; it only prints a notice and the
        // profile is requested with that list as is.
        if (devices == null || devices.isEmpty()) {
            System.out.println("devices file is empty, creating provisioning profile without adding devices");
        }
        ADPProfile adpProfile = devPortal.createProfile(credentials, devices);
        // The AppleAccount is keyed by the same Apple ID and team ID that made the request.
        AppleAccount account = new AppleAccount(AccountKey.of(credentials.getAppleId(), credentials.getTeamId()));
        // The file name is the profile's UUID plus .mobileprovision, so a UUID of abc-123 gives
        // abc-123.mobileprovision; the printed path is the File returned by writeProfile.
        File profileFile = account.writeProfile(adpProfile.encodedProfile, adpProfile.UUID + ".mobileprovision");
        System.out.println("Path to profile with uuid: " + adpProfile.UUID + " is: " + profileFile);
    }

    @Override
    public String getFailureString() {
        return  "Failed to create provisioning profile from developer teamId: " + teamId;
    }

    @Override
    public String getOperationString() {
        return   "Creating provisioning profile from developer teamId: " + teamId;
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.PROFILE.toString(), this);
        commander.parse(getArgs());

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
        validateNullOrEmpty(appleId, "Apple ID is empty");
        validateNullOrEmpty(passwordForAppleId, "Password is empty");
        validateNullOrEmpty(teamId, "Team Id is empty");
        validateNullOrEmpty(pathToDevices, "Path to devices list is empty");

        // Only existence is checked; the file's content is left for Checks.readDevices to read in
        // act.
        devicesListFile = new File(pathToDevices);
        if(!devicesListFile.exists()){
            // InvalidParameterException is an unchecked exception, so validateParamas needs no
            // throws clause.
            throw new InvalidParameterException("Devices list file is not exist");
        }
    }


    public static void printHelp(){
        System.out.println();
        Options options = new Options();
        OptionBuilder.withDescription("TeamId");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("teamId");
        options.addOption(OptionBuilder.create("teamId"));

        OptionBuilder.withDescription("Path to details of devices to be added to profile (the format is udid,deviceName)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("devicesPath");
        options.addOption(OptionBuilder.create("devicesPath"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(150);
        formatter.printHelp(COMMANDS.PROFILE + " -teamId <team id> -devicesPath <path to devices file> [-verbose]", "Creating provisioning profile from developer team", options, "");
    }

}
