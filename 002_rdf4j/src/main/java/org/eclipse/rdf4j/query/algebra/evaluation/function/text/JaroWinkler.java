package org.eclipse.rdf4j.query.algebra.evaluation.function.text;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * <code>textf:jaroWinkler</code>: The similarity of two strings between 0 (no matching characters) and 1 (equal
 * strings). The optional third argument is a scaling factor between 0 and 0.25 (default 0.1) and determines how much
 * the similarity rating is increased based on the length of common prefixes.
 */
public class JaroWinkler extends TextFunction {

	@Override
	public String getURI() {
		return TEXTF.jaroWinkler.stringValue();
	}

	@Override
	public Literal evaluate(final ValueFactory valueFactory, final Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2, 3);
		final double scaling = args.length == 3 ? FunctionArgs.toDouble(this, args[2]) : 0.1;
		// The 0.25 bound, together with a prefix of at most 4, keeps prefix * scaling ≤ 1, so the
		// result stays within [0, 1].
		if (scaling < 0 || scaling > 0.25) {
			throw new ValueExprEvaluationException("scaling factor for " + getURI() + " must be in [0, 0.25]");
		}
		final int[] a = codePoints(args[0]);
		final int[] b = codePoints(args[1]);
		final double jaro = JaroSimilarity.jaro(a, b);
		int prefix = 0;
		// Only the first 4 code points count toward the prefix bonus.
		final int limit = Math.min(4, Math.min(a.length, b.length));
		while (prefix < limit && a[prefix] == b[prefix]) {
			prefix++;
		}
		// Example: "MARTHA" vs "MARHTA" has jaro ≈ 0.944 and prefix 3, so with scaling 0.1 the
		// result is ≈ 0.961.
		return valueFactory.createLiteral(jaro + prefix * scaling * (1 - jaro));
	}
}
