/*
 * Holds the string keys for launch options: relaunch, instrumented mode, launch arguments and
 * launch environment.
 */
package com.torlelin.device;

public class LaunchOptionKeys {
    public static final String RELAUNCH_OPTION = "relaunch";
    public static final String INSTRUMENTED_OPTION = "instrumented";
    public static final String LAUNCH_ARGS_OPTION = "launch_args";
    public static final String LAUNCH_ENV_OPTION = "launch_env";
}
