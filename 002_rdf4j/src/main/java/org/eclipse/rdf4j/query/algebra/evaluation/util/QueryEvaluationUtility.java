package org.eclipse.rdf4j.query.algebra.evaluation.util;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * Rules of SPARQL expression evaluation shared by the evaluation steps and the functions.
 */
public final class QueryEvaluationUtility {

	private QueryEvaluationUtility() {
	}

	/** Whether {@code literal} is a string literal: simple, {@code xsd:string} or language-tagged. */
	public static boolean isStringLiteral(Literal literal) {
		CoreDatatype datatype = literal.getCoreDatatype();
		return datatype == CoreDatatype.XSD.STRING || literal.getLanguage().isPresent();
	}

	/**
	 * Whether two string literals are compatible arguments of a SPARQL string function: both simple or
	 * {@code xsd:string}, both with the same language tag, or the first tagged and the second not.
	 */
	public static boolean compatibleArguments(Literal first, Literal second) {
		if (!isStringLiteral(first) || !isStringLiteral(second)) {
			return false;
		}
		return second.getLanguage().isEmpty() || second.getLanguage().equals(first.getLanguage());
	}

	/** A literal with {@code label} and the same language tag and direction, or the same datatype, as {@code source}. */
	public static Literal createStringLiteralOfSameKind(String label, Literal source, ValueFactory vf) {
		if (source.getLanguage().isPresent()) {
			Literal.BaseDirection direction = source.getBaseDirection();
			return direction == Literal.BaseDirection.NONE ? vf.createLiteral(label, source.getLanguage().get())
					: vf.createLiteral(label, source.getLanguage().get(), direction);
		}
		return vf.createLiteral(label, source.getDatatype());
	}
}
