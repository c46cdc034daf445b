/*
 * Reports command failures and prints the combined help screen. The three exception printers share
 * one shape: the command's failure string and a Command.Status value go to standard output, the
 * exception message goes to standard error, and the full exception is logged as a warning. They
 * differ only in the status they print, which tells invalid parameters, timeouts and other
 * failures apart.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintOuts {

    private static Logger _log = LoggerFactory.getLogger(PrintOuts.class);

    public static void printParameterException(Command command, Exception exception) {
        System.out.println("-- Error: " + command.getFailureString());
        System.out.println("\t" + Command.Status.ERR_INVALID_PARAMETER);
        System.err.println("\t" + exception.getMessage());
        _log.warn( "Parameter Exception", exception);
    }


    public static void printTimeOutException(Command command, TimeoutException exception) {
        System.out.println("-- Error: " + command.getFailureString());
        System.out.println("\t" + Command.Status.ERR_TIMEOUT);
        System.err.println("\t" + exception.getMessage());
        _log.warn( "Timeout Exception", exception);
    }

    public static void printException(Command command, Exception exception) {
        System.out.println("-- Error: " + command.getFailureString());
        System.out.println("\t" + Command.Status.ERR_OPERATION_FAILED);
        System.err.println("\t" + exception.getMessage());
        _log.warn( "Exception", exception);
    }


    /**
     * Help sections print in this fixed order after a header carrying Cli.VERSION.
     */
    public static void printHelp(){

        printHeader();
        HelpCommand.printHelpHelp();
        VersionCommand.printHelpVersion();
        ListTeamsCommand.printHelp();
        P12Command.printHelp();
        ProfileCommand.printHelp();
        DefCommand.printHelp();
        LogsPathCommand.printHelp();
    }

    private static void printHeader() {
        System.out.println();
        System.out.println("------ xdef " + Cli.VERSION + " ------");
        System.out.println();
    }
}
