/*
 * Pairs a handler class with its context-and-status constructor. The registry keeps it to create
 * instances and to name the class in duplicate-registration errors.
 */
package com.torlelin.image.agent.controller.wrapper;

import java.lang.reflect.Constructor;

class HandlerInfo {
    final Constructor<?> constructor;
    final Class handlerClass;

    HandlerInfo(Constructor<?> constructor, Class handlerClass) {
        this.constructor = constructor;
        this.handlerClass = handlerClass;
    }
}
