/*
 * Marks a command handler class with the command names it serves. The registry reads the names at
 * run time while scanning, and each name may be claimed only once.
 */
package com.torlelin.image.agent.controller.wrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HandlerCommand {
    String[] commandNames();
}
