/*
 * Lists the adb command words as string arrays, grouped into nested enums by the words that come
 * before them. Each constant gives getCurr, the words after the group's prefix. Each nested enum
 * overrides getPrefix with its leading words, such as "shell" or "shell", "dumpsys", while the
 * top-level constants do not override it. Read prefix first and then curr: Shell.PM.LIST_PACKAGES
 * spells shell pm list packages, and Forward.REMOVE spells forward --remove.
 */
package com.torlelin.device.android.adbUtils;

import com.torlelin.device.android.IADBCommand;
import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public enum ADBCommand implements IADBCommand {
    DEVICES         			("devices"),
    PULL                        ("pull"),
    PUSH                        ("push"),
    LOGCAT                      ("logcat"),
    REBOOT                      ("reboot"),
    WAIT_FOR_DEVICE             ("wait-for-device"),
    KILL_SERVER                 ("kill-server"),
    INSTALL                     ("install");


    /**
     * The varargs constructor allows multi-word commands. getCurr hands out this same array rather
     * than a copy, so a caller that changes it changes the constant for every user.
     */
    private final String[] curr;
    ADBCommand(String ...curr) {this.curr = curr;}
    public String[] getCurr() {return curr;}

    @DontObfuscate
    public enum Emu implements IADBCommand {
        HELP       ("help"),
        KILL       ("kill");

        /**
         * Unlike the other groups, this prefix word is an instance field, so each constant holds
         * its own copy of "emu".
         */
        final String EMU = "emu";
        private final String[] curr;
        Emu(String ...curr) {this.curr = curr;}
        @Override public String[] getPrefix() {
            return new String[] {EMU};
        }
        public String[] getCurr() {
            return curr;
        }
    }
    @DontObfuscate
    public enum Forward implements IADBCommand {
        /**
         * FORWARD carries no option word. Its getCurr returns null rather than an empty array, so
         * callers must handle null before joining words.
         */
        FORWARD     (null),
        LIST        ("--list"),
        REMOVE      ("--remove"),
        REMOVE_ALL  ("--remove-all")

        ;
        private static final String FORWARD_PREF = "forward";

        private final String command;

        Forward(String command){
            this.command = command;
        }

        @Override public String[] getPrefix() {
            return new String[] {FORWARD_PREF};
        }

        @Override public String[] getCurr() {
            return (command == null) ? null : new String[] {command};
        }
    }

    @DontObfuscate
    public static enum Shell implements IADBCommand {
        NETSTAT("netstat"),
        PS("ps"),
        KILL("kill"),
        GETPROP("getprop"),
        CHMOD("chmod"),
        SH("sh"),
        RM("rm"),
        INPUT_KEYEVENT("input", "keyevent"),
        CP("cp"),
        MD5("md5sum"),
        CAT("cat"),
        IP_ADDR("ip", "addr")

        ;


        /**
         * Protected, so that the nested enums below can begin their own prefixes with "shell".
         */
        protected static final String SHELL  = "shell";

        private final String[] curr;
        Shell(String ...curr) {this.curr = curr;}
        @Override       public String[] getCurr() {return curr;}
        @Override       public String[] getPrefix() {return new String[] {SHELL};}

        @DontObfuscate
        public static enum Dumpsys implements IADBCommand {
            PACKAGE("package"),
            /**
             * The two words give shell dumpsys activity activities, not just shell dumpsys
             * activity.
             */
            ACTIVITY("activity", "activities"),
            WINDOW("window", "windows"),
            SURFACE_FLINGER("SurfaceFlinger"),
            BATTERY("battery"),
            INPUT_METHOD("input_method");

            private static final String DUMPSYS = "dumpsys";

            private final String[] curr;
            Dumpsys(String ...curr) {this.curr = curr;}
            @Override       public String[] getCurr() {return curr;}
            @Override       public String[] getPrefix() {return new String[] {SHELL, DUMPSYS};}
        }

        @DontObfuscate
        public static enum PM implements IADBCommand {
            LIST_PACKAGES("list", "packages"),
            LIST_INSTRUMENTATION("list", "instrumentation"),
            UNINSTALL("uninstall"),
            CLEAR("clear")
            ;
            private static final String PM = "pm"  ;


            private final String[] curr;
            PM(String ...curr) {this.curr = curr;}
            @Override       public String[] getCurr() {return curr;}
            @Override       public String[] getPrefix() {return new String[] {SHELL, PM};}
        }

        @DontObfuscate
        public static enum AM implements IADBCommand {
            START("start"),
            FORCE_STOP("force-stop"),
            /**
             * AM.KILL yields shell am kill, while Shell.KILL yields shell kill; the enclosing enum
             * decides which one is meant.
             */
            KILL("kill"),
            BROADCAST("broadcast"),
            INSTRUMENT("instrument"),
            START_SERVICE("startservice")
            ;
            private static final String AM = "am"  ;


            private final String[] curr;
            AM(String ...curr) {this.curr = curr;}
            @Override       public String[] getCurr() {return curr;}
            @Override       public String[] getPrefix() {return new String[] {SHELL, AM};}
        }

        @DontObfuscate
        public static enum  AppOps implements IADBCommand {
            SET("set"),
            GET("get")
            ;
            private static final String APPOPS = "appops"  ;


            private final String[] curr;
            AppOps(String ...curr) {this.curr = curr;}
            @Override       public String[] getCurr() {return curr;}
            @Override       public String[] getPrefix() {return new String[] {SHELL, APPOPS};}
        }

        @DontObfuscate
        public static enum Settings {;
            private static final String SETTINGS  = "settings";

            @DontObfuscate
            public static enum Get implements IADBCommand {
                GLOBAL("global"),
                SECURE("secure")
                ;

                private static final String GET = "get";
                private final String[] curr;
                Get(String ...curr) {this.curr = curr;}
                @Override       public String[] getCurr() {return curr;}
                /**
                 * Example: GLOBAL spells shell settings get global.
                 */
                @Override       public String[] getPrefix() {return new String[] {SHELL, SETTINGS, GET};}

            }

            @DontObfuscate
            public static enum Put implements IADBCommand {
                GLOBAL("global"),
                SECURE("secure"),
                /**
                 * Put has SYSTEM, which Get lacks, so reads of the system table have no constant
                 * here.
                 */
                SYSTEM("system")
                ;

                private static final String PUT = "put";
                private final String[] curr;
                Put(String ...curr) {this.curr = curr;}
                @Override       public String[] getCurr() {return curr;}
                @Override       public String[] getPrefix() {return new String[] {SHELL, SETTINGS, PUT};}
            }
        }

    }

}
