/*
 * Declares an empty public class that holds no constants or members.
 */
package com.torlelin.image.agent;

public class AgentConstants {
}
