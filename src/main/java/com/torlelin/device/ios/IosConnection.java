package com.torlelin.device.ios;

import java.io.IOException;
import java.net.Socket;

public interface IosConnection {
    void connect(String sessionId, int mode, String extraInfo);
    String getSessionId();
    void close();
    Socket openSocket(String appType, int mode);
    /** The JSON meta-data of the sliced screen image stream (port, quality, size). */
    String getOneSlicedImage() throws IOException;
}
