/*
 * Names five kinds of request exception as enum constants, with no fields or behaviour.
 */
package com.torlelin.image.agent.cloudserver;

enum DeviceCategory {
    InterruptedRequestException,
    RemoteAccessRequestException,
    ExecutionRequestException,
    TimeoutRequestException,
    RequestException
}
