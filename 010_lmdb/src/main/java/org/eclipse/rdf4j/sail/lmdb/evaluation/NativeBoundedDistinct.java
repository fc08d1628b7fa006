/*
 * Tracks which single term ids or rows have already been seen for DISTINCT by turning them into
 * canonical key arrays and adding those to a Membership whose memory is charged to the query
 * ledger. With null row slots the instance works in scalar mode through add(long); otherwise it
 * works in row mode through add(long[]), and each method throws if called in the other mode. Ids
 * are canonicalised so that equal terms with different ids produce the same key, using a value
 * table built lazily when needed. close releases the membership, the value table and the memory
 * reservation, in that order.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Row-identity membership for DISTINCT, charged to the query ledger. */
final class NativeBoundedDistinct implements AutoCloseable {
	private final AggContext context;
	private final NativeCancellationToken cancellation;
	private final LmdbQueryMemoryManager.QueryLedger ledger;
	private final KernelRuntime.AggregateMemory memory;
	private final int[] slots;
	private final long[] key;
	private final NativeExpressionDomain.Membership membership;
	private NativeRuntimeValueTable terms;
	private boolean closed;

	/**
	 * Key width is 1 in scalar mode, otherwise the slot count: three slots reserve 256 + 16 * 3 =
	 * 304 bytes. If the reservation or the membership creation fails, whatever was acquired is
	 * closed before the failure is rethrown.
	 */
	NativeBoundedDistinct(AggContext context, int[] rowSlots, NativeCancellationToken cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		this.context = context;
		this.cancellation = cancellation;
		this.ledger = ledger;
		memory = KernelRuntime.AggregateMemory.forLedger(ledger);
		int width = rowSlots == null ? 1 : rowSlots.length;
		NativeExpressionDomain.Membership acquired = null;
		try {
			memory.reserve(256L + 16L * width);
			slots = rowSlots == null ? null : rowSlots.clone();
			key = new long[width];
			acquired = new NativeExpressionDomain.Membership(width, ledger, cancellation);
			membership = acquired;
		} catch (Throwable failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(memory,
					KernelRuntime.closeResource(acquired, failure)));
			// throwFailure always throws, so this line only tells the compiler that the
			// constructor cannot complete with its final fields unassigned.
			throw new AssertionError("unreachable");
		}
	}

	boolean add(long id) {
		check();
		if (slots != null) {
			throw new IllegalStateException("Full-row membership requires its mapped input");
		}
		// The key buffer is shared and overwritten on every call, so the membership must not rely
		// on its contents after add returns.
		key[0] = canonical(id);
		return membership.add(key, id);
	}

	boolean add(long[] row) {
		check();
		if (slots == null) {
			throw new IllegalStateException("Scalar membership requires one term");
		}
		// poll checks cancellation only when the index is a multiple of 1024, so narrow rows check
		// only at index 0.
		for (int index = 0; index < slots.length; index++) {
			cancellation.poll(index);
			key[index] = canonical(row[slots[index]]);
		}
		// A row key has no single id, so -1 is passed in its place.
		return membership.add(key, -1L);
	}

	long size() {
		return membership.size();
	}

	void forEachId(LongConsumer consumer) {
		membership.forEachId(consumer);
	}

	/**
	 * Both unbound markers, -1 and 0, become -1 so they compare equal. Otherwise the order of
	 * preference is the term authority's canonical keys, then raw ids when there is no authority
	 * and the source reports canonical ids, then interning the resolved value in the runtime
	 * table.
	 */
	private long canonical(long id) {
		if (id == -1L || id == 0L) {
			return -1L;
		}
		if (context.termAuthority != null && context.termAuthority.supportsCanonicalTermKeys()) {
			return context.termAuthority.canonicalTermKey(id);
		}
		if (context.termAuthority == null && context.source.hasCanonicalIds()) {
			return id;
		}
		Value value = context.value(id);
		// An id that cannot be resolved aborts the query instead of being counted as a distinct
		// value.
		if (value == null) {
			throw new QueryEvaluationException("Unresolvable DISTINCT term: " + id);
		}
		// For a synthetic source with an execution context, values are mapped through
		// authoritativeQueryScopedValue before interning. The table budget is at least 16384
		// bytes, or the configured maximum if that is larger.
		if (terms == null) {
			UnaryOperator<Value> representative = context.source instanceof SyntheticValueSource synthetic
					&& synthetic.executionContext() != null ? synthetic.executionContext()::authoritativeQueryScopedValue
							: UnaryOperator.identity();
			terms = new NativeRuntimeValueTable(new AtomicLong(-9_223_370_937_343_147_008L),
					new NativeRuntimeValueTable.Budget(Math.max(16_384L,
							NativeCountGroupStore.configuredMaxBytes()),
							ledger),
					cancellation, representative);
		}
		return terms.key(terms.intern(value, true));
	}

	/**
	 * Checks run in this order: use after close, then cancellation, then the probe deadline.
	 */
	private void check() {
		if (closed) {
			throw new IllegalStateException("Distinct membership is closed");
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// closed is set before anything is released, so a close that fails is not repeated. The
		// failure from each close is passed into the next closeResource call and thrown at the
		// end.
		closed = true;
		Throwable failure = KernelRuntime.closeResource(membership, null);
		failure = KernelRuntime.closeResource(terms, failure);
		failure = KernelRuntime.closeResource(memory, failure);
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}
}
