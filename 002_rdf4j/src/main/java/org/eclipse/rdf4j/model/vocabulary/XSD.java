/*
 * Exposes the XML Schema datatype IRIs as plain static fields for code that works with IRIs rather
 * than with CoreDatatype. The namespace name and every IRI field are read from the matching
 * CoreDatatype.XSD entry during class initialization, so no IRI is built here and the two types
 * cannot drift apart. Only the prefix is defined locally, and NS is built through Vocabularies
 * from that prefix and the borrowed namespace name.
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * Constants of the XML Schema datatypes; each IRI is the one of the matching {@link CoreDatatype.XSD}.
 */
public final class XSD {

	/**
	 * Private and never called here, so XSD is not instantiated and only serves its constants.
	 */
	private XSD() {
	}

	/** http://www.w3.org/2001/XMLSchema# */
	public static final String NAMESPACE = CoreDatatype.XSD.NAMESPACE;

	/** xsd */
	public static final String PREFIX = "xsd";

	/**
	 * Keep this below NAMESPACE: static fields initialize in textual order, and if NAMESPACE is
	 * not a compile-time constant, a namespace built before it would see null.
	 */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/**
	 * Each field is read once, when XSD is first initialized. A new datatype field needs its entry
	 * in CoreDatatype.XSD first, because every field names one.
	 */
	public static final IRI ENTITIES = CoreDatatype.XSD.ENTITIES.getIri();

	public static final IRI ENTITY = CoreDatatype.XSD.ENTITY.getIri();

	public static final IRI ID = CoreDatatype.XSD.ID.getIri();

	public static final IRI IDREF = CoreDatatype.XSD.IDREF.getIri();

	public static final IRI IDREFS = CoreDatatype.XSD.IDREFS.getIri();

	public static final IRI NCNAME = CoreDatatype.XSD.NCNAME.getIri();

	public static final IRI NMTOKEN = CoreDatatype.XSD.NMTOKEN.getIri();

	public static final IRI NMTOKENS = CoreDatatype.XSD.NMTOKENS.getIri();

	public static final IRI NOTATION = CoreDatatype.XSD.NOTATION.getIri();

	public static final IRI NAME = CoreDatatype.XSD.NAME.getIri();

	public static final IRI QNAME = CoreDatatype.XSD.QNAME.getIri();

	public static final IRI ANYURI = CoreDatatype.XSD.ANYURI.getIri();

	public static final IRI BASE64BINARY = CoreDatatype.XSD.BASE64BINARY.getIri();

	public static final IRI BOOLEAN = CoreDatatype.XSD.BOOLEAN.getIri();

	public static final IRI BYTE = CoreDatatype.XSD.BYTE.getIri();

	public static final IRI DATE = CoreDatatype.XSD.DATE.getIri();

	public static final IRI DATETIME = CoreDatatype.XSD.DATETIME.getIri();

	public static final IRI DATETIMESTAMP = CoreDatatype.XSD.DATETIMESTAMP.getIri();

	public static final IRI DAYTIMEDURATION = CoreDatatype.XSD.DAYTIMEDURATION.getIri();

	public static final IRI DECIMAL = CoreDatatype.XSD.DECIMAL.getIri();

	public static final IRI DOUBLE = CoreDatatype.XSD.DOUBLE.getIri();

	public static final IRI DURATION = CoreDatatype.XSD.DURATION.getIri();

	public static final IRI FLOAT = CoreDatatype.XSD.FLOAT.getIri();

	public static final IRI GDAY = CoreDatatype.XSD.GDAY.getIri();

	public static final IRI GMONTH = CoreDatatype.XSD.GMONTH.getIri();

	public static final IRI GMONTHDAY = CoreDatatype.XSD.GMONTHDAY.getIri();

	public static final IRI GYEAR = CoreDatatype.XSD.GYEAR.getIri();

	public static final IRI GYEARMONTH = CoreDatatype.XSD.GYEARMONTH.getIri();

	public static final IRI HEXBINARY = CoreDatatype.XSD.HEXBINARY.getIri();

	public static final IRI INT = CoreDatatype.XSD.INT.getIri();

	public static final IRI INTEGER = CoreDatatype.XSD.INTEGER.getIri();

	public static final IRI LANGUAGE = CoreDatatype.XSD.LANGUAGE.getIri();

	public static final IRI LONG = CoreDatatype.XSD.LONG.getIri();

	public static final IRI NEGATIVE_INTEGER = CoreDatatype.XSD.NEGATIVE_INTEGER.getIri();

	public static final IRI NON_NEGATIVE_INTEGER = CoreDatatype.XSD.NON_NEGATIVE_INTEGER.getIri();

	public static final IRI NON_POSITIVE_INTEGER = CoreDatatype.XSD.NON_POSITIVE_INTEGER.getIri();

	public static final IRI NORMALIZEDSTRING = CoreDatatype.XSD.NORMALIZEDSTRING.getIri();

	public static final IRI POSITIVE_INTEGER = CoreDatatype.XSD.POSITIVE_INTEGER.getIri();

	public static final IRI SHORT = CoreDatatype.XSD.SHORT.getIri();

	/**
	 * XMLSchema.STRING is assigned from this field, so the older class hands out the same
	 * reference.
	 */
	public static final IRI STRING = CoreDatatype.XSD.STRING.getIri();

	public static final IRI TIME = CoreDatatype.XSD.TIME.getIri();

	public static final IRI TOKEN = CoreDatatype.XSD.TOKEN.getIri();

	public static final IRI UNSIGNED_BYTE = CoreDatatype.XSD.UNSIGNED_BYTE.getIri();

	public static final IRI UNSIGNED_INT = CoreDatatype.XSD.UNSIGNED_INT.getIri();

	public static final IRI UNSIGNED_LONG = CoreDatatype.XSD.UNSIGNED_LONG.getIri();

	public static final IRI UNSIGNED_SHORT = CoreDatatype.XSD.UNSIGNED_SHORT.getIri();

	public static final IRI YEARMONTHDURATION = CoreDatatype.XSD.YEARMONTHDURATION.getIri();
}
