package org.eclipse.rdf4j.query.algebra.evaluation.function.hash;

/**
 * SPARQL {@code SHA1}: the SHA-1 digest of a string, in hexadecimal.
 */
public class SHA1 extends HashFunction {

	public SHA1() {
		super("SHA-1", "sha1");
	}
}
