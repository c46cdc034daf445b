/*
 * Names the device-side ports a bridge can connect to; dynamic carries -1 instead of a fixed port.
 */
package com.torlelin.image.agent.iphone.iosbridge;

public enum PortType {
    ssh(22),
    jailbreak(6578),
    old_ui(37265),
    ui(37266),
    web(3001),
    main(6579),
    instrumentation(6580),
    instrumentation2(7654),
    agent(4000),    
    plist_service(62078),
    dynamic(-1);
    
    public int port;
    PortType(int port) {
    	this.port = port;
    }
}
