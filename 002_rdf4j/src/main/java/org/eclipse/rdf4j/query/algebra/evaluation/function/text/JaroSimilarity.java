/*
 * Jaro similarity of two string literal arguments: count code points that match within a window,
 * count matched pairs that appear in a different order, then combine both counts with the two
 * lengths; JaroWinkler reuses jaro.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.text;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * <code>textf:jaroSimilarity</code>: The similarity of two strings between 0 (no matching characters) and 1 (equal
 * strings).
 */
public class JaroSimilarity extends TextFunction {

	@Override
	public String getURI() {
		return TEXTF.jaroSimilarity.stringValue();
	}

	@Override
	public Literal evaluate(final ValueFactory valueFactory, final Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		return valueFactory.createLiteral(jaro(codePoints(args[0]), codePoints(args[1])));
	}

	/**
	 * The Jaro similarity between two code point sequences.
	 */
	public static double jaro(final int[] a, final int[] b) {
		if (a.length == 0 && b.length == 0) {
			return 1;
		}
		if (a.length == 0 || b.length == 0) {
			return 0;
		}
		// Half the longer length minus one, e.g. lengths 6 and 4 give 2; Math.max keeps a length
		// of 1 from giving -1.
		final int window = Math.max(0, Math.max(a.length, b.length) / 2 - 1);
		final boolean[] aMatched = new boolean[a.length];
		final boolean[] bMatched = new boolean[b.length];
		int matches = 0;
		for (int i = 0; i < a.length; i++) {
			final int start = Math.max(0, i - window);
			final int end = Math.min(b.length - 1, i + window);
			for (int j = start; j <= end; j++) {
				// Each position of b matches at most once, taking the first free equal code point
				// in the window.
				if (!bMatched[j] && a[i] == b[j]) {
					aMatched[i] = true;
					bMatched[j] = true;
					matches++;
					break;
				}
			}
		}
		if (matches == 0) {
			return 0;
		}
		int transpositions = 0;
		int k = 0;
		for (int i = 0; i < a.length; i++) {
			if (aMatched[i]) {
				// Pairs the i-th matched code point of a with the i-th of b; each mismatch is
				// counted and halved below.
				while (!bMatched[k]) {
					k++;
				}
				if (a[i] != b[k]) {
					transpositions++;
				}
				k++;
			}
		}
		final double m = matches;
		// For MARTHA and MARHTA: 6 matches, 2 transpositions, (1 + 1 + 5/6) / 3 ≈ 0.944.
		return (m / a.length + m / b.length + (m - transpositions / 2.0) / m) / 3;
	}
}
