/*
 * Accumulates seven work counts. recordBind and recordValueFilter bump single counts,
 * addProjection adds cursor totals, and add merges another counter set. Every update uses exact
 * arithmetic, so overflow throws ArithmeticException instead of wrapping. A negative delta throws
 * IllegalArgumentException, so no counter ever decreases.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/** Counters for native LMDB physical work. */
@Experimental
@InternalUseOnly
public final class KernelWorkCounters {
	private long pagesVisited;
	private long pagesSkipped;
	private long rootsVisited;
	private long neighborValuesCopied;
	private long contextValuesCopied;
	private long bindEvaluations;
	private long valueFilterEvaluations;

	public void recordBind() {
		bindEvaluations = increment(bindEvaluations);
	}

	public void recordValueFilter() {
		valueFilterEvaluations = increment(valueFilterEvaluations);
	}

	/**
	 * Adds only the five page, root and copy counts; the bind and value-filter counts stay
	 * unchanged.
	 */
	public void addProjection(KernelProjectionCursor projection) {
		Objects.requireNonNull(projection, "projection");
		pagesVisited = add(pagesVisited, projection.pagesVisited());
		pagesSkipped = add(pagesSkipped, projection.pagesSkipped());
		rootsVisited = add(rootsVisited, projection.rootsVisited());
		neighborValuesCopied = add(neighborValuesCopied, projection.neighborValuesCopied());
		contextValuesCopied = add(contextValuesCopied, projection.contextValuesCopied());
	}

	/**
	 * Fields are updated one at a time, so an exception leaves the earlier fields already merged.
	 * Merging a set into itself doubles every counter, so 3 pages visited becomes 6.
	 */
	public void add(KernelWorkCounters other) {
		Objects.requireNonNull(other, "other");
		if (this == other) {
			pagesVisited = add(pagesVisited, pagesVisited);
			pagesSkipped = add(pagesSkipped, pagesSkipped);
			rootsVisited = add(rootsVisited, rootsVisited);
			neighborValuesCopied = add(neighborValuesCopied, neighborValuesCopied);
			contextValuesCopied = add(contextValuesCopied, contextValuesCopied);
			bindEvaluations = add(bindEvaluations, bindEvaluations);
			valueFilterEvaluations = add(valueFilterEvaluations, valueFilterEvaluations);
			return;
		}
		pagesVisited = add(pagesVisited, other.pagesVisited);
		pagesSkipped = add(pagesSkipped, other.pagesSkipped);
		rootsVisited = add(rootsVisited, other.rootsVisited);
		neighborValuesCopied = add(neighborValuesCopied, other.neighborValuesCopied);
		contextValuesCopied = add(contextValuesCopied, other.contextValuesCopied);
		bindEvaluations = add(bindEvaluations, other.bindEvaluations);
		valueFilterEvaluations = add(valueFilterEvaluations, other.valueFilterEvaluations);
	}

	public long pagesVisited() {
		return pagesVisited;
	}

	public long pagesSkipped() {
		return pagesSkipped;
	}

	public long rootsVisited() {
		return rootsVisited;
	}

	public long neighborValuesCopied() {
		return neighborValuesCopied;
	}

	public long contextValuesCopied() {
		return contextValuesCopied;
	}

	public long bindEvaluations() {
		return bindEvaluations;
	}

	public long valueFilterEvaluations() {
		return valueFilterEvaluations;
	}

	/**
	 * Math.addExact throws at Long.MAX_VALUE rather than wrapping to a negative value.
	 */
	private static long increment(long value) {
		return Math.addExact(value, 1L);
	}

	/**
	 * Every merge passes through here, so a negative count from a cursor or another set is
	 * rejected before it is added.
	 */
	private static long add(long left, long right) {
		if (right < 0L) {
			throw new IllegalArgumentException("work counter delta must be non-negative: " + right);
		}
		return Math.addExact(left, right);
	}
}
