package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import java.io.Serializable;
import java.util.Arrays;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * The values of a row at the key names of a hash join, with a mask of the positions that are bound (position i is
 * bit i, so at most 64 names). Two keys are equal when they bind the same positions to equal values.
 */
public final class BindingSetHashKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Value[] values;
	private final long boundMask;
	private final int hash;

	private BindingSetHashKey(Value[] values) {
		this.values = values;
		long mask = 0L;
		for (int i = 0; i < values.length && i < 64; i++) {
			if (values[i] != null) {
				mask |= 1L << i;
			}
		}
		this.boundMask = mask;
		this.hash = Arrays.hashCode(values);
	}

	/**
	 * The key of the row at the given names.
	 */
	public static BindingSetHashKey create(String[] names, BindingSet bindings) {
		Value[] values = new Value[names.length];
		for (int i = 0; i < names.length; i++) {
			values[i] = bindings.getValue(names[i]);
		}
		return new BindingSetHashKey(values);
	}

	public long boundMask() {
		return boundMask;
	}

	/**
	 * The key with only the positions of the mask kept bound.
	 */
	public BindingSetHashKey project(long mask) {
		if ((boundMask & ~mask) == 0L) {
			return this;
		}
		Value[] projected = values.clone();
		for (int i = 0; i < projected.length && i < 64; i++) {
			if ((mask & 1L << i) == 0L) {
				projected[i] = null;
			}
		}
		return new BindingSetHashKey(projected);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof BindingSetHashKey key && hash == key.hash
				&& boundMask == key.boundMask && Arrays.equals(values, key.values);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
