/*
 * The three states that ScheduledMonitor.setState maps to its live, no-reservation and no-devices
 * delays.
 */
package com.torlelin.image.agent.cloudserver;

public enum MonitorState {
    Live,
    NoReservation,
    NoDevices
}
