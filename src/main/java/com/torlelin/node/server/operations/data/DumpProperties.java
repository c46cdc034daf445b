/*
 * A command named "dump" that adds no fields of its own.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class DumpProperties extends Command{

    public DumpProperties() {
        super("dump");
    }
}
