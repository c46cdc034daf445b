package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.xmlgen.Type$VariantType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods that getExposedMethodsMap exposes. Runtime retention is required because the marks
 * are found by reflection.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface AbstractTestableObject$FunctionMeta {
	public abstract String description();
	
	public abstract Type$VariantType returnType() default Type$VariantType.Void;
	
	public abstract boolean hide() default false;
}
