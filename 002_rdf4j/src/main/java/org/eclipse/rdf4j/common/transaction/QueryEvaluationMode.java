package org.eclipse.rdf4j.common.transaction;

/**
 * How strictly queries follow the SPARQL specification when comparing and operating on values.
 */
public enum QueryEvaluationMode {

	/** Only what the specification defines; operations on unknown datatypes are errors. */
	STRICT,

	/** The specification extended with comparisons and operations on more datatypes. */
	STANDARD
}
