/*
 * A "key" command that carries a single key name, read and set through a plain getter and setter.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class KeyEventProperties extends Command{
    String keyName;

    public KeyEventProperties() {
        super("key");
    }

    public String getKeyName() {
        return keyName;
    }
    public void setKeyName(String keyName){
        this.keyName = keyName;
    }
}
