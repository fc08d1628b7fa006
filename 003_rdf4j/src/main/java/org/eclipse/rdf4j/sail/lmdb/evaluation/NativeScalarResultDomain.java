/*
 * Decides, by walking a query expression tree, whether the expression can only evaluate to an
 * exact numeric value, meaning xsd:decimal or one of the XSD integer types. Constants and bound
 * variables are judged by their literal datatype. Arithmetic, IF and COALESCE are judged by
 * recursing into the operands or branches. Function calls count only when the native function
 * library has an entry for them. Anything not matched falls through to false, so the answer errs
 * toward "not exact".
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

	/**
	 * Returns true only when every possible result is exact. For example, 1 + 2.5 (integer and
	 * decimal) passes, but 1 + 2.5e0 fails because the double operand makes the right arm false.
	 */
	static boolean exactNumeric(ValueExpr expression) {
		if (expression instanceof ValueConstant constant) {
			return constant.getValue() instanceof Literal literal && exact(literal.getCoreDatatype());
		}
		// An unbound variable has no datatype to inspect, so it counts as not exact.
		if (expression instanceof Var variable) {
			return variable.hasValue() && variable.getValue() instanceof Literal literal
					&& exact(literal.getCoreDatatype());
		}
		if (expression instanceof MathExpr math) {
			return exactNumeric(math.getLeftArg()) && exactNumeric(math.getRightArg());
		}
		// Only the two branches are checked, since the condition never becomes the result.
		if (expression instanceof If conditional) {
			return exactNumeric(conditional.getResult()) && exactNumeric(conditional.getAlternative());
		}
		if (expression instanceof Coalesce coalesce) {
			// An empty COALESCE has no argument to vouch for its type, so it is rejected before
			// allMatch, which would be vacuously true.
			return !coalesce.getArguments().isEmpty()
					&& coalesce.getArguments().stream().allMatch(NativeScalarResultDomain::exactNumeric);
		}
		if (expression instanceof FunctionCall function) {
			// A function without a native library entry is rejected outright, even if its URI
			// would otherwise match below.
			if (LmdbNativeFunctionLibrary.entry(function) == null) {
				return false;
			}
			String uri = function.getURI();
			// String length and the date/time component extractors are treated as exact regardless
			// of their arguments.
			if (FN.STRING_LENGTH.stringValue().equals(uri)
					|| FN.YEAR_FROM_DATETIME.stringValue().equals(uri)
					|| FN.MONTH_FROM_DATETIME.stringValue().equals(uri)
					|| FN.DAY_FROM_DATETIME.stringValue().equals(uri)
					|| FN.HOURS_FROM_DATETIME.stringValue().equals(uri)
					|| FN.MINUTES_FROM_DATETIME.stringValue().equals(uri)
					|| FN.SECONDS_FROM_DATETIME.stringValue().equals(uri)) {
				return true;
			}
			// An XSD cast is exact when its target type is, so xsd:int(?x) passes and
			// xsd:double(?x) fails.
			if (uri.startsWith("http://www.w3.org/2001/XMLSchema#")) {
				return exact(CoreDatatype.from(SimpleValueFactory.getInstance().createIRI(uri)));
			}
			// Rounding functions keep the exactness of their single argument; calls with any other
			// arity fall through to false.
			if ((FN.NUMERIC_ABS.stringValue().equals(uri)
					|| FN.NUMERIC_CEIL.stringValue().equals(uri)
					|| FN.NUMERIC_FLOOR.stringValue().equals(uri)
					|| FN.NUMERIC_ROUND.stringValue().equals(uri))
					&& function.getArgs().size() == 1) {
				return exactNumeric(function.getArgs().get(0));
			}
		}
		return false;
	}

	/**
	 * Accepts xsd:decimal plus every type the library classes as an integer datatype. Non-XSD
	 * datatypes never qualify.
	 */
	private static boolean exact(CoreDatatype type) {
		return type instanceof CoreDatatype.XSD xsd
				&& (xsd == CoreDatatype.XSD.DECIMAL || xsd.isIntegerDatatype());
	}
}
