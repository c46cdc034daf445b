/*
 * Reports whether one fixed executable exists under Common Files in a Program Files folder. It
 * checks the folders named by the PROGRAMFILES and PROGRAMW6432 environment variables first, then
 * fixed C: drive folders.
 */
package com.torlelin.utils;

import java.io.File;

public class BlackBerryDriverDetector
{

    private static Boolean cachedResult = null;

    public static boolean hasBlackBerryDriver()
    {
        // Only a true result is reused. A false result is worked out again on every call, so a
        // file added later is still found.
        if (cachedResult == null || !cachedResult)
        {

            String programfilesW6432 = System.getenv("PROGRAMW6432");
            String programfiles = System.getenv("PROGRAMFILES");
            String s = "\\Common Files\\Research In Motion\\USB Drivers\\BbDevMgr.exe";
            File f = new File(programfiles + s);
            File fW6432 = new File(programfilesW6432 + s);
            if (f.exists() || fW6432.exists())
            {
                cachedResult = true;
                return cachedResult;
            }

            // These fixed folders still work when the variables are unset, which would otherwise
            // make paths beginning with "null".
            f = new File("C:\\Program Files (x86)" + s);
            fW6432 = new File("C:\\Program Files" + s);
            if (f.exists() || fW6432.exists())
            {
                cachedResult = true;
                return cachedResult;
            }
            cachedResult = false;
        }
        return cachedResult;
    }
}
