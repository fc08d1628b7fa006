package org.eclipse.rdf4j.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as configurable.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Configurable {

	/**
	 * Description of the configurable type.
	 *
	 * @return description of the configuration
	 */
	public String description() default "";

}
