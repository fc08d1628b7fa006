package org.eclipse.rdf4j.model;

import java.util.Set;

/**
 * A set of statements with namespace declarations. Pattern arguments that are null match anything; contexts given as
 * an empty array match every context, and a null among them matches the default graph.
 */
public interface Model extends Set<Statement>, NamespaceAware {

	/**
	 * Declares a namespace, replacing any declaration of the same prefix.
	 */
	void setNamespace(String prefix, String name);

	/**
	 * Adds a statement once for each given context, or in the default graph when none is given.
	 */
	boolean add(Resource subject, IRI predicate, Value object, Resource... contexts);

	boolean contains(Resource subject, IRI predicate, Value object, Resource... contexts);

	/**
	 * The statements that match the pattern, as a new model with the same namespaces.
	 */
	Model filter(Resource subject, IRI predicate, Value object, Resource... contexts);

	Set<Resource> subjects();

	Set<Value> objects();

	/**
	 * The contexts of the statements; null stands for the default graph.
	 */
	Set<Resource> contexts();
}
