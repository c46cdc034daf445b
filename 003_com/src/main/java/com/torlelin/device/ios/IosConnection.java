package com.torlelin.device.ios;

import java.net.Socket;

public interface IosConnection {
    void connect(String sessionId, int mode, String extraInfo);
    String getSessionId();
    void close();
    Socket openSocket(String appType, int mode);
}
