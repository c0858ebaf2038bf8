package org.obberen.cc.strconf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument setter as a parameter that a Configurator sets from a string.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Parameter {
	/**
	 * Names the parameter goes by in a configuration string.
	 */
	String[] name();
	/**
	 * "storage" takes sizes such as 64k or 1m (powers of 1024). Empty parses by the setter's
	 * argument type: int, long, double, boolean or String.
	 */
	String parser() default "";
	String help() default "";
}
