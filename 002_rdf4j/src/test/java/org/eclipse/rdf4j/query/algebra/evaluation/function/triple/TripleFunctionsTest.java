/*
 * Tests the triple term functions through the function registry: building a triple term, testing
 * whether a value is one, and taking it apart into subject, predicate and object. It also checks
 * that a literal subject and a non-triple argument are refused.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.triple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.junit.jupiter.api.Test;

/**
 * The triple term functions, called by IRI through the registry.
 */
class TripleFunctionsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private static Value call(String name, Value... args) {
		return FunctionRegistry.getInstance().get(FN.NAMESPACE + name).orElseThrow().evaluate(VF, args);
	}

	@Test
	void buildAndTakeApartTripleTerms() {
		IRI s = VF.createIRI("urn:s");
		IRI p = VF.createIRI("urn:p");
		// The result must equal a triple term built directly from the same three parts.
		Value triple = call("triple", s, p, VF.createLiteral("o"));
		assertEquals(VF.createTripleTerm(s, p, VF.createLiteral("o")), triple);
		assertEquals(VF.createLiteral(true), call("istriple", triple));
		assertEquals(VF.createLiteral(false), call("istriple", s));
		assertEquals(s, call("subject", triple));
		assertEquals(p, call("predicate", triple));
		assertEquals(VF.createLiteral("o"), call("object", triple));
	}

	@Test
	void refuseWrongKindsOfTerms() {
		// A literal cannot be the subject of a triple term.
		assertThrows(ValueExprEvaluationException.class,
				() -> call("triple", VF.createLiteral("s"), VF.createIRI("urn:p"), VF.createLiteral("o")));
		// `subject` refuses a value that is not a triple term.
		assertThrows(ValueExprEvaluationException.class, () -> call("subject", VF.createIRI("urn:s")));
	}
}
