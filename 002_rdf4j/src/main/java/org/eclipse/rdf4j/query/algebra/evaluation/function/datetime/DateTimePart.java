package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base of the SPARQL functions that read one part of an {@code xsd:dateTime} (or of another calendar literal that has
 * the part): the argument is checked and parsed here, and the part that is missing from it is an error.
 */
abstract class DateTimePart implements Function {

	static final DatatypeFactory DATATYPES;

	static {
		try {
			DATATYPES = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 1);
		if (args[0] instanceof Literal literal) {
			CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
			if (datatype != null && datatype.isCalendarDatatype()
					&& XMLDatatypeUtil.isValidValue(literal.getLabel(), datatype)) {
				return part(valueFactory, literal,
						DATATYPES.newXMLGregorianCalendar(XMLDatatypeUtil.collapseWhiteSpace(literal.getLabel())));
			}
		}
		throw FunctionArgs.typeError(this, args[0], "an xsd:dateTime literal");
	}

	/** The part of the parsed {@code calendar} that {@code literal} holds. */
	abstract Literal part(ValueFactory valueFactory, Literal literal, XMLGregorianCalendar calendar);

	/** {@code field} as an {@code xsd:integer}; an error if the argument has no such field. */
	Literal integer(ValueFactory valueFactory, Literal literal, int field) {
		if (field == DatatypeConstants.FIELD_UNDEFINED) {
			throw FunctionArgs.typeError(this, literal, "a literal with that part");
		}
		return valueFactory.createLiteral(String.valueOf(field), CoreDatatype.XSD.INTEGER);
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
