package org.eclipse.rdf4j.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration annotation to provide metadata about a configuration parameter.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Repeatable(ConfigProperties.class)
public @interface ConfigProperty {

	/**
	 * Predicate name of the property.
	 *
	 * @return predicate for the configurable property
	 */
	public String predicate();

	/**
	 * Description of the property.
	 *
	 * @return description of the configurable property
	 */
	public String description();

	/**
	 * Datatype of the property. Will default to `xsd:string`.
	 *
	 * @return datatype IRI of the configurable property
	 */
	public String datatype() default "http://www.w3.org/2001/XMLSchema#string";

	/**
	 * Expected type of value. Default: literal
	 *
	 * @return type of term expected as value of the configurable property
	 */
	public String valueType() default "literal";

	/**
	 * Examples of the property value.
	 *
	 * @return examples of acceptable values for the property
	 */
	public String[] examples();

	/**
	 * Alternative names of the predicate.
	 *
	 * @return alternative names for the configurable property
	 */
	public String[] aliases() default {};

	/**
	 * Whether the predicate supports multiple values
	 *
	 * @return whether multiple values are supported or not
	 */
	public boolean multiple() default false;

	/**
	 * Whether the predicate is required or not
	 *
	 * @return whether a value is required for this property
	 */
	public boolean required() default false;

	/**
	 * Path for the sub-node containing the parameter, if the parameter is included in a sub-node.
	 *
	 * @return a path containing the subnode
	 */
	public String[] path() default {};

	/**
	 * Whether the property is a parameter family (e.g. indexed property names with variable segments in the parameter
	 * name).
	 *
	 * @return parameter family status of the property
	 */
	public boolean parameterFamily() default false;

	/**
	 * Example used to represent a single family member.
	 *
	 * @return an example of a single member of a parameter family
	 */
	public String examplePredicate() default "";

}
