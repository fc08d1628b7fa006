package org.eclipse.rdf4j.query.algebra.evaluation.function.hash;

/**
 * SPARQL {@code SHA256}: the SHA-256 digest of a string, in hexadecimal.
 */
public class SHA256 extends HashFunction {

	public SHA256() {
		super("SHA-256", "sha256");
	}
}
