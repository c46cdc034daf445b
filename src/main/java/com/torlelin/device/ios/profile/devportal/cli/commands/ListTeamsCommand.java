/*
 * Lists the developer teams of an Apple ID on the console. parseParamas fills the annotated fields
 * from the arguments and prompts for a missing Apple ID or password, validateParamas re-checks
 * both, and act fetches the teams through DevPortalClient.getTeams. act then prints either each
 * team's own string form or a padded table. printLisTeams sizes the name column from the teams,
 * while teamToString and createHeaderString share fixed widths of 12 and 36 for the ID and program
 * columns so rows line up under the header.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.DevPortalClient;
import com.torlelin.device.ios.profile.devportal.cli.util.Checks;

import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xign.client.entity.team.ADPTeam;

public class ListTeamsCommand extends Command {
    private static Logger _log = LoggerFactory.getLogger(ListTeamsCommand.class);
    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;
    @Parameter(names = "-password", description = "Password", required = false)
    public String password;
    /**
     * Defaults to true and is passed straight to getTeams as its filter flag.
     */
    @Parameter(names = "-filterFreeProgram", description = "Filter Free Provisioning Program", required = false)
    public boolean filterByFreeProvisioningProgram = true;

    @Parameter(names = "-json", description = "Print as json format", required = false)
    public boolean json = false;

    public static final String APPLE_ID = "Apple ID";


    @Override
    public void act() {
        DevPortalClient devPortal = new DevPortalClient(null);
        List<ADPTeam> teamsList = devPortal.getTeams(appleId,password, filterByFreeProvisioningProgram);

        // An empty result prints one line naming the Apple ID and no header; only a non-empty list
        // reaches printLisTeams, so the table code is never called with zero teams from here.
        if(teamsList.isEmpty()){
            System.out.println("No Teams for AppleId: " + appleId );
        }

        else{
            System.out.println("Teams List:");

            // With -json each team is printed through its own toString, one per line, with no
            // padding or numbering.
            if(json){
                teamsList.stream().forEach(team ->
                {
                    System.out.println(team);
                });
            }
            else{
                printLisTeams(teamsList);
            }
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to get teams list for " + appleId;
    }

    @Override
    public String getOperationString() {
        return "Getting developer teams list for: " + appleId;
    }

    @Override
    public void parseParamas() {
        // Registers this object under the LIST_Teams name before parsing, so values given as
        // -appleId, -password and the other flags are bound to these fields.
        commander.addCommand(COMMANDS.LIST_Teams.toString(), this);
        commander.parse(getArgs());

        // Prompting happens only after parsing, so a value supplied on the command line is not
        // asked for again; an empty value counts as missing.
        if (appleId == null || appleId.isEmpty()) {
            System.out.println("Apple ID:");
            appleId = Checks.readLine();
            validateNullOrEmpty(appleId, "Apple ID is empty");
        }

        if (password == null || password.isEmpty()) {
            System.out.println("Password:");
            password = String.valueOf(Checks.readPassword());
            validateNullOrEmpty(password, "Password is empty");
        }
    }

    @Override
    public void validateParamas() {
        validateNullOrEmpty(appleId, "Apple ID is empty");
        validateNullOrEmpty(password, "Password is empty");
    }


    private static StringBuilder createHeaderString(int maxNameLen) {
        StringBuilder header = new StringBuilder();
        header.append("#");
        header.append("\t");
        // The name width comes from printLisTeams, so the header matches each row that
        // teamToString pads with the same width.
        header.append(Checks.pad("- Team Name -", maxNameLen));
        header.append("\t");
        header.append(Checks.pad("- Team ID -", 12));
        header.append("\t");
        header.append(Checks.pad("- Program Name -", 36));
        header.append("\t");

        return header;
    }

    private static String teamToString(ADPTeam team, int nameLen) {
        // The program column shows the name of the team's bestMembership, padded to 36 like its
        // header.
        String teamToPrint = String.format("%s\t%s\t%s\t",
                Checks.pad(team.name, nameLen),
                Checks.pad(team.teamId, 12),
                Checks.pad(team.bestMembership().name.toString(), 36));
        return teamToPrint;
    }


    public static void printLisTeams(List<ADPTeam> teamsList) {
        // name column fits the longest team name, capped at 128
        int maxNameLen = 0;
        // Each name gets two extra characters of room; for names of 5 and 9 characters the width
        // becomes max(7, 11) = 11.
        for (xign.client.entity.team.ADPTeam team : teamsList)
            maxNameLen = Math.max(maxNameLen, team.name.length() + 2);

        // A 200-character name gives 202 before this line and 128 after it.
        maxNameLen = Math.min(maxNameLen, 128);

        System.out.println(createHeaderString(maxNameLen));
        // Row numbers start at 1 and sit under the # column of the header.
        int i = 1;
        for (xign.client.entity.team.ADPTeam team : teamsList) {
            System.out.println(i + "\t" + teamToString(team, maxNameLen));
            i ++;
        }
    }


    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        // OptionBuilder keeps its settings in static state that the next create call consumes, so
        // each withDescription must come directly before its own create.
        OptionBuilder.withDescription("Json format");
        options.addOption(OptionBuilder.create("json"));
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.LIST_Teams + " [-json]  [-verbose]", "Get developer teams list for Apple ID", options, "");
    }


}
