/*
 * Tests that IRIs, blank nodes, literals, triple terms and statements compare and hash by content,
 * so values built different ways match in hash sets. They also test that a model's filters treat a
 * null context as the default graph.
 */
package org.eclipse.rdf4j.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Literals;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.Vocabularies;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.junit.jupiter.api.Test;

/**
 * Equality and hash of values, statements and models, as sets and stores rely on them.
 */
class ValueEqualityTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	@Test
	void valuesOfDifferentImplementationsMeetInSets() {
		// Built by the vocabulary helper rather than parsed, yet found in the set under the parsed
		// form, so equals and hashCode agree across implementations.
		IRI constant = Vocabularies.createIRI("http://example.org/ns#", "a");
		IRI parsed = VF.createIRI("http://example.org/ns#a");
		Set<Value> values = new HashSet<>(Set.of(constant, VF.createBNode("n1"), VF.createLiteral("1", XSD.INT)));
		assertTrue(values.contains(parsed));
		assertTrue(values.contains(VF.createBNode("n1")));
		// createLiteral(1) yields "1" typed xsd:int, equal to the literal built explicitly.
		assertTrue(values.contains(VF.createLiteral(1)));
		assertEquals("http://example.org/ns#", parsed.getNamespace());
		assertEquals("a", parsed.getLocalName());
		// With no '#' or '/' present, the split falls after the colon.
		assertEquals("urn:", VF.createIRI("urn:isbn").getNamespace());
		// A string without a scheme is refused as an IRI.
		assertThrows(IllegalArgumentException.class, () -> VF.createIRI("relative"));
		assertNotEquals(VF.createBNode("a"), VF.createIRI("urn:a"));
		// A generated blank node does not take the id "b1".
		assertNotEquals(VF.createBNode("b1"), VF.createBNode());
	}

	@Test
	void literalsCompareLabelDatatypeLanguageAndDirection() {
		// Language tags compare without regard to case.
		assertEquals(VF.createLiteral("hi", "EN-gb"), VF.createLiteral("hi", "en-GB"));
		assertNotEquals(VF.createLiteral("hi", "en"), VF.createLiteral("hi"));
		// Labels compare as text, so "1" and "01" differ although they are numerically equal. The
		// same label under xsd:integer and xsd:int also differs.
		assertNotEquals(VF.createLiteral("1", XSD.INTEGER), VF.createLiteral("01", XSD.INTEGER));
		assertNotEquals(VF.createLiteral("1", XSD.INTEGER), VF.createLiteral("1", XSD.INT));
		assertNotEquals(VF.createLiteral("hi", "en", Literal.BaseDirection.LTR),
				VF.createLiteral("hi", "en", Literal.BaseDirection.RTL));
		// A literal with a direction still counts as a language literal.
		assertTrue(Literals.isLanguageLiteral(VF.createLiteral("hi", "en", Literal.BaseDirection.LTR)));
		// A range matches a tag prefix only at a subtag boundary, so "deu" does not match "de". An
		// empty tag does not match even "*".
		assertTrue(Literals.langMatches("de-CH", "DE"));
		assertFalse(Literals.langMatches("deu", "de"));
		assertFalse(Literals.langMatches("", "*"));
	}

	@Test
	void tripleTermsAndStatementsCompareAllParts() {
		IRI s = VF.createIRI("urn:s");
		TripleTerm term = VF.createTripleTerm(s, RDF.TYPE, VF.createLiteral("o"));
		assertEquals(VF.createTripleTerm(VF.createIRI("urn:s"), RDF.TYPE, VF.createLiteral("o")), term);
		assertEquals(Value.Type.TripleTerm, term.getType());
		// A triple term is a value but not a resource.
		assertFalse(term.isResource());
		// A null context equals an omitted one, and a named context makes the statement differ.
		assertEquals(VF.createStatement(s, RDF.TYPE, term), VF.createStatement(s, RDF.TYPE, term, null));
		assertNotEquals(VF.createStatement(s, RDF.TYPE, term), VF.createStatement(s, RDF.TYPE, term, s));
	}

	@Test
	void modelFiltersByPatternAndContext() {
		IRI s = VF.createIRI("urn:s");
		IRI graph = VF.createIRI("urn:g");
		Model model = new LinkedHashModel();
		model.add(s, RDF.TYPE, RDF.NIL);
		// Listing two contexts, the graph and null, adds the statement once to each, which gives
		// three statements in total.
		model.add(s, RDF.FIRST, VF.createLiteral("x"), graph, null);
		assertEquals(3, model.size());
		// The cast passes null as one context, meaning the default graph, instead of a null
		// varargs array. Two statements live there.
		assertEquals(2, model.filter(s, null, null, (Resource) null).size());
		assertEquals(1, model.filter(null, RDF.FIRST, null, graph).size());
		// With no context argument every graph matches, and objects come back as a set, so "x"
		// appears only once.
		assertEquals(Set.of(RDF.NIL, VF.createLiteral("x")), model.filter(s, null, null).objects());
		assertTrue(model.contexts().contains(null));
		// The type statement exists only in the default graph.
		assertFalse(model.contains(s, RDF.TYPE, null, graph));
	}
}
