package com.qualabex.json.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to attempt to restore the parameter type of a collection when it is being
 * restored.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionParameterType {
	/**
	 * The parameter type of the collection.
	 */
	public Class<?> param();
}
