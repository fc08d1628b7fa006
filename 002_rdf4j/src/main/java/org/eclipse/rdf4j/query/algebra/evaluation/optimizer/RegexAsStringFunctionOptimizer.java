/*
 * Rewrites each REGEX that has no flags and a constant simple-string pattern into a string
 * function call. The visitor strips one leading ^ or trailing $ and checks that the rest holds no
 * regex metacharacter. It then picks STRSTARTS, STRENDS or CONTAINS by which anchor was present.
 * The value factory given to the constructor makes the literal of the remaining text.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * Replaces a REGEX without flags whose pattern is plain text, anchored at the start ({@code ^abc}), at the end
 * ({@code abc$}) or not at all ({@code abc}), by STRSTARTS, STRENDS or CONTAINS: they give the same answer without
 * compiling a pattern.
 */
public class RegexAsStringFunctionOptimizer implements QueryOptimizer {

	private final ValueFactory valueFactory;

	public RegexAsStringFunctionOptimizer(ValueFactory valueFactory) {
		this.valueFactory = valueFactory;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(Regex regex) {
				super.meet(regex);
				if (regex.getFlagsArg() != null || !(regex.getPatternArg() instanceof ValueConstant pattern)
						|| !isSimpleString(pattern.getValue())) {
					return;
				}
				String text = pattern.getValue().stringValue();
				boolean start = text.startsWith("^");
				boolean end = text.endsWith("$") && text.length() > (start ? 1 : 0);
				// With both anchors the pattern means whole-string equality, which none of the
				// three functions expresses, so the REGEX stays.
				if (start && end) {
					return;
				}
				// For example, "^abc" gives body "abc" and STRSTARTS, and "abc$" gives "abc" and
				// STRENDS.
				String body = text.substring(start ? 1 : 0, text.length() - (end ? 1 : 0));
				// An empty body, as in "^" or "$", is left as a REGEX.
				if (body.isEmpty() || !isPlainText(body)) {
					return;
				}
				String function = start ? FN.STARTS_WITH.stringValue()
						: end ? FN.ENDS_WITH.stringValue() : FN.CONTAINS.stringValue();
				// The text argument is cloned, so the new call does not share a node with the
				// REGEX it replaces.
				regex.replaceWith(new FunctionCall(function, regex.getArg().clone(),
						new ValueConstant(valueFactory.createLiteral(body))));
			}
		});
	}

	private static boolean isSimpleString(Value value) {
		// Language-tagged literals and other datatypes keep their REGEX.
		return value instanceof Literal literal && XSD.STRING.equals(literal.getDatatype())
				&& literal.getLanguage().isEmpty();
	}

	private static boolean isPlainText(String body) {
		for (int i = 0; i < body.length(); i++) {
			// The backslash is in the set, so an escape such as \. keeps the pattern a REGEX.
			if ("\\^$.|?*+()[]{}".indexOf(body.charAt(i)) >= 0) {
				return false;
			}
		}
		return true;
	}
}
