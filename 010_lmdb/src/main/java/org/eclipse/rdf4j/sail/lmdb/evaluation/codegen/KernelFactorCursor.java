package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorProductCursor;

/**
 * Reads a kernel plan's scalar output columns. When the plan offers factor rows, each row is a prefix of scalar
 * columns with the other columns deferred to factors: {@link #nextBinding()} expands the deferred output columns,
 * the factors no output reads stay counted in {@link #remainderMultiplicity()}, and
 * {@link #reduceIndependent} counts the accepted bindings of a prefix without handing them out. Without factor
 * rows the plan's weighted rows are read in windows.
 */
@Experimental
@InternalUseOnly
public final class KernelFactorCursor implements AutoCloseable {

	private static final int WINDOW = 256;

	private final KernelPlan.FactorCursor factors;
	private final KernelPlan.Cursor rows;
	private final int[] outputs;
	private final KernelCancellation cancellation;
	private final long[] values;
	private final long[] rowValues;
	private final long[] rowWeights;
	private FactorProductCursor product;
	private long demand;
	private boolean prefix;
	private boolean closed;

	private KernelFactorCursor(KernelPlan.FactorCursor factors, KernelPlan.Cursor rows, int columns, int[] outputs,
			KernelCancellation cancellation) {
		this.factors = factors;
		this.rows = rows;
		this.outputs = outputs;
		this.cancellation = cancellation;
		values = new long[outputs.length];
		rowValues = rows == null ? new long[0] : new long[Math.max(1, columns) * WINDOW];
		rowWeights = rows == null ? new long[0] : new long[WINDOW];
	}

	public static KernelFactorCursor open(KernelPlan plan, int columns, int[] scalarOutputs,
			KernelCancellation cancellation) {
		KernelPlan.FactorCursor factors = plan.openFactors(scalarOutputs);
		return factors != null
				? new KernelFactorCursor(factors, null, columns, scalarOutputs, cancellation)
				: new KernelFactorCursor(null, plan.openWeighted(), columns, scalarOutputs, cancellation);
	}

	public boolean grouped() {
		return factors != null;
	}

	/** The values of the scalar output columns, in the order they were asked for. */
	public long[] values() {
		return values;
	}

	/** Moves to the next factor row and binds its scalar columns; deferred ones wait for a binding. */
	public boolean nextPrefix() {
		if (closed) {
			return false;
		}
		if (cancellation != null && cancellation.cancelled()) {
			throw KernelCancelledException.INSTANCE;
		}
		while (factors.next()) {
			FactorEnvironment environment = factors.factors();
			demand = 0L;
			for (int i = 0; i < outputs.length; i++) {
				int slot = factors.slot(outputs[i]);
				if ((environment.mask() & (1L << slot)) != 0L) {
					demand |= 1L << slot;
				} else {
					values[i] = factors.scalar(outputs[i]);
				}
			}
			if (product == null) {
				product = new FactorProductCursor(64, WINDOW);
			}
			product.bind(environment, demand, factors.multiplicity(), false);
			if (environment.countProduct(~demand, 1L) == 0L) {
				continue;
			}
			prefix = true;
			return true;
		}
		prefix = false;
		return false;
	}

	/** Moves to the next combination of the deferred output columns of the current prefix. */
	public boolean nextBinding() {
		if (!prefix || !product.next()) {
			return false;
		}
		for (int i = 0; i < outputs.length; i++) {
			int slot = factors.slot(outputs[i]);
			if ((demand & (1L << slot)) != 0L) {
				values[i] = product.value(slot);
			}
		}
		return true;
	}

	/** Moves to the next binding, taking the next prefix when the current one is spent. */
	public boolean next() {
		while (!nextBinding()) {
			if (!nextPrefix()) {
				return false;
			}
		}
		return true;
	}

	/** The multiplicity of the current binding within the factors it expanded. */
	public long openedMultiplicity() {
		return product.exactMultiplicity();
	}

	/** The product of the counts of the factors that no output reads. */
	public long remainderMultiplicity() {
		return factors.factors().countProduct(~demand, 1L);
	}

	public long multiplicity() {
		return Math.multiplyExact(openedMultiplicity(), remainderMultiplicity());
	}

	/**
	 * The total multiplicity of the current prefix's bindings that pass every guard, or -1 when a column that the
	 * terminal values read is deferred. The scalar values of the prefix stay in {@link #values()}.
	 */
	public long reduceIndependent(KernelFactorPredicate predicate, long terminalDependencies, boolean exact) {
		long deferredColumns = 0L;
		for (int i = 0; i < outputs.length; i++) {
			if ((demand & (1L << factors.slot(outputs[i]))) != 0L) {
				deferredColumns |= 1L << i;
			}
		}
		if ((deferredColumns & terminalDependencies) != 0L) {
			return -1L;
		}
		long[] prefixValues = values.clone();
		long total = 0L;
		while (nextBinding()) {
			boolean accepted = true;
			for (int guard = 0; accepted && guard < predicate.guardCount(); guard++) {
				accepted = predicate.test(guard, values);
			}
			if (accepted) {
				total = Math.addExact(total, openedMultiplicity());
			}
		}
		System.arraycopy(prefixValues, 0, values, 0, values.length);
		return Math.multiplyExact(total, remainderMultiplicity());
	}

	/** Reads the next window of weighted rows and returns its size, 0 at the end. */
	public int nextRowWindow() {
		if (closed) {
			return 0;
		}
		if (cancellation != null && cancellation.cancelled()) {
			throw KernelCancelledException.INSTANCE;
		}
		return rows.fillWeighted(rowValues, rowWeights, WINDOW);
	}

	public long[] rowValues() {
		return rowValues;
	}

	public long[] rowWeights() {
		return rowWeights;
	}

	/** Closes the cursor after a failure, adding a failure of the close to it. */
	public void closeOnFailure(Throwable failure) {
		try {
			close();
		} catch (RuntimeException | Error closing) {
			if (closing != failure) {
				failure.addSuppressed(closing);
			}
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (product != null) {
			product.close();
		}
		if (factors != null) {
			factors.close();
		} else {
			rows.close();
		}
	}
}
