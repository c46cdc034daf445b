/*
 * Marks a field with the index of the call argument to copy into it. Runtime retention lets
 * reflection read the index.
 */
package com.torlelin.image.agent.controller.wrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ArgumentIndex {
    int value();
}
