/*
 * Tests the SPARQL hash functions through the function registry. The expected results are
 * lowercase hexadecimal digests returned as plain literals, for both simple and xsd:string input.
 * The tests also show that language-tagged and non-string arguments are refused.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.junit.jupiter.api.Test;

/**
 * SPARQL's hash functions, called by IRI through the registry.
 */
class HashFunctionsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private static Value call(String name, Value... args) {
		return FunctionRegistry.getInstance().get(FN.NAMESPACE + name).orElseThrow().evaluate(VF, args);
	}

	@Test
	void hashTheUtf8OfAString() {
		// A simple literal and an explicit xsd:string (next assertion) are both accepted; each
		// digest is expected as a plain string literal.
		assertEquals(VF.createLiteral("900150983cd24fb0d6963f7d28e17f72"), call("md5", VF.createLiteral("abc")));
		assertEquals(VF.createLiteral("a9993e364706816aba3e25717850c26c9cd0d89d"),
				call("sha1", VF.createLiteral("abc", CoreDatatype.XSD.STRING)));
		assertEquals(VF.createLiteral("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
				call("sha256", VF.createLiteral("abc")));
	}

	@Test
	void refuseLanguageTaggedAndNonStringArguments() {
		// A language-tagged string is refused even though its text is the same.
		assertThrows(ValueExprEvaluationException.class, () -> call("sha512", VF.createLiteral("abc", "en")));
		// A numeric literal is refused rather than hashed as text.
		assertThrows(ValueExprEvaluationException.class, () -> call("sha384", VF.createLiteral(1)));
	}
}
