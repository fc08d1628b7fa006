/*
 * Collects the numbers of one group and computes a discrete or continuous quantile from them. The
 * fraction is fixed by the constructor or taken from the second element of each tuple given to
 * addTuple, and must agree across the group. computeValue ranks values through
 * NumericValues.select and returns an exact decimal, or a double once any float or double was
 * seen.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

public class QuantileCollector extends ExtensionCollector {

	private final boolean continuous;
	private BigDecimal fraction;
	private final NumericValues values = new NumericValues();

	public QuantileCollector(boolean continuous, BigDecimal fraction) {
		this.continuous = continuous;
		this.fraction = fraction;
	}

	@Override
	public void add(Value value) {
		values.add(value);
	}

	@Override
	public void addTuple(List<Value> tuple) {
		Literal p = NumericValues.asNumeric(tuple.get(1));
		BigDecimal f;
		try {
			f = FunctionArgs.numericKind(p) == FunctionArgs.NumericKind.INTEGER
					? new BigDecimal(p.integerValue())
					: new BigDecimal(p.getLabel());
		} catch (NumberFormatException e) {
			throw new ValueExprEvaluationException("percentile fraction is not a valid number: " + p);
		}
		// Only 0 to 1 inclusive passes; the check is on the parsed BigDecimal.
		if (f.signum() < 0 || f.compareTo(BigDecimal.ONE) > 0) {
			throw new ValueExprEvaluationException("percentile fraction must be between 0 and 1: " + p);
		}
		if (fraction == null) {
			fraction = f;
		} else if (fraction.compareTo(f) != 0) {
			throw new ValueExprEvaluationException(
					"percentile fraction must be the same for every solution of a group, got " + fraction + " and "
							+ p);
		}
		values.add(tuple.get(0));
	}

	@Override
	protected Value computeValue() {
		int n = values.size();
		if (n == 0) {
			return null;
		}
		int[] index = values.identityPermutation();
		if (!continuous) {
			// Nearest rank ceil(f*n), counted from one: n=4, f=0.5 gives k=1, the second smallest;
			// f=0 gives -1, clamped to 0.
			int k = fraction.multiply(BigDecimal.valueOf(n)).setScale(0, RoundingMode.CEILING).intValue() - 1;
			return values.literal(values.select(index, Math.max(0, Math.min(n - 1, k))));
		}
		// Interpolates at f*(n-1): n=5, f=0.3 gives position 1.2, lo=1, frac=0.2, result
		// v1+0.2*(v2-v1).
		BigDecimal position = fraction.multiply(BigDecimal.valueOf(n - 1));
		int lo = position.setScale(0, RoundingMode.FLOOR).intValue();
		BigDecimal frac = position.subtract(BigDecimal.valueOf(lo));
		int loPosition = values.select(index, lo);
		// When f is 1, lo is the last rank and has no upper neighbour.
		if (frac.signum() == 0 || lo == n - 1) {
			return exactOrDouble(values, loPosition, null, null);
		}
		int hiPosition = values.select(index, lo + 1);
		return exactOrDouble(values, loPosition, hiPosition, frac);
	}

	private static Literal exactOrDouble(NumericValues values, int lo, Integer hi, BigDecimal frac) {
		SimpleValueFactory vf = SimpleValueFactory.getInstance();
		if (values.allExact()) {
			BigDecimal low = values.exact(lo);
			if (hi == null) {
				return vf.createLiteral(low);
			}
			BigDecimal high = values.exact(hi);
			// Trailing zeros are stripped, and a negative scale is reset to 0 so 1E+1 is written
			// as 10.
			BigDecimal result = low.add(high.subtract(low).multiply(frac)).stripTrailingZeros();
			return vf.createLiteral(result.scale() < 0 ? result.setScale(0) : result);
		}
		double low = values.key(lo);
		if (hi == null) {
			return vf.createLiteral(low);
		}
		return vf.createLiteral(low + (values.key(hi) - low) * frac.doubleValue());
	}
}
