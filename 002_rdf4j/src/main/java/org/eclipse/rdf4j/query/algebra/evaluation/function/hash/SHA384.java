package org.eclipse.rdf4j.query.algebra.evaluation.function.hash;

/**
 * SPARQL {@code SHA384}: the SHA-384 digest of a string, in hexadecimal.
 */
public class SHA384 extends HashFunction {

	public SHA384() {
		super("SHA-384", "sha384");
	}
}
