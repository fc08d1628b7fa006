/*
 * Decides a boolean filter per row by running a fragment IR through FragmentInterpreter on up to
 * three slot values. When the interpreter answers ESCAPE, it falls back to a wrapped exact filter.
 * Capabilities, page proofs and forkability are all taken from the exact filter, so only the way
 * accept reaches its answer differs. Forking for a parallel worker forks both the exact filter and
 * the constant binding, and yields null whenever the exact filter cannot be forked. FAST_DECISIONS
 * is shared by every instance and counts only the rows the interpreter settled itself.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentBinding;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentIR;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentInterpreter;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.PredicateStatus;

/**
 * A boolean filter whose truth is decided by {@link FragmentInterpreter} over the fragment IR.
 *
 * <p>
 * When the interpreter cannot decide a row ({@code ESCAPE}), the decision is delegated to an exact filter.
 */
@Experimental
final class FragmentTruthFilter implements NativeBooleanFilter {

	/** Decisions answered by the interpreter (not delegated). */
	static final AtomicLong FAST_DECISIONS = new AtomicLong();

	private final FragmentIR ir;
	private final int[] argSlots; // slot per fragment position (1, 2 or 3)
	private final FragmentBinding binding;
	private final NativeBooleanFilter exact;
	/**
	 * Bit set of the slots that accept reads, reported as the batch read mask. For argSlots {2, 5}
	 * it is (1<<2)|(1<<5) = 36. A long shift uses only the low six bits of the count, so slot 64
	 * would set the same bit as slot 0.
	 */
	private final long readMask;

	FragmentTruthFilter(FragmentIR ir, int[] argSlots, long[] constants, NativeBooleanFilter exact) {
		this(ir, argSlots, FragmentBinding.of(constants), exact);
	}

	private FragmentTruthFilter(FragmentIR ir, int[] argSlots, FragmentBinding binding,
			NativeBooleanFilter exact) {
		this.ir = ir;
		this.argSlots = argSlots;
		this.binding = binding;
		this.exact = exact;
		long mask = 0L;
		for (int slot : argSlots) {
			mask |= 1L << slot;
		}
		this.readMask = mask;
	}

	@Override
	public boolean accept(RowState row) {
		// Positions beyond the number of argument slots are passed to the interpreter as -1.
		long a0 = argSlots.length > 0 ? row.slots[argSlots[0]] : -1L;
		long a1 = argSlots.length > 1 ? row.slots[argSlots[1]] : -1L;
		long a2 = argSlots.length > 2 ? row.slots[argSlots[2]] : -1L;
		PredicateStatus status = FragmentInterpreter.testPredicate(ir, a0, a1, a2, binding);
		// ESCAPE rows go to the exact filter and are not counted in FAST_DECISIONS; TRUE accepts
		// and any other status rejects.
		if (status == PredicateStatus.ESCAPE) {
			return exact.accept(row);
		}
		FAST_DECISIONS.incrementAndGet();
		return status == PredicateStatus.TRUE;
	}

	@Override
	public long batchReadMask() {
		return readMask;
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return exact.capabilities();
	}

	@Override
	public KernelTermKindProof pageProof(int[] batchArgSlots) {
		return exact.pageProof(batchArgSlots);
	}

	@Override
	public boolean parallelWorkerForkable() {
		return exact.parallelWorkerForkable();
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		NativeBooleanFilter workerExact = exact.forkForParallelWorker();
		// The binding is forked too, and a null fork of the exact filter makes the whole fork
		// null.
		return workerExact == null ? null
				: new FragmentTruthFilter(ir, argSlots, binding.forkForParallelWorker(), workerExact);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		NativeBooleanFilter workerExact = exact.forkForParallelWorker(context);
		return workerExact == null ? null
				: new FragmentTruthFilter(ir, argSlots, binding.forkForParallelWorker(), workerExact);
	}
}
