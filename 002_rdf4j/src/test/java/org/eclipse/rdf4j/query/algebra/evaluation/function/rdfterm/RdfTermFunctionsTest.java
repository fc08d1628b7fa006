/*
 * Tests the SPARQL term constructors through the function registry: building typed and
 * language-tagged literals from plain strings, and generating UUID terms. It also checks that a
 * tagged or typed lexical form, or an empty tag, is refused.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.junit.jupiter.api.Test;

/**
 * SPARQL's term constructors, called by IRI through the registry.
 */
class RdfTermFunctionsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private static Value call(String name, Value... args) {
		return FunctionRegistry.getInstance().get(FN.NAMESPACE + name).orElseThrow().evaluate(VF, args);
	}

	@Test
	void buildTerms() {
		// The datatype argument is passed as the xsd:integer IRI itself.
		assertEquals(VF.createLiteral("123", CoreDatatype.XSD.INTEGER),
				call("strdt", VF.createLiteral("123"), CoreDatatype.XSD.INTEGER.getIri()));
		assertEquals(VF.createLiteral("chat", "fr"), call("strlang", VF.createLiteral("chat"), VF.createLiteral("fr")));
		// UUID results are IRIs of the form urn:uuid: followed by 36 hex digits and dashes.
		assertTrue(call("uuid").stringValue().matches("urn:uuid:[0-9a-f-]{36}"));
		// Two calls give different strings.
		assertNotEquals(call("struuid"), call("struuid"));
	}

	@Test
	void refuseTaggedOrTypedLexicalForms() {
		// A language-tagged string cannot take a datatype.
		assertThrows(ValueExprEvaluationException.class,
				() -> call("strdt", VF.createLiteral("1", "en"), CoreDatatype.XSD.INTEGER.getIri()));
		// An already typed literal cannot take a language tag.
		assertThrows(ValueExprEvaluationException.class,
				() -> call("strlang", VF.createLiteral("1", CoreDatatype.XSD.INTEGER), VF.createLiteral("en")));
		// An empty language tag is refused.
		assertThrows(ValueExprEvaluationException.class,
				() -> call("strlang", VF.createLiteral("a"), VF.createLiteral("")));
	}
}
