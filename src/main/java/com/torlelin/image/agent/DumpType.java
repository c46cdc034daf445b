package com.torlelin.image.agent;

///////////////////////////////////////////////////////////////////////////
//Supported dump types: APP: Application level dump
//                      OUT_APP: Out of application native dump level
public enum DumpType {
    /**
     * WEB is built by DumpProvider from the device's hybrid web dump.
     */
    WEB, APP, OUT_APP
}
