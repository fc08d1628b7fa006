package org.eclipse.rdf4j.query.algebra.evaluation.function.hash;

/**
 * SPARQL {@code SHA512}: the SHA-512 digest of a string, in hexadecimal.
 */
public class SHA512 extends HashFunction {

	public SHA512() {
		super("SHA-512", "sha512");
	}
}
