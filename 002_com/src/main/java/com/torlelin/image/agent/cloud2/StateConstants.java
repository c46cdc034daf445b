package com.torlelin.image.agent.cloud2;

public final class StateConstants {
    public static final int STATE_1 = 1;
}
