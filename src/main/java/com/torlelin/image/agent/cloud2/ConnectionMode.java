/*
 * Three int constants, 1 to 3, with no other members.
 */
package com.torlelin.image.agent.cloud2;

public final class ConnectionMode {
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
}
