/*
 * Command codes for the agent, each constant carrying the int that getValue returns.
 */
package com.torlelin.image.agent.appiphone;

public enum AgentCommand
{
    Disconnect(0),
    SetCaptureMode(1),
    HomeDown(2),
    HomeUp(3),
    LockDown(4),
    LockUp(5),
    TouchBegin(6),
    TouchMove(7),
    TouchEnd(8),
    /**
     * Shares value 1 with SetCaptureMode, so the number alone cannot tell these two apart.
     */
    ScreenUpdate(1),
    KeySend(9),
    KeyPress(10),
    LongClick(11),
    GetVersion(12),
    /**
     * No constant takes 13; numbering jumps from 12 to 14.
     */
    GetDump(14),
    ChangeOrientation(15),
    GetOrientation(16),
    OpenApplication(17),
    CloseApplication(18),
    RequestScreenUpdate(19),
    RequestDeltaUpdate(20),
    RequestMonitorData(21),
    RequestMonitorApplicationState(22),
    HybridClearCache(23),
    SetFrameRate(24),
    SetQuality(25),
    infoPlist(26),
    ForceTouchBegin(27),
    ForceTouchMove(28);

    int value;

    AgentCommand(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
