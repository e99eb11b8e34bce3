package com.qualabex.json.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation which allows fields to have customized names in the JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Json {
	/**
	 * The optional name to override for this field.
	 */
	String name() default "";
}
