/*
 * Decides from the expression tree alone whether an expression can only produce an exact numeric
 * value, meaning xsd:decimal or an integer-derived type. Constants and bound variables are checked
 * by datatype. Arithmetic, IF, COALESCE and rounding functions recurse into their operands, and a
 * fixed set of functions counts as exact by itself.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;

final class NativeScalarResultDomain {

	private NativeScalarResultDomain() {
	}

	static boolean exactNumeric(ValueExpr expression) {
		if (expression instanceof ValueConstant constant) {
			return constant.getValue() instanceof Literal literal && exact(literal.getCoreDatatype());
		}
		// An unbound variable counts as not exact.
		if (expression instanceof Var variable) {
			return variable.hasValue() && variable.getValue() instanceof Literal literal
					&& exact(literal.getCoreDatatype());
		}
		if (expression instanceof MathExpr math) {
			return exactNumeric(math.getLeftArg()) && exactNumeric(math.getRightArg());
		}
		if (expression instanceof If conditional) {
			// The condition is irrelevant, but both branches must be exact.
			return exactNumeric(conditional.getResult()) && exactNumeric(conditional.getAlternative());
		}
		if (expression instanceof Coalesce coalesce) {
			// An empty COALESCE is rejected, even though allMatch on an empty stream would be
			// true.
			return !coalesce.getArguments().isEmpty()
					&& coalesce.getArguments().stream().allMatch(NativeScalarResultDomain::exactNumeric);
		}
		if (expression instanceof FunctionCall function) {
			String uri = function.getURI();
			// String length and date/time component functions count as exact whatever their
			// arguments.
			if (FN.STRING_LENGTH.stringValue().equals(uri)
					|| FN.YEAR_FROM_DATETIME.stringValue().equals(uri)
					|| FN.MONTH_FROM_DATETIME.stringValue().equals(uri)
					|| FN.DAY_FROM_DATETIME.stringValue().equals(uri)
					|| FN.HOURS_FROM_DATETIME.stringValue().equals(uri)
					|| FN.MINUTES_FROM_DATETIME.stringValue().equals(uri)
					|| FN.SECONDS_FROM_DATETIME.stringValue().equals(uri)) {
				return true;
			}
			// XSD constructor casts are exact only when they target decimal or an integer type.
			// Example: xsd:int is true, xsd:double is false.
			if (uri.startsWith("http://www.w3.org/2001/XMLSchema#")) {
				return exact(CoreDatatype.from(SimpleValueFactory.getInstance().createIRI(uri)));
			}
			// These keep exactness only with exactly one argument that is itself exact.
			if ((FN.NUMERIC_ABS.stringValue().equals(uri)
					|| FN.NUMERIC_CEIL.stringValue().equals(uri)
					|| FN.NUMERIC_FLOOR.stringValue().equals(uri)
					|| FN.NUMERIC_ROUND.stringValue().equals(uri)) && function.getArgs().size() == 1) {
				return exactNumeric(function.getArgs().get(0));
			}
		}
		return false;
	}

	private static boolean exact(CoreDatatype type) {
		// Non-XSD datatypes, including an unknown datatype, are never exact.
		return type instanceof CoreDatatype.XSD xsd
				&& (xsd == CoreDatatype.XSD.DECIMAL || xsd.isIntegerDatatype());
	}
}
