/*
 * HTTP verbs a CommandRequest can carry; the enum is visible only inside this package.
 */
package com.torlelin.image.agent.appium.backend.commands;

enum HttpMethod {
    GET,
    POST,
    DELETE
}
