/*
 * Combines two native boolean filters into one, with AND or OR chosen by the conjunction flag, and
 * sends every operation to both children. A negative batch read mask from either child gives -1;
 * otherwise the two masks are joined. A page proof exists only when both children give one.
 * Forking builds the left fork first and then the right. If the right fork fails or returns null,
 * the left fork is closed, so a half-built pair is never left open. Closing always closes both
 * children and rethrows the first failure, with the second one suppressed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

@Experimental
final class BooleanCombinationFilter implements NativeBooleanFilter {
	final NativeBooleanFilter left;
	final NativeBooleanFilter right;
	final boolean conjunction;

	BooleanCombinationFilter(NativeBooleanFilter left, NativeBooleanFilter right, boolean conjunction) {
		this.left = left;
		this.right = right;
		this.conjunction = conjunction;
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return left.capabilities().and(right.capabilities());
	}

	@Override
	public boolean accept(RowState row) {
		// The short-circuit operators skip the right filter when the left one already decides the
		// row.
		return conjunction ? left.accept(row) && right.accept(row) : left.accept(row) || right.accept(row);
	}

	@Override
	public long batchReadMask() {
		long leftMask = left.batchReadMask();
		long rightMask = right.batchReadMask();
		// Negative acts as "unknown" and wins over any bits; otherwise the reads are merged, e.g.
		// 0b0101 and 0b0011 give 0b0111.
		return leftMask < 0 || rightMask < 0 ? -1 : leftMask | rightMask;
	}

	@Override
	public KernelTermKindProof pageProof(int[] argSlots) {
		KernelTermKindProof leftProof = left.pageProof(argSlots);
		KernelTermKindProof rightProof = right.pageProof(argSlots);
		// One side without a proof leaves the whole combination without one.
		if (leftProof == null || rightProof == null) {
			return null;
		}
		return conjunction ? KernelTermKindProof.and(leftProof, rightProof)
				: KernelTermKindProof.or(leftProof, rightProof);
	}

	@Override
	public boolean parallelWorkerForkable() {
		return left.parallelWorkerForkable() && right.parallelWorkerForkable();
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		NativeBooleanFilter leftFork = left.forkForParallelWorker();
		// A null left fork means this filter cannot be forked, so the right filter is never asked
		// to fork.
		if (leftFork == null) {
			return null;
		}
		return finishFork(leftFork, () -> right.forkForParallelWorker());
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		NativeBooleanFilter leftFork = left.forkForParallelWorker(context);
		if (leftFork == null) {
			return null;
		}
		return finishFork(leftFork, () -> right.forkForParallelWorker(context));
	}

	/**
	 * Takes ownership of leftFork: every path that does not return a new combination closes it
	 * before it returns or throws.
	 */
	private NativeBooleanFilter finishFork(NativeBooleanFilter leftFork, ForkSupplier rightForkSupplier) {
		NativeBooleanFilter rightFork;
		try {
			rightFork = rightForkSupplier.get();
		} catch (RuntimeException | Error problem) {
			closeFork(leftFork, problem);
			throw problem;
		}
		if (rightFork == null) {
			closeFork(leftFork, null);
			return null;
		}
		try {
			return new BooleanCombinationFilter(leftFork, rightFork, conjunction);
		} catch (RuntimeException | Error problem) {
			closeFork(rightFork, problem);
			closeFork(leftFork, problem);
			throw problem;
		}
	}

	/**
	 * With no primary failure, a close failure propagates. Otherwise it is attached to the primary
	 * as a suppressed exception. Throwable.addSuppressed rejects self-suppression, so the identity
	 * check guards that case.
	 */
	private static void closeFork(NativeBooleanFilter fork, Throwable primary) {
		try {
			fork.close();
		} catch (RuntimeException | Error closeFailure) {
			if (primary == null) {
				throw closeFailure;
			}
			if (closeFailure != primary) {
				primary.addSuppressed(closeFailure);
			}
		}
	}

	@Override
	public void close() {
		// The right child is closed even when closing the left child throws.
		Throwable failure = null;
		try {
			left.close();
		} catch (RuntimeException | Error problem) {
			failure = problem;
		}
		try {
			right.close();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else if (failure != problem) {
				failure.addSuppressed(problem);
			}
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
	}

	@FunctionalInterface
	private interface ForkSupplier {
		NativeBooleanFilter get();
	}
}
