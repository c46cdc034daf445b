/*
 * Names of configuration sections, one lowercase constant per section.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public enum ConfigSection {
    server, grid, timeouts, aut, nv, device, reports, clientlog, serverlog
}
