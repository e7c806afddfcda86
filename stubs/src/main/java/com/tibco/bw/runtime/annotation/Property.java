// Stand-in for the process engine's runtime API (the engine is not served by any registry).
package com.tibco.bw.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field that the engine fills from the activity's configuration. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

	/** The configuration name; the field's name when empty. */
	String name() default "";
}
