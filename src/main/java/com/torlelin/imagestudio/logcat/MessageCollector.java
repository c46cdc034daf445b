/*
 * Collects logcat messages that pass a LogCatTimeFilter: those not excluded by tag and after the
 * start time. getMessages returns the same ArrayList that onLogCatMessage keeps adding to, not a
 * copy.
 */
package com.torlelin.imagestudio.logcat;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.device.android.LogCatListener2;
import com.torlelin.device.android.LogCatTimeFilter;

import java.util.ArrayList;
import java.util.List;

public class MessageCollector implements LogCatListener2 {

    private LogCatTimeFilter deviceFilter = null;
    private List<LogCatMessage> messages = new ArrayList<LogCatMessage>();

    public MessageCollector(LogCatTimeFilter deviceFilter)

    {
        this.deviceFilter = deviceFilter;
    }

    @Override
    public void onLogCatMessage(LogCatMessage message) {
        if (!deviceFilter.isTagExcluded(message) && deviceFilter.isAfterStart(message)) {
            messages.add(message);
        }
    }

    public List<LogCatMessage> getMessages() {
        return messages;
    }

}
