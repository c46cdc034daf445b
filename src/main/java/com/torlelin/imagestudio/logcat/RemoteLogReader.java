/*
 * Reader thread for a RemoteAgentLogBuffer. It deserialises LogLine objects from the agent socket,
 * turns each into a ddmlib LogCatMessage and passes it to every listener of the owner. It runs
 * until the owner's stopped flag is set, which happens on a null object, an IOException or any
 * other exception. On exit it closes the socket and stream and calls the owner's stopSource.
 */
package com.torlelin.imagestudio.logcat;

import com.android.ddmlib.Log;
import com.android.ddmlib.logcat.LogCatHeader;
import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatTimestamp;
import com.torlelin.cloudagent.api.LogLine;
import com.torlelin.device.android.LogCatListener2;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class RemoteLogReader extends Thread{

    protected Socket socket;
    private ObjectInputStream inputStream;
    final RemoteAgentLogBuffer owner;

    public RemoteLogReader(RemoteAgentLogBuffer owner, Socket s){
        super();
        this.owner=owner;
        this.socket = s;
    }

    @Override
    public void run() {
        try {
            while (!owner.stopped.get()) {
                try {
                    // A new ObjectInputStream is built for every object, so the agent must send a
                    // fresh stream header before each one.
                    inputStream = openLogStream();
                    Object obj = inputStream.readObject();
                    // A null object ends the loop, because stopped is set before continue re-tests
                    // the condition.
                    if (obj == null) {
                        owner.log.warn("Unable to read log from remote agent - null");
                        owner.stopped.set(true);
                        continue;
                    }
                    // An allowed but different object, such as a java.lang.String, fails this cast
                    // and ends the loop through the generic handler.
                    LogLine line = (LogLine) obj;
                    LogCatHeader header = new LogCatHeader(
                            Log.LogLevel.getByString(line.severityLevel), Integer.valueOf(line.pid),
                            Integer.valueOf(line.tid), line.appName, line.tag,
                            LogCatTimestamp.fromString(line.timeStamp));
                    LogCatMessage m = new LogCatMessage(header, String.valueOf(line.getMessage()));
                    for (LogCatListener2 l : owner.listeners)
                        l.onLogCatMessage(m);
                } catch (IOException e) {
                    // An error after stop was requested is expected from the closed socket and is
                    // not logged.
                    if (!owner.stopped.get())
                        owner.log.error("Logger reader exception", e);
                    owner.stopped.set(true);
                } catch (Exception ex) {
                    owner.log.error("Unexpected exception caught", ex);
                    owner.stopped.set(true);
                }
            }
        } finally {
            closeStreams();
            // The stop call sets stopped, interrupts this thread and asks the agent to stop its
            // logger; it also runs when the loop ended on its own.
            owner.stopSource();
        }
    }

    private ObjectInputStream openLogStream() throws IOException {
        return new ObjectInputStream(socket.getInputStream()) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Any class outside the allow-list raises InvalidClassException, an IOException,
                // which ends the loop.
                if (!isLogLineClass(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "Unexpected class in log stream");
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * "[I" strips to "I" and passes as a primitive array. "[Ljava.lang.String;" strips to
     * "java.lang.String" and passes. "java.util.Date" is rejected.
     */
    private static boolean isLogLineClass(String name) {
        String n = name;
        boolean array = n.startsWith("[");
        while (n.startsWith("["))
            n = n.substring(1);
        if (array && n.length() == 1)
            return true;
        if (array && n.startsWith("L") && n.endsWith(";"))
            n = n.substring(1, n.length() - 1);
        // Only top-level java.lang classes pass; "java.lang.reflect.Method" has a further dot and
        // is checked against the LogLine package instead.
        if (n.startsWith("java.lang.") && n.indexOf('.', "java.lang.".length()) < 0)
            return true;
        // Passes any class whose name starts with LogLine's package name plus the trailing dot.
        return n.startsWith(LogLine.class.getName().substring(0, LogLine.class.getName().lastIndexOf('.') + 1));
    }

    private void closeStreams(){
        IOUtils.closeQuietly(this.inputStream);
        IOUtils.closeQuietly(this.socket);
    }

}
