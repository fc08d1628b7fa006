package org.eclipse.rdf4j.query.algebra.evaluation.function.hash;

/**
 * SPARQL {@code MD5}: the MD5 digest of a string, in hexadecimal.
 */
public class MD5 extends HashFunction {

	public MD5() {
		super("MD5", "md5");
	}
}
