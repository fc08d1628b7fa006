package org.eclipse.rdf4j.query.algebra.evaluation.function.encoding;

import java.math.BigInteger;
import java.util.zip.CRC32;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ENCF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * {@code encf:crc32} — the CRC-32 checksum of the input's UTF-8 bytes, as an {@code xsd:integer}. CRC-32 is a
 * checksum, not a cryptographic hash.
 */
public class Crc32 extends EncodingFunction {

	@Override
	public String getURI() {
		return ENCF.crc32.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		// A new CRC32 for each call, since the object keeps a running state.
		CRC32 crc = new CRC32();
		// The CRC covers the argument's UTF-8 bytes, so equal strings always give equal checksums.
		crc.update(bytes(args[0]));
		// CRC32 is an unsigned 32-bit value held in a long; BigInteger yields a non-negative xsd:integer.
		return valueFactory.createLiteral(BigInteger.valueOf(crc.getValue()));
	}
}
