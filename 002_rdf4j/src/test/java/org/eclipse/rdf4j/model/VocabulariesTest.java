/*
 * Reads each function vocabulary class by reflection. It checks that the NAMESPACE string matches
 * the NS name, that every public static IRI field lies in that namespace, that no IRI repeats
 * across the twelve classes, and that each class has at least one IRI. A second test pins standard
 * IRIs and the mapping between CoreDatatype and the XSD constants.
 */
package org.eclipse.rdf4j.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.AGGF;
import org.eclipse.rdf4j.model.vocabulary.ARRAYF;
import org.eclipse.rdf4j.model.vocabulary.BITF;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.model.vocabulary.ENCF;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.model.vocabulary.JSONF;
import org.eclipse.rdf4j.model.vocabulary.MATHF;
import org.eclipse.rdf4j.model.vocabulary.MISCF;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.model.vocabulary.WINF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.junit.jupiter.api.Test;

/**
 * The function vocabularies name distinct IRIs in their own namespace, which is how the function registry finds a
 * function.
 */
class VocabulariesTest {

	@Test
	void functionVocabulariesNameDistinctIrisInTheirNamespace() throws ReflectiveOperationException {
		// Shared by all classes, so duplicates are caught across vocabularies as well as within
		// one.
		Set<String> all = new HashSet<>();
		for (Class<?> vocabulary : List.of(AGGF.class, ARRAYF.class, BITF.class, DTF.class, ENCF.class, GEOX.class,
				JSONF.class, MATHF.class, MISCF.class, STRF.class, TEXTF.class, WINF.class)) {
			// Static fields are read with a null receiver, and getField finds public fields only.
			String namespace = (String) vocabulary.getField("NAMESPACE").get(null);
			Namespace ns = (Namespace) vocabulary.getField("NS").get(null);
			assertEquals(namespace, ns.getName());
			int count = 0;
			for (Field field : vocabulary.getFields()) {
				// Counts only static fields whose declared type is exactly IRI.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == IRI.class) {
					IRI iri = (IRI) field.get(null);
					assertEquals(namespace, iri.getNamespace(), field.getName());
					// Set.add returns false on a repeat, and the message names the IRI.
					assertTrue(all.add(iri.stringValue()), "named twice: " + iri);
					count++;
				}
			}
			// A class that exposes no IRI fields fails here.
			assertTrue(count > 0, vocabulary.getSimpleName());
		}
	}

	@Test
	void standardIrisAreTheOnesTheFunctionsAnswerTo() {
		assertEquals("http://www.w3.org/2005/xpath-functions#numeric-abs", FN.NUMERIC_ABS.stringValue());
		assertEquals("http://www.w3.org/2001/XMLSchema#dateTime", XSD.DATETIME.stringValue());
		// assertSame shows CoreDatatype hands out the very XSD constant, not an equal copy.
		assertSame(CoreDatatype.XSD.DAYTIMEDURATION.getIri(), XSD.DAYTIMEDURATION);
		assertEquals(CoreDatatype.XSD.YEARMONTHDURATION, CoreDatatype.from(XSD.YEARMONTHDURATION));
	}
}
