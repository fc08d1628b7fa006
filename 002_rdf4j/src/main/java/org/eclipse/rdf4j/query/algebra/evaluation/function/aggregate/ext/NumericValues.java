/*
 * Stores the numeric literals of one group and answers order-statistic queries on them. add
 * validates each value and keeps the literal beside its double key in parallel arrays. select runs
 * a quickselect over a separate index permutation from identityPermutation, so the stored arrays
 * never move and results map back to insertion positions. Equal double keys fall back to exact
 * BigDecimal comparison only while no float or double has been added.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import java.math.BigDecimal;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

@InternalUseOnly
final class NumericValues {

	/**
	 * Both arrays start at 16 and double together, so one position names the same value in each.
	 */
	private Literal[] literals = new Literal[16];
	private double[] keys = new double[16];
	private int size;
	/**
	 * Cleared by the first float or double and never set again; it decides whether compare and the
	 * quantile result use exact arithmetic.
	 */
	private boolean allExact = true;

	void add(Value value) {
		Literal literal = asNumeric(value);
		if (size == literals.length) {
			literals = Arrays.copyOf(literals, size * 2);
			keys = Arrays.copyOf(keys, size * 2);
		}
		FunctionArgs.NumericKind kind = FunctionArgs.numericKind(literal);
		double key;
		try {
			key = literal.doubleValue();
		} catch (NumberFormatException e) {
			throw new ValueExprEvaluationException("not a valid number: " + value);
		}
		// Every check throws before the arrays are written, so a rejected value leaves size and
		// allExact unchanged.
		if (Double.isNaN(key)) {
			throw new ValueExprEvaluationException("NaN is not supported in order statistics");
		}
		if (kind == FunctionArgs.NumericKind.FLOAT || kind == FunctionArgs.NumericKind.DOUBLE) {
			allExact = false;
		}
		literals[size] = literal;
		keys[size] = key;
		size++;
	}

	/**
	 * Accepts only a literal with an XSD numeric datatype whose label is valid for it; anything
	 * else throws.
	 */
	static Literal asNumeric(Value value) {
		if (value instanceof Literal literal) {
			CoreDatatype datatype = literal.getCoreDatatype();
			if (datatype.isXSDDatatype() && ((CoreDatatype.XSD) datatype).isNumericDatatype()) {
				if (!XMLDatatypeUtil.isValidValue(literal.getLabel(), datatype)) {
					throw new ValueExprEvaluationException("not a valid number: " + value);
				}
				return literal;
			}
		}
		throw new ValueExprEvaluationException("not a number: " + value);
	}

	static double asDouble(Value value) {
		Literal literal = asNumeric(value);
		try {
			return literal.doubleValue();
		} catch (NumberFormatException e) {
			throw new ValueExprEvaluationException("not a valid number: " + value, e);
		}
	}

	int size() {
		return size;
	}

	boolean allExact() {
		return allExact;
	}

	Literal literal(int position) {
		return literals[position];
	}

	double key(int position) {
		return keys[position];
	}

	BigDecimal exact(int position) {
		return FunctionArgs.numericKind(literals[position]) == FunctionArgs.NumericKind.INTEGER
				? new BigDecimal(literals[position].integerValue())
				: literals[position].decimalValue();
	}

	private int compare(int i, int j) {
		int c = Double.compare(keys[i], keys[j]);
		// Distinct exact numbers can share a double key, e.g. 9007199254740993 and
		// 9007199254740992, so equal keys are settled by BigDecimal.
		return (c != 0 || !allExact) ? c : exact(i).compareTo(exact(j));
	}

	/**
	 * Returns the insertion position of the k-th smallest value, k from zero within 0 to size-1;
	 * index is reordered in place but stays a permutation, so it can be passed again.
	 */
	int select(int[] index, int k) {
		int from = 0;
		int to = size - 1;
		while (from < to) {
			int pivot = medianOfThree(index, from, (from + to) >>> 1, to);
			int pivotPosition = partition(index, from, to, pivot);
			if (k == pivotPosition) {
				return index[k];
			} else if (k < pivotPosition) {
				to = pivotPosition - 1;
			} else {
				from = pivotPosition + 1;
			}
		}
		return index[k];
	}

	private int medianOfThree(int[] index, int a, int b, int c) {
		int ia = index[a], ib = index[b], ic = index[c];
		if (compare(ia, ib) < 0) {
			if (compare(ib, ic) < 0) {
				return b;
			}
			return compare(ia, ic) < 0 ? c : a;
		}
		if (compare(ia, ic) < 0) {
			return a;
		}
		return compare(ib, ic) < 0 ? c : b;
	}

	/**
	 * Moves the pivot to the end, gathers strictly smaller entries in front, then places the pivot
	 * at store, its final rank within from..to.
	 */
	private int partition(int[] index, int from, int to, int pivot) {
		int pivotIndex = index[pivot];
		swap(index, pivot, to);
		int store = from;
		for (int i = from; i < to; i++) {
			if (compare(index[i], pivotIndex) < 0) {
				swap(index, i, store++);
			}
		}
		swap(index, store, to);
		return store;
	}

	private static void swap(int[] index, int i, int j) {
		int tmp = index[i];
		index[i] = index[j];
		index[j] = tmp;
	}

	int[] identityPermutation() {
		int[] index = new int[size];
		for (int i = 0; i < size; i++) {
			index[i] = i;
		}
		return index;
	}
}
