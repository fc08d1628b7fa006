/*
 * Maps datatype IRIs to constants of three enums (XML Schema, RDF and GeoSPARQL), and returns NONE
 * for any IRI outside them. Each constant builds its IRI once, from its enum's namespace and a
 * local name. from and fromString resolve an IRI, or its string, through CoreDatatypeRegistry,
 * whose table is filled from these same enum values. The XSD constants also carry a private kind,
 * and every category test reads that one field, so one kind can answer several overlapping
 * questions.
 */
package org.eclipse.rdf4j.model.base;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.vocabulary.Vocabularies;

/**
 * The datatypes that the model knows by name: XML Schema, RDF and GeoSPARQL datatypes, and {@link #NONE} for any other
 * datatype IRI.
 */
public interface CoreDatatype {

	/**
	 * Stands for every datatype that is not a core datatype.
	 */
	CoreDatatype NONE = new CoreDatatype() {

		@Override
		public IRI getIri() {
			return null;
		}

		@Override
		public String toString() {
			return "NONE";
		}
	};

	/**
	 * The datatype IRI; null for {@link #NONE}.
	 */
	IRI getIri();

	/**
	 * Only XSD overrides this, so RDF, GEO and NONE all answer false.
	 */
	default boolean isXSDDatatype() {
		return false;
	}

	/**
	 * Lets callers reach the XSD constant without a cast; validation in XMLDatatypeUtil reads a
	 * null here as a datatype it does not check.
	 */
	default XSD asXSDDatatypeOrNull() {
		return null;
	}

	/**
	 * The core datatype of an IRI, or {@link #NONE}.
	 */
	static CoreDatatype from(IRI datatype) {
		// A null IRI maps to NONE instead of failing; otherwise the match is on the full IRI
		// string, so two IRI objects with the same string give the same constant.
		return datatype == null ? NONE : fromString(datatype.stringValue());
	}

	/**
	 * The core datatype of an IRI string, or {@link #NONE}.
	 */
	static CoreDatatype fromString(String datatype) {
		if (datatype == null) {
			return NONE;
		}
		// The match is exact: a string that differs in case or namespace gives NONE. For example,
		// the XML Schema namespace followed by int gives XSD.INT.
		return CoreDatatypeRegistry.lookup(datatype);
	}

	/**
	 * The XML Schema datatypes.
	 */
	enum XSD implements CoreDatatype {
		/**
		 * Each local name is spelled exactly as in the namespace, including mixed case such as
		 * NCName. The kind decides the category: only the integer-derived types have INTEGER, and
		 * xsd:decimal alone has DECIMAL.
		 */
		ENTITIES("ENTITIES", Kind.OTHER),
		ENTITY("ENTITY", Kind.OTHER),
		ID("ID", Kind.OTHER),
		IDREF("IDREF", Kind.OTHER),
		IDREFS("IDREFS", Kind.OTHER),
		NCNAME("NCName", Kind.OTHER),
		NMTOKEN("NMTOKEN", Kind.OTHER),
		NMTOKENS("NMTOKENS", Kind.OTHER),
		NOTATION("NOTATION", Kind.OTHER),
		NAME("Name", Kind.OTHER),
		QNAME("QName", Kind.OTHER),
		ANYURI("anyURI", Kind.OTHER),
		BASE64BINARY("base64Binary", Kind.OTHER),
		BOOLEAN("boolean", Kind.OTHER),
		BYTE("byte", Kind.INTEGER),
		DATE("date", Kind.CALENDAR),
		DATETIME("dateTime", Kind.CALENDAR),
		DATETIMESTAMP("dateTimeStamp", Kind.CALENDAR),
		DAYTIMEDURATION("dayTimeDuration", Kind.DURATION),
		DECIMAL("decimal", Kind.DECIMAL),
		DOUBLE("double", Kind.FLOATING),
		DURATION("duration", Kind.DURATION),
		FLOAT("float", Kind.FLOATING),
		GDAY("gDay", Kind.CALENDAR),
		GMONTH("gMonth", Kind.CALENDAR),
		GMONTHDAY("gMonthDay", Kind.CALENDAR),
		GYEAR("gYear", Kind.CALENDAR),
		GYEARMONTH("gYearMonth", Kind.CALENDAR),
		HEXBINARY("hexBinary", Kind.OTHER),
		INT("int", Kind.INTEGER),
		INTEGER("integer", Kind.INTEGER),
		LANGUAGE("language", Kind.OTHER),
		LONG("long", Kind.INTEGER),
		NEGATIVE_INTEGER("negativeInteger", Kind.INTEGER),
		NON_NEGATIVE_INTEGER("nonNegativeInteger", Kind.INTEGER),
		NON_POSITIVE_INTEGER("nonPositiveInteger", Kind.INTEGER),
		NORMALIZEDSTRING("normalizedString", Kind.OTHER),
		POSITIVE_INTEGER("positiveInteger", Kind.INTEGER),
		SHORT("short", Kind.INTEGER),
		STRING("string", Kind.OTHER),
		TIME("time", Kind.CALENDAR),
		TOKEN("token", Kind.OTHER),
		UNSIGNED_BYTE("unsignedByte", Kind.INTEGER),
		UNSIGNED_INT("unsignedInt", Kind.INTEGER),
		UNSIGNED_LONG("unsignedLong", Kind.INTEGER),
		UNSIGNED_SHORT("unsignedShort", Kind.INTEGER),
		YEARMONTHDURATION("yearMonthDuration", Kind.DURATION);

