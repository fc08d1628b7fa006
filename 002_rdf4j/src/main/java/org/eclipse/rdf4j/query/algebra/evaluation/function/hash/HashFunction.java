/*
 * Subclasses supply only a MessageDigest algorithm name and a function name; evaluate keeps
 * nothing between calls and takes a fresh digest object each time, so the two final fields are the
 * only state.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base of SPARQL's hash functions: the digest of the UTF-8 bytes of a simple or {@code xsd:string} literal (a
 * language-tagged one is an error), as lower-case hexadecimal in a simple literal.
 */
abstract class HashFunction implements Function {

	/**
	 * Standard name handed to MessageDigest.getInstance, such as SHA-256; an unknown name shows up
	 * only at evaluation.
	 */
	private final String algorithm;

	private final String name;

	HashFunction(String algorithm, String name) {
		this.algorithm = algorithm;
		this.name = name;
	}

	@Override
	public String getURI() {
		return FN.NAMESPACE + name;
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// A language-tagged literal has a core datatype other than xsd:string, so this one check
		// rejects it together with IRIs, blank nodes and other typed literals.
		if (!(args[0] instanceof Literal literal) || literal.getCoreDatatype() != CoreDatatype.XSD.STRING) {
			throw FunctionArgs.typeError(this, args[0], "a simple literal or xsd:string");
		}
		try {
			byte[] digest = MessageDigest.getInstance(algorithm)
					.digest(literal.getLabel().getBytes(StandardCharsets.UTF_8));
			// HexFormat.of() writes lower-case digits, two per byte: a 16-byte MD5 digest becomes
			// 32 characters, a 32-byte SHA-256 digest 64.
			return valueFactory.createLiteral(HexFormat.of().formatHex(digest));
		} catch (NoSuchAlgorithmException e) {
			throw new ValueExprEvaluationException(algorithm + " is not available", e);
		}
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
