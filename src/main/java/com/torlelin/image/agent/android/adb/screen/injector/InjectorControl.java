/*
 * Input and control operations that a screen injector exposes: touch and drag gestures, text
 * entry, the injecting flag, a frame callback, and shell commands that return their output.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

public interface InjectorControl {

	public abstract void touch(int x, int y, com.android.monkeyrunner.a type);

	public abstract void drag(int startX, int startY, int endX, int endY, int steps, long duration);

	public abstract boolean isInjecting();

	public abstract void setInjecting(boolean injecting);

    public abstract void setCallback(FrameListener l);

    public abstract void sendText(String text, int x, int y, boolean flag);

    public abstract String executeCommand(String command, int timeout);
}
