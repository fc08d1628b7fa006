package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
public final class FragmentBinding {
	/**
	 * Has no constant slots, fallback or state. A fragment that reads any constant slot throws on
	 * this binding.
	 */
	public static final FragmentBinding EMPTY = new FragmentBinding(new long[0], null, null);

	public final long[] constants;
	public final ExactFragmentFallback fallback;

	/** Operator-owned mutable state. */
	public Object state;

	public FragmentBinding(long[] constants, ExactFragmentFallback fallback, Object state) {
		// Constants may be empty but never null. The array is stored as given, not copied.
		this.constants = Objects.requireNonNull(constants, "constants");
		this.fallback = fallback;
		this.state = state;
	}

	public static FragmentBinding of(long... constants) {
		return new FragmentBinding(constants, null, null);
	}

	/**
	 * Only the fallback changes. The constants array and the state object stay shared with this
	 * binding.
	 */
	public FragmentBinding withFallback(ExactFragmentFallback fallback) {
		return new FragmentBinding(constants, fallback, state);
	}

	/** Evaluates that row's exact fallback, if one is bound. Without a fallback the result is false. */
	public boolean escapeToExact(long term0, long term1, long term2) {
		return fallback != null && fallback.testExact(term0, term1, term2);
	}

	/** Clones operator-owned state through {@link ForkableFragmentState}; other states are not shared. */
	public FragmentBinding forkForParallelWorker() {
		// State that is not forkable becomes null in the fork, so workers never share it. The
		// constants and the fallback stay shared.
		Object forkedState = state instanceof ForkableFragmentState forkable
				? forkable.forkForParallelWorker() : null;
		return new FragmentBinding(constants, fallback, forkedState);
	}

	@Experimental
	public interface ForkableFragmentState {
		Object forkForParallelWorker();
	}
}
