package org.eclipse.rdf4j.query.algebra.evaluation.function.text;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * <code>textf:damerauLevenshtein</code>: The number of character edits (insertions, deletions, substitutions and
 * transpositions of adjacent characters) needed to transform one string into another, following the unrestricted
 * Damerau-Levenshtein algorithm.
 */
public class DamerauLevenshtein extends TextFunction {

	/** Upper bound on the size of the dynamic programming matrix, to avoid out of memory errors. */
	static final long MAX_CELLS = 4_194_304L; // 2048 * 2048

	@Override
	public String getURI() {
		return TEXTF.damerauLevenshtein.stringValue();
	}

	@Override
	public Literal evaluate(final ValueFactory valueFactory, final Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		final int[] a = codePoints(args[0]);
		final int[] b = codePoints(args[1]);
		// This is computed in long so long inputs cannot overflow int, and the +2 matches the
		// sentinel row and column. Example: 2046 and 2046 code points give exactly 2048 * 2048
		// cells, which is still allowed.
		if ((a.length + 2L) * (b.length + 2L) > MAX_CELLS) {
			throw new ValueExprEvaluationException("Inputs of " + getURI() + " are too long: "
					+ a.length + " and " + b.length + " code points");
		}
		return valueFactory.createLiteral(BigInteger.valueOf(distance(a, b)));
	}

	/**
	 * The Damerau-Levenshtein distance between two code point sequences.
	 */
	public static int distance(final int[] a, final int[] b) {
		final int n = a.length;
		final int m = b.length;
		if (n == 0) {
			// An empty side needs one insertion per code point of the other side.
			return m;
		}
		if (m == 0) {
			return n;
		}
		final int maxDistance = n + m;
		final int width = m + 2; // 2D array with n+2 rows and m+2 columns, stored in a single array
		final int[] d = new int[(n + 2) * width];
		// Row 0 and column 0 hold n + m, which is larger than any real distance, so a
		// transposition that reaches them is never the minimum.
		d[0] = maxDistance;
		for (int i = 0; i <= n; i++) {
			d[(i + 1) * width] = maxDistance;
			// The cell at row i+1, column j+1 holds the distance between the first i code points
			// of a and the first j of b.
			d[(i + 1) * width + 1] = i;
		}
		for (int j = 0; j <= m; j++) {
			d[j + 1] = maxDistance;
			d[width + j + 1] = j;
		}

		// Maps each code point to the last row (its 1-based position in a) where it occurred among
		// rows already done, or 0 when unseen.
		final Map<Integer, Integer> lastRow = new HashMap<>();
		for (int i = 1; i <= n; i++) {
			int lastMatchColumn = 0;
			final int row = (i + 1) * width;
			final int previous = i * width;
			for (int j = 1; j <= m; j++) {
				final int i1 = lastRow.getOrDefault(b[j - 1], 0);
				final int j1 = lastMatchColumn;
				int cost = 1;
				if (a[i - 1] == b[j - 1]) {
					cost = 0;
					lastMatchColumn = j;
				}
				final int substitution = d[previous + j] + cost;
				final int insertion = d[row + j] + 1;
				final int deletion = d[previous + j + 1] + 1;
				// The cost of swapping back the last matching pair, plus deleting the code points
				// between them in a and inserting those between them in b. Example: "ab" vs "ba"
				// gives distance 1.
				final int transposition = d[i1 * width + j1] + (i - i1 - 1) + 1 + (j - j1 - 1);
				d[row + j + 1] = Math.min(Math.min(substitution, insertion), Math.min(deletion, transposition));
			}
			// Updated only after the row is finished, so lookups within row i see earlier rows
			// only.
			lastRow.put(a[i - 1], i);
		}
		return d[(n + 1) * width + m + 1];
	}
}
