/*
 * Feeds a LogCatBuffer from a logcat stream. Each message that the LogCatTimeFilter does not
 * exclude by tag, and that passes its isAfterStart check, is formatted by LogCatFormatter and
 * appended to the owner buffer.
 */
package com.torlelin.imagestudio.logcat;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.device.android.LogCatFormatter;
import com.torlelin.device.android.LogCatListener2;
import com.torlelin.device.android.LogCatTimeFilter;

public class DeviceLogFilterListener implements LogCatListener2 {

    private final LogCatTimeFilter filter ;
	final LogCatBuffer owner;
    public DeviceLogFilterListener( LogCatBuffer owner, String appName, String ... requiredTags)
    {
    	this.owner=owner;
        filter = new LogCatTimeFilter(  appName,requiredTags);
    }

      public void onLogCatMessage( LogCatMessage msg )
        {
            if (filter.isTagExcluded(msg )) return;
            if (filter.isAfterStart(msg))
            {
                owner.addMessage(LogCatFormatter.formatMessage(msg));
            }

        }

}
