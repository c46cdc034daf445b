/*
 * Runtime method annotation: AgentHandlerMapping refuses to expose any method that carries it as
 * an XML-RPC handler.
 */
package com.torlelin.image.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface HandlerExclusion {
}
