/*
 * Groups several ConfigProperty annotations on one type; since ConfigProperty names it as its
 * repeatable container, repeated uses get wrapped here, readable at runtime.
 */
package org.eclipse.rdf4j.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for repeated {@link ConfigProperty} annotations.
 *
 * @see ConfigProperty
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ConfigProperties {

	// Holds each repeated ConfigProperty in the order written on the type.
	ConfigProperty[] value();
}
