package com.torlelin.major.tom.interfaces;

import java.util.Map;

/**
 * Reports the current device as a string-to-string map.
 */
public interface StatusService {
    Map<String, String> getStatus();
}
