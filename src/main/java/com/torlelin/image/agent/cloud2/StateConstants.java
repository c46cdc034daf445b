package com.torlelin.image.agent.cloud2;

public final class StateConstants {
    public static final int STATE_1 = 1;
    /** The cloud server mode: the one mode the agent's devices are reached in (see CloudDevice.CLOUD_MODE). */
    public static final int CLOUD_SERVER = STATE_1;
}