		/**
		 * This is a compile-time constant, which is why the enum constructor may read it; an enum
		 * constructor cannot read most static fields.
		 */
		public static final String NAMESPACE = "http://www.w3.org/2001/XMLSchema#";

		private final IRI iri;
		private final Kind kind;

		XSD(String localName, Kind kind) {
			// The IRI is built once per constant when the enum is initialised, so getIri returns
			// the same object on every call.
			this.iri = Vocabularies.createIRI(NAMESPACE, localName);
			this.kind = kind;
		}

		@Override
		public IRI getIri() {
			return iri;
		}

		@Override
		public boolean isXSDDatatype() {
			return true;
		}

		@Override
		public XSD asXSDDatatypeOrNull() {
			return this;
		}

		public boolean isIntegerDatatype() {
			return kind == Kind.INTEGER;
		}

		/**
		 * xsd:decimal and the integer types derived from it.
		 */
		public boolean isDecimalDatatype() {
			return kind == Kind.DECIMAL || kind == Kind.INTEGER;
		}

		public boolean isFloatingPointDatatype() {
			return kind == Kind.FLOATING;
		}

		/**
		 * For example, INT has Kind.INTEGER, so it is also decimal and numeric; DOUBLE has
		 * Kind.FLOATING, so it is numeric but not decimal.
		 */
		public boolean isNumericDatatype() {
			return isDecimalDatatype() || isFloatingPointDatatype();
		}

		/**
		 * The date, time and Gregorian calendar types.
		 */
		public boolean isCalendarDatatype() {
			return kind == Kind.CALENDAR;
		}

		public boolean isDurationDatatype() {
			return kind == Kind.DURATION;
		}

		@Override
		public String toString() {
			// Returns the full IRI string (namespace plus local name), not the enum constant's
			// name.
			return iri.stringValue();
		}

		/**
		 * Kind is private, so categories can only be queried through the is...Datatype methods.
		 * BOOLEAN, STRING and the name types fall under OTHER and answer false to every one of
		 * them.
		 */
		private enum Kind {
			INTEGER,
			DECIMAL,
			FLOATING,
			CALENDAR,
			DURATION,
			OTHER
		}
	}

	/**
	 * The RDF datatypes.
	 */
	enum RDF implements CoreDatatype {
		HTML("HTML"),
		XMLLITERAL("XMLLiteral"),
		LANGSTRING("langString"),
		/**
		 * SimpleLiteral gives this datatype to language-tagged strings that have a base direction,
		 * and LANGSTRING to those without one.
		 */
		DIRLANGSTRING("dirLangString"),
		JSON("JSON");

		public static final String NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

		private final IRI iri;

		RDF(String localName) {
			this.iri = Vocabularies.createIRI(NAMESPACE, localName);
		}

		@Override
		public IRI getIri() {
			return iri;
		}

		@Override
		public String toString() {
			return iri.stringValue();
		}
	}

	/**
	 * The GeoSPARQL datatypes.
	 */
	enum GEO implements CoreDatatype {
		/**
		 * The only GeoSPARQL constant; it is registered for lookup like the XSD and RDF ones.
		 */
		WKT_LITERAL("wktLiteral");

		public static final String NAMESPACE = "http://www.opengis.net/ont/geosparql#";

		private final IRI iri;

		GEO(String localName) {
			this.iri = Vocabularies.createIRI(NAMESPACE, localName);
		}

		@Override
		public IRI getIri() {
			return iri;
		}

		@Override
		public String toString() {
			return iri.stringValue();
		}
	}
}
