package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.security.InvalidParameterException;
import java.util.concurrent.TimeoutException;

/**
 * One command of the developer portal command line: it registers itself with the parser, reads
 * its options from the arguments (the first argument is the command name), checks them and acts.
 */
public abstract class Command {

    public enum COMMANDS {
        HELP("help"),
        VERSION("version"),
        LIST_Teams("listTeams"),
        CREATE_P12("createP12"),
        PROFILE("profile"),
        DEF("def"),
        LOG_PATH("logsPath");

        private final String name;

        COMMANDS(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Status {
        OK,
        ERR_INVALID_PARAMETER,
        ERR_TIMEOUT,
        ERR_OPERATION_FAILED
    }

    protected final JCommander commander = new JCommander();

    @Parameter(names = {"-v", "-verbose"}, description = "Verbose", required = false)
    public boolean verbose = false;

    private String[] args = new String[0];

    public abstract void act();

    public abstract String getFailureString();

    public abstract String getOperationString();

    public abstract void parseParamas();

    public abstract void validateParamas();

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    protected void validateNullOrEmpty(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new InvalidParameterException(message);
        }
    }

    /**
     * The command of that name; an unknown name gives UnSupportedCommand.
     */
    public static Command create(String name) {
        if (COMMANDS.HELP.toString().equals(name)) {
            return new HelpCommand();
        } else if (COMMANDS.VERSION.toString().equals(name)) {
            return new VersionCommand();
        } else if (COMMANDS.LIST_Teams.toString().equals(name)) {
            return new ListTeamsCommand();
        } else if (COMMANDS.CREATE_P12.toString().equals(name)) {
            return new P12Command();
        } else if (COMMANDS.PROFILE.toString().equals(name)) {
            return new ProfileCommand();
        } else if (COMMANDS.DEF.toString().equals(name)) {
            return new DefCommand();
        } else if (COMMANDS.LOG_PATH.toString().equals(name)) {
            return new LogsPathCommand();
        }
        return new UnSupportedCommand();
    }

    /**
     * Parses, checks and acts; a failure is printed through PrintOuts and given as the status.
     */
    public Status run() {
        try {
            parseParamas();
            validateParamas();
            if (getOperationString() != null) {
                System.out.println("-- " + getOperationString());
            }
            act();
            return Status.OK;
        } catch (ParameterException | InvalidParameterException e) {
            PrintOuts.printParameterException(this, e);
            return Status.ERR_INVALID_PARAMETER;
        } catch (Exception e) {
            if (e instanceof TimeoutException) {
                PrintOuts.printTimeOutException(this, (TimeoutException) e);
                return Status.ERR_TIMEOUT;
            }
            PrintOuts.printException(this, e);
            return Status.ERR_OPERATION_FAILED;
        }
    }
}
