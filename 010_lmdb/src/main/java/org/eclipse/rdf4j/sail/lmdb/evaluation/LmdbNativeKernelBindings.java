/*
 * Turns the storage, domain, hook and child-plan requirements of one compiled query kernel into
 * the runtime objects that kernel runs against. A planner builds an instance from request arrays,
 * and the immutable with… and bindWorkerProducers methods derive adjusted copies from it. At
 * execution time the request methods open adjacency, variable-predicate, node-domain and
 * type-matrix views from a NativeProbe and return null when a needed view is unavailable, while
 * bindDomains materializes each key domain as a slice of a long array. context or aggregateContext
 * then snapshots the row's entry slots and wraps each child-plan request in a BoundPlan whose
 * cursors fork the row, seed input slots and stream child results back to the kernel. Checked
 * IOExceptions raised inside those cursors travel as the unchecked PlanFailure.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelScanner;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.TypeMatrixContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;

@Experimental
final class LmdbNativeKernelBindings {
	/**
	 * Shared zero-length array for empty domains, so an empty BoundDomain still has a non-null
	 * backing array and allocates nothing.
	 */
	private static final long[] NO_DOMAIN_VALUES = new long[0];

	// output encodings of a kernel-produced aggregate
	static final int ENC_LONG_COUNT = 0;
	static final int ENC_EXACT_NUMERIC = 1;
	static final int ENC_VALUE_ID = 2;
	static final int ENC_ROW_STATE = 3;

	/**
	 * Returns 1 for every encoding, so each AggOut occupies exactly one long and the width of a
	 * group's outputs equals the number of outputs.
	 */
	static int encodingWidth(int encoding) {
		return 1;
	}

	// one kernel-produced aggregate: the spec and its output encoding
	static final class AggOut {
		final AggregateSpec spec;
		final int encoding;

		AggOut(AggregateSpec spec, int encoding) {
			this.spec = spec;
			this.encoding = encoding;
		}
	}

	// per-group layout for a fused GROUP BY + aggregation kernel
	static final class KernelGroupLayout {
		final int[] groupEngineSlots; // engine slots binding each group column
		final AggOut[] outs; // one per aggregate output, each encodingWidth() wide, in order

		KernelGroupLayout(int[] groupEngineSlots, AggOut[] outs) {
			this.groupEngineSlots = groupEngineSlots;
			this.outs = outs;
		}
	}

	/**
	 * Asks the probe for the adjacency view of one predicate, keyed by subject when bySubject is
	 * true and by object otherwise. requestAdjacenciesPartial enforces the two flags by closing
	 * and dropping views that do not meet them.
	 */
	static final class AdjacencyRequest {
		final long predicate;
		final boolean bySubject;
		final boolean needsKeyEnum;
		// when true, a view is only bound if its keys imply non-empty runs
		final boolean needsNonEmptyKeys;

		/**
		 * The three-argument form leaves needsNonEmptyKeys false.
		 */
		AdjacencyRequest(long predicate, boolean bySubject, boolean needsKeyEnum) {
			this(predicate, bySubject, needsKeyEnum, false);
		}

		AdjacencyRequest(long predicate, boolean bySubject, boolean needsKeyEnum, boolean needsNonEmptyKeys) {
			this.predicate = predicate;
			this.bySubject = bySubject;
			this.needsKeyEnum = needsKeyEnum;
			this.needsNonEmptyKeys = needsNonEmptyKeys;
		}

		// the same adjacency request additionally requiring non-empty runs
		AdjacencyRequest withNonEmptyKeys() {
			// Returning this when the flag is already set avoids a copy; all fields are final, so
			// sharing the instance is harmless.
			return needsNonEmptyKeys ? this : new AdjacencyRequest(predicate, bySubject, needsKeyEnum, true);
		}
	}

	/**
	 * Pairs a masked filter with the engine slots its arguments are read from.
	 */
	static final class FilterHook {
		final MaskedFilter source;
		final int[] argSlots;

		FilterHook(MaskedFilter source, int[] argSlots) {
			this.source = source;
			this.argSlots = argSlots;
		}

		/**
		 * Forks the underlying filter for one parallel worker and returns null when the filter
		 * declines to fork. The mask, adaptive flag and planned depth carry over unchanged, and
		 * argSlots is cloned so the worker's hook shares no mutable array with the original.
		 */
		FilterHook bindForWorker(NativeScalarPlan.WorkerContext context) {
			NativeBooleanFilter fork = source.filter.forkForParallelWorker(context);
			return fork == null ? null
					: new FilterHook(new MaskedFilter(fork, source.mask, source.adaptive, source.plannedDepth),
							argSlots.clone());
		}
	}

	/**
	 * One binding step run by the kernel. Each constructor fills at most one of computed,
	 * computedValue and copy, startsSolution marks a hook scoped to the start of a solution, and
	 * builtin marks the hook produced by normalizeNullableInput.
	 */
	static final class BindHook {
		private enum Builtin {
			NONE,
			NULL_PLACEHOLDER_TO_UNBOUND
		}

		final LmdbNativeCompiledInlineId computed;
		final LmdbNativeCompiledValue computedValue;
		final int[] argSlots;
		final CopyBinding copy;
		final boolean startsSolution;
		private final Builtin builtin;

		BindHook(CopyBinding copy, int[] argSlots) {
			this(null, null, copy, argSlots, false);
		}

		BindHook(LmdbNativeCompiledInlineId computed, int[] argSlots) {
			this(computed, null, null, argSlots, false);
		}

		BindHook(LmdbNativeCompiledValue computedValue, int[] argSlots) {
			this(null, computedValue, null, argSlots, false);
		}

		private BindHook(LmdbNativeCompiledInlineId computed, LmdbNativeCompiledValue computedValue,
				CopyBinding copy,
				int[] argSlots, boolean startsSolution) {
			this(computed, computedValue, copy, argSlots, startsSolution, Builtin.NONE);
		}

		private BindHook(LmdbNativeCompiledInlineId computed, LmdbNativeCompiledValue computedValue,
				CopyBinding copy,
				int[] argSlots, boolean startsSolution, Builtin builtin) {
			this.computed = computed;
			this.computedValue = computedValue;
			this.copy = copy;
			this.argSlots = argSlots;
			this.startsSolution = startsSolution;
			this.builtin = builtin;
		}

		/**
		 * Builds a hook that reads one slot and maps id 0 to -1 while passing every other id
		 * through, with 1L << slot as the single-bit mask (slot 3 gives 8). For example a slot
		 * holding 0 yields -1 and a slot holding 42 yields 42.
		 */
		static BindHook normalizeNullableInput(int slot) {
			LmdbNativeCompiledInlineId value = new LmdbNativeCompiledInlineId(1L << slot, true, input -> {
				long id = input.id(slot);
				return id == 0L ? -1L : id;
			});
			return new BindHook(value, null, null, new int[] {
					slot }, false, Builtin.NULL_PLACEHOLDER_TO_UNBOUND);
		}

		/**
		 * Returns a copy with startsSolution set that shares argSlots and the backing computation
		 * with this hook.
		 */
		BindHook withSolutionScope() {
			return new BindHook(computed, computedValue, copy, argSlots, true);
		}

		/**
		 * Resolves the scalar plan of whichever computation backs the hook; for a copy binding
		 * that is the copy's computed or computedValue plan, and a plain copy with neither yields
		 * null.
		 */
		NativeScalarPlan scalarPlan() {
			if (copy != null) {
				if (copy.computed != null) {
					return copy.computed.scalarPlan();
				}
				if (copy.computedValue != null) {
					return copy.computedValue.scalarPlan();
				}
				return null;
			}
			return computed != null ? computed.scalarPlan()
					: computedValue == null ? null : computedValue.scalarPlan();
		}

		/**
		 * Decides whether a parallel worker may run this hook; bindForWorker refuses whenever this
		 * returns false.
		 */
		boolean workerBindable() {
			// A builtin normalizer only reads its input slot, so it is bindable unless it is
			// solution-scoped.
			if (builtin != Builtin.NONE) {
				return !startsSolution;
			}
			// A plain copy with no computed, computed-value or semantic source depends only on
			// whether the copy can be replayed in encounter order.
			if (!startsSolution && copy != null && copy.computed == null
					&& copy.computedValue == null && copy.semanticValue == null) {
				return copy.encounterOrderReplaySafe;
			}
			NativeScalarPlan plan = scalarPlan();
			// Any other hook needs a scalar plan that is itself worker-bindable and must not be
			// solution-scoped.
			if (plan == null || !plan.workerBindable() || startsSolution) {
				return false;
			}
			if (copy != null && !copy.encounterOrderReplaySafe) {
				return false;
			}
			// Only effects classed PURE or QUERY_STABLE qualify; every other effect class keeps
			// the hook on the calling thread.
			return plan.effect() == EffectClass.PURE || plan.effect() == EffectClass.QUERY_STABLE;
		}

		/**
		 * Produces the worker's copy of the hook, or null when workerBindable is false or the
		 * backing computation declines to rebind; startsSolution is carried into every rebuilt
		 * hook.
		 */
		BindHook bindForWorker(NativeScalarPlan.WorkerContext context) {
			if (!workerBindable()) {
				return null;
			}
			if (builtin != Builtin.NONE) {
				// The builtin's lambda captures only the slot index, so the same instance can
				// serve every worker.
				return this;
			}
			if (copy != null) {
				if (copy.computed != null) {
					LmdbNativeCompiledInlineId rebound = copy.computed.bindForWorker(context);
					return rebound == null
							? null : new BindHook(copy.withComputed(rebound), argSlots, startsSolution);
				}
				if (copy.computedValue != null) {
					LmdbNativeCompiledValue rebound = copy.computedValue.bindForWorker(context);
					return rebound == null ? null
							: new BindHook(copy.withComputedValue(rebound), argSlots, startsSolution);
				}
				// A plain copy has nothing to rebind, so only argSlots is cloned.
				return new BindHook(copy, argSlots.clone(), startsSolution);
			}
			if (computed != null) {
				LmdbNativeCompiledInlineId rebound = computed.bindForWorker(context);
				return rebound == null ? null : new BindHook(rebound, argSlots, startsSolution);
			}
			// Reaching here means computedValue is non-null: with neither computed nor
			// computedValue set, scalarPlan returns null and workerBindable has already returned
			// false.
			LmdbNativeCompiledValue rebound = computedValue.bindForWorker(context);
			return rebound == null ? null : new BindHook(rebound, argSlots, startsSolution);
		}

		/**
		 * These private overloads let bindForWorker rebuild a hook of the same kind while keeping
		 * startsSolution.
		 */
		private BindHook(LmdbNativeCompiledInlineId computed, int[] argSlots, boolean startsSolution) {
			this(computed, null, null, argSlots, startsSolution);
		}

		private BindHook(LmdbNativeCompiledValue computedValue, int[] argSlots, boolean startsSolution) {
			this(null, computedValue, null, argSlots, startsSolution);
		}

		private BindHook(CopyBinding copy, int[] argSlots, boolean startsSolution) {
			this(null, null, copy, argSlots, startsSolution);
		}
	}

	/**
	 * Describes one key domain: either a literal list of ids, or the neighbors of key under
	 * predicate, looked up by subject when bySubject is true. bindDomains reads only literal
	 * whenever it is non-null, so the other fields are not consulted for literal requests.
	 */
	static final class DomainRequest {
		final long[] literal;
		final long predicate;
		final long key;
		final boolean bySubject;

		DomainRequest(long[] literal) {
			this.literal = literal;
			this.predicate = 0L;
			this.key = 0L;
			this.bySubject = true;
		}

		DomainRequest(long predicate, long key, boolean bySubject) {
			this.literal = null;
			this.predicate = predicate;
			this.key = key;
			this.bySubject = bySubject;
		}
	}

	/**
	 * Index-aligned arrays describing one slice per domain, namely values[i] from offsets[i] for
	 * lengths[i] entries. The arrays are stored without copying, so a slice may point into a
	 * larger array.
	 */
	static final class BoundDomains {
		final long[][] values;
		final int[] offsets;
		final int[] lengths;

		BoundDomains(long[][] values, int[] offsets, int[] lengths) {
			this.values = Objects.requireNonNull(values, "values");
			this.offsets = Objects.requireNonNull(offsets, "offsets");
			this.lengths = Objects.requireNonNull(lengths, "lengths");
			if (values.length != offsets.length || values.length != lengths.length) {
				throw new IllegalArgumentException("domain slice arrays have different lengths");
			}
			for (int i = 0; i < values.length; i++) {
				long[] domain = Objects.requireNonNull(values[i], "domain " + i);
				int offset = offsets[i];
				int length = lengths[i];
				// Comparing offset with domain.length - length avoids overflowing offset + length;
				// with a backing length of 10 and offset 4, a length of 6 passes (4 > 4 is false)
				// and a length of 7 fails (4 > 3).
				if (offset < 0 || length < 0 || offset > domain.length - length) {
					throw new IllegalArgumentException("invalid domain slice " + i);
				}
			}
		}

		int count() {
			return values.length;
		}

		int length(int domain) {
			return lengths[domain];
		}

		/**
		 * Bounds-checks against the slice rather than the backing array; with offset 5 and length
		 * 3, ordinal 2 reads index 7 of the array and ordinal 3 throws.
		 */
		long valueAt(int domain, int ordinal) {
			if (ordinal < 0 || ordinal >= lengths[domain]) {
				throw new IndexOutOfBoundsException("domain ordinal " + ordinal + " of " + lengths[domain]);
			}
			return values[domain][offsets[domain] + ordinal];
		}

		/**
		 * Narrows one domain to the half-open range [from, to) relative to its slice, keeping the
		 * other domains and sharing the value arrays. For example offset 5, length 10 and
		 * window(d, 2, 6) give offset 7 and length 4; addExact and toIntExact throw instead of
		 * wrapping, and the constructor revalidates the result.
		 */
		BoundDomains window(int domain, long from, long to) {
			int length = lengths[domain];
			if (from < 0L || to < from || to > length) {
				throw new IllegalArgumentException("invalid domain window [" + from + ", " + to + ") of " + length);
			}
			int[] windowOffsets = offsets.clone();
			int[] windowLengths = lengths.clone();
			windowOffsets[domain] = Math.addExact(offsets[domain], Math.toIntExact(from));
			windowLengths[domain] = Math.toIntExact(to - from);
			return new BoundDomains(values, windowOffsets, windowLengths);
		}
	}

	/**
	 * A single slice produced by bindNativeDomain, validated with the same overflow-safe bound
	 * check as BoundDomains.
	 */
	private record BoundDomain(long[] values, int offset, int length) {
		private BoundDomain {
			Objects.requireNonNull(values, "values");
			if (offset < 0 || length < 0 || offset > values.length - length) {
				throw new IllegalArgumentException("invalid bound domain slice");
			}
		}
	}

	// a child plan bound per solution row: its input slots are seeded with bound values at open, and its output slots
	// are exposed as the plan's columns
	static final class PlanRequest {
		final SlotPlan plan;
		final int[] outputSlots;
		final int[] inputSlots;
		final boolean factorProjection;
		final boolean batchSafe;

		PlanRequest(SlotPlan plan, int[] outputSlots) {
			this(plan, outputSlots, new int[0]);
		}

		PlanRequest(SlotPlan plan, int[] outputSlots, int[] inputSlots) {
			this(plan, outputSlots, inputSlots, false);
		}

		PlanRequest(SlotPlan plan, int[] outputSlots, int[] inputSlots, boolean factorProjection) {
			// batchSafe is computed from the plan itself, and factorProjection is honored only
			// when the plan is batch-safe, so an unsafe plan never opens projected.
			this.batchSafe = SlotPlan.encounterOrderReplaySafe(plan);
			this.factorProjection = factorProjection && batchSafe;
			this.plan = plan;
			// Both slot arrays are cloned, so later changes to the caller's arrays do not reach
			// the request.
			this.outputSlots = outputSlots.clone();
			this.inputSlots = inputSlots.clone();
		}
	}

	record NodePredicateRequest(boolean bySubject) {
	}

	record NodeDomainIntersectionRequest(boolean leftBySubject, boolean rightBySubject) {
	}

	/**
	 * Consumed by requestTypeMatrices: an objectTypePredicate of -1 means no target-type view is
	 * opened, and predicateFilters are run against each candidate predicate after it is bound into
	 * edgePredicateSlot.
	 */
	record TypeMatrixRequest(long subjectTypePredicate, long objectTypePredicate, MaskedFilter[] predicateFilters,
			int edgePredicateSlot) {
	}

	// a variable-predicate fiber whose predicate is bound from an engine slot at execution time
	record DynamicRequest(boolean bySubject) {
	}

	// a fiber over the adjacencies of every predicate
	record WildcardRequest(boolean bySubject) {
	}

	// one source operation's storage access requirement. A null order means it is unordered; a key range constrains
	// this occurrence's scan. Order and range are mutually exclusive, and a forced LMDB scan carries neither.
	record ScanSite(StatementOrder order, LmdbKeyRange range, boolean forceLmdb) {
		/**
		 * The two-argument form never forces an LMDB scan.
		 */
		ScanSite(StatementOrder order, LmdbKeyRange range) {
			this(order, range, false);
		}

		ScanSite {
			if (order != null && range != null) {
				throw new IllegalArgumentException("a kernel scan cannot carry both an order and a key range");
			}
			if (forceLmdb && (order != null || range != null)) {
				throw new IllegalArgumentException(
						"a forced LMDB kernel scan cannot carry an order or key range");
			}
		}
	}

	/**
	 * Shared empty arrays let the shorter constructors default the optional request kinds without
	 * allocating per instance.
	 */
	private static final NodePredicateRequest[] NO_NODE_PREDICATE_REQUESTS = new NodePredicateRequest[0];
	private static final DynamicRequest[] NO_DYNAMIC_REQUESTS = new DynamicRequest[0];
	private static final WildcardRequest[] NO_WILDCARD_REQUESTS = new WildcardRequest[0];
	private static final NodeDomainIntersectionRequest[] NO_NODE_DOMAIN_INTERSECTION_REQUESTS = new NodeDomainIntersectionRequest[0];
	private static final TypeMatrixRequest[] NO_TYPE_MATRIX_REQUESTS = new TypeMatrixRequest[0];

	/**
	 * Index-aligned with the array of views returned by requestAdjacencies and
	 * requestAdjacenciesPartial.
	 */
	final AdjacencyRequest[] adjacencies;
	final NodePredicateRequest[] nodePredicateRequests;
	final DynamicRequest[] dynamicRequests;
	final WildcardRequest[] wildcardRequests;
	/**
	 * Not final because no constructor takes these two arrays; the with… methods assign them on
	 * the new copy after construction, and each method carries over both fields.
	 */
	NodeDomainIntersectionRequest[] nodeDomainIntersectionRequests = NO_NODE_DOMAIN_INTERSECTION_REQUESTS;
	TypeMatrixRequest[] typeMatrixRequests = NO_TYPE_MATRIX_REQUESTS;
	final long[] constants;
	/**
	 * Engine slots whose current values contextInternal copies from the row into the kernel's
	 * entry slots, in this order.
	 */
	final int[] entrySlotIds;
	/**
	 * Resolved by bindDomains; domain i of the resulting BoundDomains answers request i.
	 */
	final DomainRequest[] keyDomains;
	final FilterHook[] filterHooks;
	final BindHook[] bindHooks;
	final int[] columnEngineSlots;
	// the engine slot each kernel column exposes; equals columnEngineSlots unless replaced by withKernelColumns
	final int[] kernelColumnEngineSlots;
	final List<MaskedFilter> residualFilters;
	// the order of each scan site; a null entry means unordered
	final StatementOrder[] scanOrders;
	// occurrence-scoped LMDB access requirements, one per scan
	final ScanSite[] scanSites;
	/**
	 * Each request becomes a fresh BoundPlan every time a context is built.
	 */
	final PlanRequest[] planRequests;
	final KernelGroupLayout groupLayout; // null unless the terminal is a fused GROUP BY + aggregation kernel
	// true when the kernel needs hooks even without filter hooks, bind hooks or kernel residuals
	final boolean hooksRequired;
	final int distinctExpected; // expected row count of a DISTINCT terminal (16 by default); sizes the dedup
	// filters evaluated inside the kernel at their planned depth
	final MaskedFilter[] kernelResiduals;

	/**
	 * Each shorter constructor fills defaults (no scan orders, no bind hooks, plan requests or
	 * kernel residuals, no variable-predicate requests, a null group layout, hooksRequired false,
	 * distinctExpected 16) and delegates toward the last private constructor, the only one that
	 * assigns fields.
	 */
	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, columnEngineSlots, residualFilters,
				new StatementOrder[0], null, false, 16);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, StatementOrder[] scanOrders) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, columnEngineSlots, residualFilters,
				scanOrders, null, false, 16);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, KernelGroupLayout groupLayout, boolean hooksRequired) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, columnEngineSlots, residualFilters,
				new StatementOrder[0], groupLayout, hooksRequired, 16);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, KernelGroupLayout groupLayout, boolean hooksRequired,
			int distinctExpected) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, columnEngineSlots, residualFilters,
				new StatementOrder[0], groupLayout, hooksRequired, distinctExpected);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, StatementOrder[] scanOrders, KernelGroupLayout groupLayout,
			boolean hooksRequired, int distinctExpected) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, columnEngineSlots, residualFilters,
				scanOrders, new PlanRequest[0], groupLayout, hooksRequired, distinctExpected);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, StatementOrder[] scanOrders, PlanRequest[] planRequests,
			KernelGroupLayout groupLayout, boolean hooksRequired, int distinctExpected) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, new BindHook[0], columnEngineSlots,
				residualFilters, scanOrders, planRequests, groupLayout, hooksRequired, distinctExpected);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, BindHook[] bindHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, StatementOrder[] scanOrders, PlanRequest[] planRequests,
			KernelGroupLayout groupLayout, boolean hooksRequired, int distinctExpected) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, bindHooks, columnEngineSlots,
				residualFilters, scanOrders, planRequests, groupLayout, hooksRequired, distinctExpected,
				new MaskedFilter[0]);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, BindHook[] bindHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, StatementOrder[] scanOrders, PlanRequest[] planRequests,
			KernelGroupLayout groupLayout, boolean hooksRequired, int distinctExpected,
			MaskedFilter[] kernelResiduals) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, bindHooks, columnEngineSlots,
				residualFilters, scanOrders, planRequests, groupLayout, hooksRequired, distinctExpected, kernelResiduals,
				NO_NODE_PREDICATE_REQUESTS, NO_DYNAMIC_REQUESTS, NO_WILDCARD_REQUESTS);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, BindHook[] bindHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, StatementOrder[] scanOrders, PlanRequest[] planRequests,
			KernelGroupLayout groupLayout, boolean hooksRequired, int distinctExpected,
			MaskedFilter[] kernelResiduals, NodePredicateRequest[] nodePredicateRequests,
			DynamicRequest[] dynamicRequests, WildcardRequest[] wildcardRequests) {
		// Converts the order array into ScanSites with no key range and no forced scan.
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, bindHooks, columnEngineSlots,
				residualFilters, scanSites(scanOrders), planRequests, groupLayout, hooksRequired, distinctExpected,
				kernelResiduals, nodePredicateRequests, dynamicRequests, wildcardRequests);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, BindHook[] bindHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, ScanSite[] scanSites, PlanRequest[] planRequests,
			KernelGroupLayout groupLayout, boolean hooksRequired, int distinctExpected) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, bindHooks, columnEngineSlots,
				residualFilters, scanSites, planRequests, groupLayout, hooksRequired, distinctExpected,
				new MaskedFilter[0], NO_NODE_PREDICATE_REQUESTS, NO_DYNAMIC_REQUESTS, NO_WILDCARD_REQUESTS);
	}

	LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, BindHook[] bindHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, ScanSite[] scanSites, PlanRequest[] planRequests,
			KernelGroupLayout groupLayout, boolean hooksRequired, int distinctExpected,
			MaskedFilter[] kernelResiduals) {
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, bindHooks, columnEngineSlots,
				residualFilters, scanSites, planRequests, groupLayout, hooksRequired, distinctExpected,
				kernelResiduals, NO_NODE_PREDICATE_REQUESTS, NO_DYNAMIC_REQUESTS, NO_WILDCARD_REQUESTS);
	}

	private LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, BindHook[] bindHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, ScanSite[] scanSites, PlanRequest[] planRequests,
			KernelGroupLayout groupLayout, boolean hooksRequired, int distinctExpected,
			MaskedFilter[] kernelResiduals, NodePredicateRequest[] nodePredicateRequests,
			DynamicRequest[] dynamicRequests, WildcardRequest[] wildcardRequests) {
		// kernelColumnEngineSlots starts as the same array as columnEngineSlots until
		// withKernelColumns replaces it.
		this(adjacencies, constants, entrySlotIds, keyDomains, filterHooks, bindHooks, columnEngineSlots,
				residualFilters, scanSites, planRequests, groupLayout, hooksRequired, distinctExpected, kernelResiduals,
				nodePredicateRequests, dynamicRequests, wildcardRequests, columnEngineSlots);
	}

	private LmdbNativeKernelBindings(AdjacencyRequest[] adjacencies, long[] constants, int[] entrySlotIds,
			DomainRequest[] keyDomains, FilterHook[] filterHooks, BindHook[] bindHooks, int[] columnEngineSlots,
			List<MaskedFilter> residualFilters, ScanSite[] scanSites, PlanRequest[] planRequests,
			KernelGroupLayout groupLayout, boolean hooksRequired, int distinctExpected,
			MaskedFilter[] kernelResiduals, NodePredicateRequest[] nodePredicateRequests,
			DynamicRequest[] dynamicRequests, WildcardRequest[] wildcardRequests, int[] kernelColumnEngineSlots) {
		this.nodePredicateRequests = nodePredicateRequests;
		this.dynamicRequests = dynamicRequests;
		this.wildcardRequests = wildcardRequests;
		this.adjacencies = adjacencies;
		this.constants = constants;
		this.entrySlotIds = entrySlotIds;
		this.keyDomains = keyDomains;
		this.filterHooks = filterHooks;
		this.bindHooks = bindHooks;
		this.columnEngineSlots = columnEngineSlots;
		this.kernelColumnEngineSlots = kernelColumnEngineSlots;
		this.residualFilters = residualFilters;
		// Only scanSites is cloned; scanOrders is rebuilt from the clone so the two stay aligned,
		// and the other arrays are stored as passed, so a caller that changes them afterwards
		// changes this instance.
		this.scanSites = scanSites.clone();
		this.scanOrders = scanOrders(scanSites);
		this.planRequests = planRequests;
		this.groupLayout = groupLayout;
		this.hooksRequired = hooksRequired;
		this.distinctExpected = distinctExpected;
		this.kernelResiduals = kernelResiduals;
	}

	/**
	 * Each order becomes an unranged, unforced site, and a null order yields an unordered site.
	 */
	private static ScanSite[] scanSites(final StatementOrder[] scanOrders) {
		ScanSite[] sites = new ScanSite[scanOrders.length];
		for (int i = 0; i < sites.length; i++) {
			sites[i] = new ScanSite(scanOrders[i], null);
		}
		return sites;
	}

	/**
	 * A null site fails here with a NullPointerException naming its index.
	 */
	private static StatementOrder[] scanOrders(final ScanSite[] scanSites) {
		StatementOrder[] orders = new StatementOrder[scanSites.length];
		for (int i = 0; i < orders.length; i++) {
			orders[i] = Objects.requireNonNull(scanSites[i], "scan site " + i).order();
		}
		return orders;
	}

	/**
	 * Returns this when all three arrays are empty, so existing variable-predicate requests are
	 * kept rather than cleared; otherwise the copy replaces all three at once.
	 */
	LmdbNativeKernelBindings withVariablePredicateRequests(final NodePredicateRequest[] nodePredicates,
			final DynamicRequest[] dynamics, final WildcardRequest[] wildcards) {
		if (nodePredicates.length == 0 && dynamics.length == 0 && wildcards.length == 0) {
			return this;
		}
		LmdbNativeKernelBindings copy = new LmdbNativeKernelBindings(adjacencies, constants, entrySlotIds, keyDomains,
				filterHooks, bindHooks, columnEngineSlots, residualFilters, scanSites, planRequests,
				groupLayout, hooksRequired, distinctExpected, kernelResiduals, nodePredicates, dynamics, wildcards,
				kernelColumnEngineSlots);
		copy.nodeDomainIntersectionRequests = nodeDomainIntersectionRequests;
		copy.typeMatrixRequests = typeMatrixRequests;
		return copy;
	}

	/**
	 * An empty array keeps the current requests; a non-empty one replaces them with a clone.
	 */
	LmdbNativeKernelBindings withNodeDomainIntersectionRequests(final NodeDomainIntersectionRequest[] requests) {
		if (requests.length == 0) {
			return this;
		}
		LmdbNativeKernelBindings copy = new LmdbNativeKernelBindings(adjacencies, constants, entrySlotIds, keyDomains,
				filterHooks, bindHooks, columnEngineSlots, residualFilters, scanSites, planRequests,
				groupLayout, hooksRequired, distinctExpected, kernelResiduals, nodePredicateRequests,
				dynamicRequests, wildcardRequests, kernelColumnEngineSlots);
		copy.nodeDomainIntersectionRequests = requests.clone();
		copy.typeMatrixRequests = typeMatrixRequests;
		return copy;
	}

	/**
	 * Same rule as the intersection requests: empty keeps, non-empty replaces with a clone.
	 */
	LmdbNativeKernelBindings withTypeMatrixRequests(final TypeMatrixRequest[] requests) {
		if (requests.length == 0) {
			return this;
		}
		LmdbNativeKernelBindings copy = new LmdbNativeKernelBindings(adjacencies, constants, entrySlotIds, keyDomains,
				filterHooks, bindHooks, columnEngineSlots, residualFilters, scanSites, planRequests, groupLayout,
				hooksRequired, distinctExpected, kernelResiduals, nodePredicateRequests, dynamicRequests,
				wildcardRequests, kernelColumnEngineSlots);
		copy.nodeDomainIntersectionRequests = nodeDomainIntersectionRequests;
		copy.typeMatrixRequests = requests.clone();
		return copy;
	}

	LmdbNativeKernelBindings withAdjacenciesAndColumns(final AdjacencyRequest[] sinkAdjacencies, final int[] sinkColumns,
			final boolean sinkHooksRequired) {
		// Replaces adjacencies, columnEngineSlots and hooksRequired and always returns a copy;
		// kernelColumnEngineSlots is carried over from this instance rather than set to
		// sinkColumns.
		LmdbNativeKernelBindings copy = new LmdbNativeKernelBindings(sinkAdjacencies, constants, entrySlotIds,
				keyDomains, filterHooks, bindHooks, sinkColumns, residualFilters, scanSites, planRequests,
				groupLayout, sinkHooksRequired, distinctExpected, kernelResiduals, nodePredicateRequests,
				dynamicRequests, wildcardRequests, kernelColumnEngineSlots);
		copy.nodeDomainIntersectionRequests = nodeDomainIntersectionRequests;
		copy.typeMatrixRequests = typeMatrixRequests;
		return copy;
	}

	// replaces the kernel-column → engine-slot map
	LmdbNativeKernelBindings withKernelColumns(final int[] kernelColumns) {
		// Only the kernel-column map changes; columnEngineSlots keeps its value.
		LmdbNativeKernelBindings copy = new LmdbNativeKernelBindings(adjacencies, constants, entrySlotIds, keyDomains,
				filterHooks, bindHooks, columnEngineSlots, residualFilters, scanSites, planRequests,
				groupLayout, hooksRequired, distinctExpected, kernelResiduals, nodePredicateRequests, dynamicRequests,
				wildcardRequests, kernelColumns);
		copy.nodeDomainIntersectionRequests = nodeDomainIntersectionRequests;
		copy.typeMatrixRequests = typeMatrixRequests;
		return copy;
	}

	/**
	 * True only when every child-plan request is batch-safe and bindable by
	 * NativeWorkerPlanBinder, and every kernel residual can fork for a worker; a residual with a
	 * negative mask also needs the replaySafe capability. With no plan requests and no residuals
	 * the answer is true.
	 */
	boolean workerProducersBindable() {
		for (final PlanRequest request : planRequests) {
			if (!request.batchSafe || !NativeWorkerPlanBinder.canBind(request.plan)) {
				return false;
			}
		}
		for (final MaskedFilter residual : kernelResiduals) {
			if (!residual.filter.parallelWorkerForkable()
					|| residual.mask < 0 && !residual.filter.capabilities().replaySafe()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rebinds each child plan through binder.bind and each kernel residual through bindFilter,
	 * keeping slots, masks, adaptive flags and planned depths; filter and bind hooks are left as
	 * they are. Returns this when there is nothing to rebind, and an IOException from the binder
	 * propagates.
	 */
	LmdbNativeKernelBindings bindWorkerProducers(final NativeWorkerPlanBinder binder) throws IOException {
		if (planRequests.length == 0 && kernelResiduals.length == 0) {
			return this;
		}
		PlanRequest[] plans = new PlanRequest[planRequests.length];
		for (int i = 0; i < plans.length; i++) {
			PlanRequest request = planRequests[i];
			// The new PlanRequest recomputes batchSafe from the bound plan, so factorProjection
			// may drop to false for the worker copy.
			plans[i] = new PlanRequest(binder.bind(request.plan), request.outputSlots, request.inputSlots,
					request.factorProjection);
		}
		MaskedFilter[] residuals = new MaskedFilter[kernelResiduals.length];
		for (int i = 0; i < residuals.length; i++) {
			MaskedFilter residual = kernelResiduals[i];
			residuals[i] = new MaskedFilter(binder.bindFilter(residual.filter), residual.mask, residual.adaptive,
					residual.plannedDepth);
		}
		LmdbNativeKernelBindings copy = new LmdbNativeKernelBindings(adjacencies, constants, entrySlotIds, keyDomains,
				filterHooks, bindHooks, columnEngineSlots, residualFilters, scanSites, plans,
				groupLayout, hooksRequired, distinctExpected, residuals, nodePredicateRequests, dynamicRequests,
				wildcardRequests, kernelColumnEngineSlots);
		copy.nodeDomainIntersectionRequests = nodeDomainIntersectionRequests;
		copy.typeMatrixRequests = typeMatrixRequests;
		return copy;
	}

	/**
	 * For each type-matrix request, opens the source-type adjacency, an optional target-type
	 * adjacency and label synopsis, and a wildcard view listing every predicate. Each candidate
	 * predicate is tested by binding it into the row and running the request's filters, and
	 * accepted predicates get their own edge view. Returns null, after closing every view opened
	 * so far, when a required view is missing or lacks neighbor order or key enumeration.
	 */
	static TypeMatrixContext[] requestTypeMatrices(final LmdbNativeKernelBindings bindings,
			final NativeLmdbQuerySource.NativeProbe probe, final RowState row)
			throws IOException {
		final TypeMatrixContext[] matrices = new TypeMatrixContext[bindings.typeMatrixRequests.length];
		// Per request, the views that must be closed if a later step fails; each filled entry ends
		// with the source and target views.
		final NativeLmdbQuerySource.NativeAdjacency[][] built =
				new NativeLmdbQuerySource.NativeAdjacency[matrices.length][];
		for (int requestIndex = 0; requestIndex < matrices.length; requestIndex++) {
			final TypeMatrixRequest request = bindings.typeMatrixRequests[requestIndex];
			final NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(
					request.subjectTypePredicate(), true);
			final NativeLmdbQuerySource.NativeAdjacency targetTypes = request.objectTypePredicate() == -1L ? null
					: probe.adjacency(request.objectTypePredicate(), true);
			final NativeLmdbQuerySource.LabelSynopsis targetTypeLabels =
					request.objectTypePredicate() == -1L ? null
							: probe.labelSynopsis(request.objectTypePredicate(), true);
			final NativeLmdbQuerySource.WildcardAdjacency candidates = probe.wildcardAdjacency(true);
			// The source-type view must support key enumeration and neighbor-ordered runs, and a
			// target-type view, when requested, must be neighbor-ordered.
			if (sourceTypes == null || candidates == null || !sourceTypes.runsNeighborOrdered()
					|| !sourceTypes.supportsKeyEnumeration()
					|| targetTypes != null && !targetTypes.runsNeighborOrdered()) {
				closeTypeMatrixViews(built, candidates,
						new NativeLmdbQuerySource.NativeAdjacency[] { sourceTypes, targetTypes });
				return null;
			}
			final NativeLmdbQuerySource.NativeAdjacency[] edges =
					new NativeLmdbQuerySource.NativeAdjacency[candidates.predicateCount()];
			final long[] predicateIds = new long[edges.length];
			int accepted = 0;
			for (int ordinal = 0; ordinal < candidates.predicateCount(); ordinal++) {
				final long predicate = candidates.predicateAt(ordinal);
				// The mark and rollback restore the row's bindings after each test so the next
				// candidate starts clean, even when a filter throws.
				final int mark = row.mark();
				boolean pass;
				try {
					// A failed bind leaves pass false, and the loop then skips every filter
					// because it checks pass first.
					pass = row.bind(request.edgePredicateSlot(), predicate);
					for (final MaskedFilter filter : request.predicateFilters()) {
						if (pass && !filter.filter.accept(row)) {
							pass = false;
							break;
						}
					}
				} finally {
					row.rollback(mark);
				}
				if (pass) {
					final NativeLmdbQuerySource.NativeAdjacency edge = probe.adjacency(predicate, true);
					if (edge == null || !edge.runsNeighborOrdered() || !edge.supportsKeyEnumeration()) {
						// The rejected edge is stored at edges[accepted] so closeTypeMatrixViews
						// closes it with the accepted ones; a null entry is skipped by
						// closeAdjacencies.
						edges[accepted] = edge;
						built[requestIndex] = edges;
						closeTypeMatrixViews(built, candidates,
								new NativeLmdbQuerySource.NativeAdjacency[] { sourceTypes, targetTypes });
						return null;
					}
					// When target types apply, an edge whose sampled neighbors cannot include
					// resources is closed and left out of the matrix.
					if (targetTypes != null && !mayContainResourceNeighbors(edge)) {
						edge.close();
						continue;
					}
					edges[accepted] = edge;
					predicateIds[accepted++] = predicate;
				}
			}
			// The candidate list is needed only to enumerate predicates, so its view is closed
			// before the matrix is stored.
			candidates.close();
			// Two extra entries hold the source and target views for the failure path; with 3
			// accepted edges the entry has length 5, source at index 3 and target at index 4,
			// while the matrix itself gets copies trimmed to 3.
			built[requestIndex] = Arrays.copyOf(edges, accepted + 2);
			built[requestIndex][accepted] = sourceTypes;
			built[requestIndex][accepted + 1] = targetTypes;
			matrices[requestIndex] = new TypeMatrixContext(sourceTypes, targetTypes, targetTypeLabels,
					Arrays.copyOf(edges, accepted), Arrays.copyOf(predicateIds, accepted));
		}
		return matrices;
	}

	// closes the given views, the views of every matrix built so far, and the candidates view
	private static void closeTypeMatrixViews(final NativeLmdbQuerySource.NativeAdjacency[][] built,
			final NativeLmdbQuerySource.WildcardAdjacency candidates,
			final NativeLmdbQuerySource.NativeAdjacency[] views) throws IOException {
		// The first close failure becomes primary and later ones are suppressed on it; the
		// combined failure is thrown only after the candidates view has been closed.
		Throwable failure = closeAdjacencies(views, null);
		for (final NativeLmdbQuerySource.NativeAdjacency[] earlier : built) {
			failure = closeAdjacencies(earlier, failure);
		}
		if (candidates != null) {
			candidates.close();
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	// samples the first neighbor of the first non-empty row of each page; a page without uniform term kinds may hold
	// resources
	private static boolean mayContainResourceNeighbors(final NativeLmdbQuerySource.NativeAdjacency edge) {
		// With no page cursor the answer is true; try-with-resources closes the cursor on every
		// return.
		try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = edge.openPageCursor()) {
			if (pages == null) {
				return true;
			}
			// Empty pages carry no evidence and are skipped, and a page whose neighbor term kinds
			// are not uniform answers true at once.
			while (pages.advance()) {
				if (pages.fiberCount() == 0) {
					continue;
				}
				if (!pages.uniformNeighborTermKind()) {
					return true;
				}
				for (int row = 0; row < pages.rowCount(); row++) {
					if (pages.rowFiberCount(row) == 0) {
						continue;
					}
					// Uniform term kinds make one sample stand for the page, so only the first
					// neighbor of the first non-empty row is read before the break moves to the
					// next page.
					int kind = ValueIds.termKind(pages.neighborAt(row, 0));
					if (kind == 1 || kind == 3 || kind == 4) {
						return true;
					}
					break;
				}
			}
			return false;
		}
	}

	/**
	 * Opens one intersection per request, in order, and returns null as soon as the probe yields
	 * null for any of them; no requests give an empty array.
	 */
	static NativeLmdbQuerySource.NodeDomainIntersection[] requestNodeDomainIntersections(
			final LmdbNativeKernelBindings bindings, final NativeLmdbQuerySource.NativeProbe probe)
			throws IOException {
		NativeLmdbQuerySource.NodeDomainIntersection[] intersections =
				new NativeLmdbQuerySource.NodeDomainIntersection[bindings.nodeDomainIntersectionRequests.length];
		for (int i = 0; i < intersections.length; i++) {
			NodeDomainIntersectionRequest request = bindings.nodeDomainIntersectionRequests[i];
			intersections[i] = probe.nodeDomainIntersection(request.leftBySubject(), request.rightBySubject());
			if (intersections[i] == null) {
				return null;
			}
		}
		return intersections;
	}

	/**
	 * Returns the shared NONE instance when nothing is requested; otherwise fills the three arrays
	 * in request order and returns null as soon as the probe lacks any single view.
	 */
	static VariablePredicateViews requestVariablePredicateViews(final LmdbNativeKernelBindings bindings,
			final NativeLmdbQuerySource.NativeProbe probe) throws IOException {
		if (bindings.nodePredicateRequests.length == 0 && bindings.dynamicRequests.length == 0
				&& bindings.wildcardRequests.length == 0) {
			return VariablePredicateViews.NONE;
		}
		NativeLmdbQuerySource.NodePredicates[] nodePredicates =
				new NativeLmdbQuerySource.NodePredicates[bindings.nodePredicateRequests.length];
		for (int i = 0; i < nodePredicates.length; i++) {
			nodePredicates[i] = probe.nodePredicates(bindings.nodePredicateRequests[i].bySubject());
			if (nodePredicates[i] == null) {
				return null;
			}
		}
		NativeLmdbQuerySource.DynamicAdjacency[] dynamics =
				new NativeLmdbQuerySource.DynamicAdjacency[bindings.dynamicRequests.length];
		for (int i = 0; i < dynamics.length; i++) {
			dynamics[i] = probe.dynamicAdjacency(bindings.dynamicRequests[i].bySubject());
			if (dynamics[i] == null) {
				return null;
			}
		}
		NativeLmdbQuerySource.WildcardAdjacency[] wildcards =
				new NativeLmdbQuerySource.WildcardAdjacency[bindings.wildcardRequests.length];
		for (int i = 0; i < wildcards.length; i++) {
			wildcards[i] = probe.wildcardAdjacency(bindings.wildcardRequests[i].bySubject());
			if (wildcards[i] == null) {
				return null;
			}
		}
		return new VariablePredicateViews(nodePredicates, dynamics, wildcards);
	}

	/**
	 * NONE holds empty arrays and is what the context overloads pass when no variable-predicate
	 * views were opened.
	 */
	record VariablePredicateViews(NativeLmdbQuerySource.NodePredicates[] nodePredicates,
			NativeLmdbQuerySource.DynamicAdjacency[] dynamics,
			NativeLmdbQuerySource.WildcardAdjacency[] wildcards) {
		static final VariablePredicateViews NONE = new VariablePredicateViews(
				new NativeLmdbQuerySource.NodePredicates[0],
				new NativeLmdbQuerySource.DynamicAdjacency[0], new NativeLmdbQuerySource.WildcardAdjacency[0]);
	}

	/**
	 * Hooks are needed when there is any filter hook, bind hook or kernel residual, or when the
	 * planner set hooksRequired.
	 */
	boolean needsHooks() {
		return filterHooks.length > 0 || bindHooks.length > 0 || kernelResiduals.length > 0 || hooksRequired;
	}

	/**
	 * All or nothing: a null entry, whether the probe had no view or requestAdjacenciesPartial
	 * dropped it, closes every opened view and returns null.
	 */
	NativeLmdbQuerySource.NativeAdjacency[] requestAdjacencies(final NativeLmdbQuerySource.NativeProbe probe)
			throws IOException {
		final NativeLmdbQuerySource.NativeAdjacency[] views = requestAdjacenciesPartial(probe);
		for (final NativeLmdbQuerySource.NativeAdjacency view : views) {
			if (view == null) {
				closeAdjacencies(views, null);
				return null;
			}
		}
		return views;
	}

	// Clears and closes every view; close failures are folded into the given failure, which is returned.
	static Throwable closeAdjacencies(final NativeLmdbQuerySource.NativeAdjacency[] views, Throwable failure) {
		if (views == null) {
			return failure;
		}
		for (int i = 0; i < views.length; i++) {
			final NativeLmdbQuerySource.NativeAdjacency view = views[i];
			// Each entry is cleared before closing, so a repeated call on the same array cannot
			// close a view twice.
			views[i] = null;
			if (view != null) {
				try {
					view.close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
		}
		return failure;
	}

	// Opens one view per request; a missing or declined view leaves its entry null, and the caller owns closing the
	// returned views.
	NativeLmdbQuerySource.NativeAdjacency[] requestAdjacenciesPartial(final NativeLmdbQuerySource.NativeProbe probe)
			throws IOException {
		final NativeLmdbQuerySource.NativeAdjacency[] views = new NativeLmdbQuerySource.NativeAdjacency[adjacencies.length];
		for (int i = 0; i < adjacencies.length; i++) {
			final AdjacencyRequest request = adjacencies[i];
			final NativeLmdbQuerySource.NativeAdjacency view =
					probe.adjacency(request.predicate, request.bySubject);
			if (view != null) {
				// A negative keyCount counts as not enumerable, and a dropped view is closed here
				// because the caller never sees it.
				if (request.needsKeyEnum && (!view.supportsKeyEnumeration() || view.keyCount() < 0L)) {
					view.close();
				} else if (request.needsNonEmptyKeys && !view.keysImplyNonEmptyRuns()) {
					view.close();
				} else {
					views[i] = view;
				}
			}
		}
		return views;
	}

	/**
	 * Materializes each key domain. A literal is used as given; otherwise bindNativeDomain borrows
	 * or copies the neighbor list from an adjacency view, and when that yields null the domain is
	 * collected by scanning statements with the key in subject or object position. Offsets stay 0
	 * except for borrowed slices.
	 */
	BoundDomains bindDomains(final NativeLmdbQuerySource.NativeProbe probe, final RowState row, final String route)
			throws IOException {
		long[][] values = new long[keyDomains.length][];
		int[] offsets = new int[keyDomains.length];
		int[] lengths = new int[keyDomains.length];
		for (int i = 0; i < keyDomains.length; i++) {
			final DomainRequest request = keyDomains[i];
			if (request.literal != null) {
				values[i] = request.literal;
				lengths[i] = request.literal.length;
			} else {
				BoundDomain nativeDomain = bindNativeDomain(probe, request);
				// The observer is null when there is no row or no runtime plan; otherwise it is
				// looked up under route + ".keyDomain[i]".
				final NativeLmdbQuerySource.AdjacencyAccessObserver observer = row == null || row.runtimePlan == null
						? null
						: row.runtimePlan.adjacencyAccessAt(route + ".keyDomain[" + i + "]");
				if (nativeDomain != null) {
					if (observer != null) {
						// The access record places the key in subject position for subject lookups
						// and in object position otherwise, with -1 in the other positions.
						observer.access(true, "JANINO_KEY_DOMAIN_ADJACENCY[direction="
								+ (request.bySubject ? "subject-to-object" : "object-to-subject") + "]",
								null, request.bySubject ? request.key : -1L, request.predicate,
								request.bySubject ? -1L : request.key, -1L);
					}
					values[i] = nativeDomain.values();
					offsets[i] = nativeDomain.offset();
					lengths[i] = nativeDomain.length();
					continue;
				}
				// The non-key position stays -1, and the loop reads that same position from each
				// record: index 2 for subject lookups, index 0 otherwise.
				long subj = -1, obj = -1;
				if (request.bySubject) {
					subj = request.key;
				} else {
					obj = request.key;
				}
				// The buffer starts at 64 and doubles when full; 100 matches grow it to 128, and
				// copyOf trims it to 100.
				long[] collected = new long[64];
				int count = 0;
				try (RecordIterator matches = probe.open(subj, request.predicate, obj, -1L, observer)) {
					for (long[] record; (record = matches.next()) != null;) {
						if (count == collected.length) {
							collected = Arrays.copyOf(collected, collected.length * 2);
						}
						collected[count++] = request.bySubject ? record[2] : record[0];
					}
				}
				values[i] = Arrays.copyOf(collected, count);
				lengths[i] = count;
			}
		}
		return new BoundDomains(values, offsets, lengths);
	}

	/**
	 * Returns null when the probe has no view or find reports the lookup unsupported. A borrowed
	 * slice is used without copying, and a borrowed slice with a null array counts as empty.
	 * Otherwise the neighbors are copied in batches of up to 8192; for 20000 neighbors copied in
	 * full, that is 8192, 8192 and 3616.
	 */
	private static BoundDomain bindNativeDomain(final NativeLmdbQuerySource.NativeProbe probe,
			final DomainRequest request) throws IOException {
		try (NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(request.predicate, request.bySubject)) {
			if (adjacency == null) {
				return null;
			}
			final NativeLmdbQuerySource.NativeAdjacency.NeighborSlice borrowed =
					new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice();
			if (adjacency.borrowNeighbors(request.key, borrowed)) {
				final long[] borrowedValues = borrowed.values();
				if (borrowedValues == null) {
					return new BoundDomain(NO_DOMAIN_VALUES, 0, 0);
				}
				return new BoundDomain(borrowedValues, borrowed.offset(), borrowed.length());
			}
			final long handle = adjacency.find(request.key);
			// -2 means the lookup is unsupported, -1 means the key is absent
			if (handle == -2L) {
				return null;
			}
			if (handle == -1L) {
				return new BoundDomain(NO_DOMAIN_VALUES, 0, 0);
			}
			final long size = adjacency.size(handle);
			// A Java array cannot exceed Integer.MAX_VALUE entries, and a negative size is treated
			// as a failure, not as empty.
			if (size < 0L || size > Integer.MAX_VALUE) {
				throw new IOException("native key domain is too large to materialize: " + size);
			}
			final long[] values = new long[(int) size];
			for (int copied = 0; copied < values.length;) {
				final int batch = Math.min(values.length - copied, 8192);
				final int count = adjacency.copyNeighbors(handle, copied, batch, values, copied);
				// A count of zero or less would make the loop spin without progress, and a count
				// above the batch would run past the requested range.
				if (count <= 0 || count > batch) {
					throw new IOException("native adjacency copied " + count + " of " + batch
							+ " requested domain values");
				}
				copied += count;
			}
			return new BoundDomain(values, 0, values.length);
		}
	}

	/**
	 * The context overloads default the scanner to null, the variable-predicate views to NONE and
	 * worker cancellation to none, then reach contextInternal.
	 */
	KernelContext context(final NativeLmdbQuerySource.NativeAdjacency[] views, final BoundDomains domains,
			final RowState row, final KernelHooks hooks) {
		return context(views, domains, row, hooks, null);
	}

	KernelContext context(final NativeLmdbQuerySource.NativeAdjacency[] views, final BoundDomains domains,
			final RowState row, final KernelHooks hooks, final KernelScanner scanner) {
		return context(views, domains, row, hooks, scanner, VariablePredicateViews.NONE);
	}

	KernelContext context(final NativeLmdbQuerySource.NativeAdjacency[] views, final BoundDomains domains,
			final RowState row, final KernelHooks hooks, final KernelScanner scanner,
			final VariablePredicateViews variablePredicateViews) {
		return context(views, domains, row, hooks, scanner, variablePredicateViews, null);
	}

	KernelContext context(final NativeLmdbQuerySource.NativeAdjacency[] views, final BoundDomains domains,
			final RowState row, final KernelHooks hooks, final KernelScanner scanner,
			final VariablePredicateViews variablePredicateViews, final BooleanSupplier workerCancellation) {
		return contextInternal(views, domains, row, hooks, scanner, variablePredicateViews,
				workerCancellation, null);
	}

	/**
	 * Same context as the worker form, but the peer cancellation routes through
	 * currentAggregateKernelCancellation instead of the kernel cancellation.
	 */
	KernelContext aggregateContext(final NativeLmdbQuerySource.NativeAdjacency[] views, final BoundDomains domains,
			final RowState row, final KernelHooks hooks, final KernelScanner scanner,
			final VariablePredicateViews variablePredicateViews,
			final BooleanSupplier peerCancellation) {
		return contextInternal(views, domains, row, hooks, scanner, variablePredicateViews, null,
				peerCancellation);
	}

	private KernelContext contextInternal(final NativeLmdbQuerySource.NativeAdjacency[] views, final BoundDomains domains,
			final RowState row, final KernelHooks hooks, final KernelScanner scanner,
			final VariablePredicateViews variablePredicateViews,
			final BooleanSupplier workerCancellation,
			final BooleanSupplier peerCancellation) {
		// Entry slots are a snapshot of the row at this call; later writes to row.slots are not
		// seen by the kernel.
		final long[] entrySlots = new long[entrySlotIds.length];
		for (int i = 0; i < entrySlots.length; i++) {
			entrySlots[i] = row.slots[entrySlotIds[i]];
		}
		final KernelPlan[] plans = new KernelPlan[planRequests.length];
		for (int i = 0; i < plans.length; i++) {
			// Each context gets new BoundPlans parented on this row, so cursor state is never
			// shared between contexts.
			plans[i] = new BoundPlan(planRequests[i], row);
		}
		return new KernelContext(views, constants, entrySlots, domains.values, domains.offsets, domains.lengths, hooks,
				scanner, plans, distinctExpected, variablePredicateViews.nodePredicates(),
				variablePredicateViews.dynamics(), variablePredicateViews.wildcards())
				.withMemoryLedgerSupplier(() -> row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()))
				.withCancellation(peerCancellation == null
						? LmdbNativeProbeDeadline.currentKernelCancellation(row.cancellation,
								workerCancellation)
						: LmdbNativeProbeDeadline.currentAggregateKernelCancellation(row.cancellation,
								peerCancellation));
	}

	/**
	 * Kernel-facing handle for one child plan. The kernel sets inputs, then opens one of three
	 * cursor kinds; every open first closes whatever cursor is active, so at most one cursor per
	 * BoundPlan is live. Each open forks the parent row, seeds the input slots and recomputes the
	 * bound mask before running the child plan.
	 */
	private static final class BoundPlan implements KernelPlan {
		private final PlanRequest request;
		private final RowState parent;
		private BoundCursor active;
		private BoundFactorCursor activeFactors;
		private BoundProjectionCursor activeProjections;
		/**
		 * Indexed like request.inputSlots; values persist across opens until overwritten.
		 */
		private final long[] inputs;

		private BoundPlan(final PlanRequest request, final RowState parent) {
			this.request = request;
			this.parent = parent;
			this.inputs = new long[request.inputSlots.length];
		}

		@Override
		public void setInput(final int index, final long value) {
			inputs[index] = value;
		}

		@Override
		public long input(final int index) {
			return inputs[index];
		}

		@Override
		public KernelPlan.Cursor open() {
			// A plain open uses the projected producer only when factorProjection is set, while
			// openWeighted uses it whenever the plan is batch-safe.
			return openRows(request.factorProjection);
		}

		@Override
		public KernelPlan.Cursor openWeighted() {
			return openRows(request.batchSafe);
		}

		private KernelPlan.Cursor openRows(final boolean weighted) {
			close();
			// Forking keeps the child's bindings out of the parent row.
			final RowState scratch = parent.fork();
			for (int i = 0; i < inputs.length; i++) {
				scratch.slots[request.inputSlots[i]] = inputs[i];
			}
			// The input values were written straight into the slots array, so the bound mask is
			// rebuilt to match them.
			scratch.recomputeBoundMask();
			// The returned flag goes back to leaveKernelSubplan in the finally block, so the
			// nesting marker is restored even when opening fails.
			final boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
			try {
				RowCursor producer = weighted
						? request.plan.openProjected(scratch, request.outputSlots) : null;
				// openProjected may decline with null, and the plain open is the fallback.
				if (producer == null) {
					producer = request.plan.open(scratch);
				}
				this.active = new BoundCursor(producer, scratch, request.outputSlots, this);
				return active;
			} catch (final IOException problem) {
				// These methods declare no checked exceptions, so the IOException travels inside
				// PlanFailure and ioCause recovers it.
				throw new PlanFailure(problem);
			} finally {
				LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			}
		}

		@Override
		public KernelPlan.FactorCursor openFactors() {
			return openFactors(new int[0]);
		}

		/**
		 * Returns null when the plan is not batch-safe or the producer declines. demand sets one
		 * bit per engine slot behind each requested scalar column; columns mapping to slots 3 and
		 * 5 give 8 | 32 = 40.
		 */
		@Override
		public KernelPlan.FactorCursor openFactors(final int[] scalarOutputColumns) {
			if (!request.batchSafe) {
				return null;
			}
			long demand = 0L;
			for (final int column : scalarOutputColumns) {
				// Column and slot checks run before close, so a bad request throws without
				// disturbing the active cursor; slots must be below 64 to fit the long mask.
				Objects.checkIndex(column, request.outputSlots.length);
				final int slot = request.outputSlots[column];
				Objects.checkIndex(slot, Long.SIZE);
				demand |= 1L << slot;
			}
			close();
			final RowState scratch = parent.fork();
			for (int i = 0; i < inputs.length; i++) {
				scratch.slots[request.inputSlots[i]] = inputs[i];
			}
			scratch.recomputeBoundMask();
			final boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
			try {
				final LmdbNativeFactorCursor producer =
						request.plan.openFactors(scratch, demand);
				if (producer == null) {
					return null;
				}
				activeFactors = new BoundFactorCursor(producer, scratch, request.outputSlots, this);
				return activeFactors;
			} catch (final IOException problem) {
				throw new PlanFailure(problem);
			} finally {
				LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			}
		}

		/**
		 * Each projection lists output columns, which are translated to engine slots, and
		 * exactWeights holds one flag per projection; the two arrays must have equal, non-zero
		 * length. Returns null when the plan is not batch-safe or the producer declines.
		 */
		@Override
		public KernelPlan.ProjectionCursor openProjections(final int[][] outputColumns,
				final boolean[] exactWeights) {
			if (!request.batchSafe) {
				return null;
			}
			if (outputColumns.length != exactWeights.length || outputColumns.length == 0) {
				throw new IllegalArgumentException("invalid marginal requests");
			}
			final int[][] slots = new int[outputColumns.length][];
			for (int p = 0; p < slots.length; p++) {
				slots[p] = new int[outputColumns[p].length];
				for (int i = 0; i < slots[p].length; i++) {
					slots[p][i] = request.outputSlots[Objects.checkIndex(outputColumns[p][i],
							request.outputSlots.length)];
				}
			}
			close();
			final RowState scratch = parent.fork();
			for (int i = 0; i < inputs.length; i++) {
				scratch.slots[request.inputSlots[i]] = inputs[i];
			}
			scratch.recomputeBoundMask();
			final boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
			try {
				final NativeFactorProjections producer =
						request.plan.openProjections(scratch, slots, exactWeights);
				if (producer == null) {
					return null;
				}
				activeProjections = new BoundProjectionCursor(producer, request.outputSlots, this);
				return activeProjections;
			} catch (final IOException failure) {
				throw new PlanFailure(failure);
			} finally {
				LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			}
		}

		/**
		 * Tries to close all three cursor kinds even when one fails; the first failure is primary,
		 * later ones are suppressed on it, and the result is rethrown only after every attempt.
		 * The cursors clear their own fields in this plan as they close.
		 */
		@Override
		public void close() {
			Throwable failure = null;
			try {
				if (active != null) {
					active.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			try {
				if (activeFactors != null) {
					activeFactors.close();
				}
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
			try {
				if (activeProjections != null) {
					activeProjections.close();
				}
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
			if (failure instanceof RuntimeException problem) {
				throw problem;
			}
			if (failure instanceof Error problem) {
				throw problem;
			}
		}

		/**
		 * The identity check keeps a stale cursor from clearing the field of a newer cursor opened
		 * since.
		 */
		private void released(final BoundCursor cursor) {
			if (active == cursor) {
				active = null;
			}
		}
	}

	/**
	 * Adapts NativeFactorProjections for the kernel; slots holds the request's output slots and
	 * translates output columns to producer slots. Every call that advances the producer is
	 * wrapped in the subplan marker and closes this cursor on failure.
	 */
	private static final class BoundProjectionCursor implements KernelPlan.ProjectionCursor {
		final NativeFactorProjections producer;
		final int[] slots;
		final BoundPlan owner;
		boolean closed;

		BoundProjectionCursor(final NativeFactorProjections producer, final int[] slots, final BoundPlan owner) {
			this.producer = producer;
			this.slots = slots;
			this.owner = owner;
		}

		@Override
		public void permitPrefixPartitions() {
			producer.permitPrefixPartitions();
		}

		@Override
		public boolean nextBatch() {
			return advance(-1);
		}

		@Override
		public boolean next(final int projection) {
			return advance(projection);
		}

		/**
		 * A negative projection advances the whole batch. Exhaustion of the batch closes the
		 * cursor, while a false from a single projection's next leaves it open.
		 */
		private boolean advance(final int projection) {
			if (closed) {
				return false;
			}
			final boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
			try {
				final boolean next = projection < 0 ? producer.nextBatch() : producer.next(projection);
				if (!next && projection < 0) {
					close();
				}
				return next;
			} catch (final IOException failure) {
				try {
					close();
				} catch (final Throwable closing) {
					// The identity check avoids self-suppression when close rethrows the same
					// failure.
					if (closing != failure) {
						failure.addSuppressed(closing);
					}
				}
				// The IOException is wrapped after closing, so the kernel sees an unchecked
				// PlanFailure with any close failure suppressed on it.
				throw new PlanFailure(failure);
			} catch (final RuntimeException | Error failure) {
				try {
					close();
				} catch (final Throwable closing) {
					if (closing != failure) {
						failure.addSuppressed(closing);
					}
				}
				throw failure;
			} finally {
				LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			}
		}

		/**
		 * Maps the producer's window slot back to an output column, returning -1 when the producer
		 * has none, no column matches, or the slot backs more than one column; with slots {4, 7,
		 * 4}, slot 7 gives 1 and slot 4 gives -1.
		 */
		@Override
		public int windowColumn(final int projection) {
			final int slot = producer.windowColumn(projection);
			if (slot < 0) {
				return -1;
			}
			int result = -1;
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] == slot) {
					if (result >= 0) {
						return -1;
					}
					result = i;
				}
			}
			return result;
		}

		/**
		 * A closed cursor reports 0, and failures close the cursor the same way advance does.
		 */
		@Override
		public int nextWindow(final int projection) {
			if (closed) {
				return 0;
			}
			final boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
			try {
				return producer.nextWindow(projection);
			} catch (final IOException failure) {
				try {
					close();
				} catch (final Throwable closing) {
					if (closing != failure) {
						failure.addSuppressed(closing);
					}
				}
				throw new PlanFailure(failure);
			} catch (final RuntimeException | Error failure) {
				try {
					close();
				} catch (final Throwable closing) {
					if (closing != failure) {
						failure.addSuppressed(closing);
					}
				}
				throw failure;
			} finally {
				LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			}
		}

		/**
		 * The window accessors read producer state directly, without the subplan marker or a
		 * closed check.
		 */
		@Override
		public long[] windowValues() {
			return producer.windowValues();
		}

		@Override
		public long[] windowWeights() {
			return producer.windowWeights();
		}

		@Override
		public int windowStart() {
			return producer.windowStart();
		}

		@Override
		public boolean windowPrefixChanged() {
			return producer.windowPrefixChanged();
		}

		@Override
		public long windowScale() {
			return producer.windowScale();
		}

		/**
		 * The output column is translated through slots before reading the producer's value.
		 */
		@Override
		public long value(final int outputColumn) {
			return producer.value(slots[outputColumn]);
		}

		@Override
		public long multiplicity() {
			return producer.multiplicity();
		}

		/**
		 * Idempotent; the owner's field is cleared in the finally block, and only if it still
		 * points here, so a failing producer close still releases the owner.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			try {
				producer.close();
			} finally {
				if (owner.activeProjections == this) {
					owner.activeProjections = null;
				}
			}
		}
	}

	/**
	 * Adapts a factor cursor for the kernel; row is the forked scratch row the producer writes
	 * into, and slots translates output columns to engine slots. Exhaustion closes the cursor, and
	 * any failure closes it before propagating.
	 */
	private static final class BoundFactorCursor implements KernelPlan.FactorCursor {
		final LmdbNativeFactorCursor producer;
		final RowState row;
		final int[] slots;
		final BoundPlan owner;
		boolean closed;

		BoundFactorCursor(final LmdbNativeFactorCursor producer, final RowState row, final int[] slots,
				final BoundPlan owner) {
			this.producer = producer;
			this.row = row;
			this.slots = slots;
			this.owner = owner;
		}

		@Override
		public boolean next() {
			if (closed) {
				return false;
			}
			final boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
			try {
				if (producer.next()) {
					return true;
				}
				close();
				return false;
			} catch (final IOException failure) {
				try {
					close();
				} catch (final Throwable closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw new PlanFailure(failure);
			} catch (final RuntimeException | Error failure) {
				try {
					close();
				} catch (final Throwable closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw failure;
			} finally {
				LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			}
		}

		@Override
		public int slot(final int column) {
			return slots[column];
		}

		/**
		 * A slot whose bit is set in the factors mask holds a deferred factor rather than an id,
		 * so it is refused; with mask 8, slot 3 throws while slot 2 reads the scratch row.
		 */
		@Override
		public long scalar(final int column) {
			final int slot = slots[column];
			if ((producer.factors().mask() & (1L << slot)) != 0L) {
				throw new IllegalStateException("deferred factor requested as a scalar ID");
			}
			return row.slots[slot];
		}

		@Override
		public long multiplicity() {
			return producer.multiplicity();
		}

		@Override
		public FactorEnvironment factors() {
			return producer.factors();
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			try {
				producer.close();
			} finally {
				if (owner.activeFactors == this) {
					owner.activeFactors = null;
				}
			}
		}
	}

	/**
	 * Streams child rows into a flat row-major buffer. fill repeats a factorized row once per unit
	 * of its multiplicity, while fillWeighted emits it once with its weight. remainingLogicalRows
	 * carries copies left over across calls, including from fill into fillWeighted.
	 */
	private static final class BoundCursor implements KernelPlan.Cursor {
		private final RowCursor cursor;
		private final RowState row;
		private final int[] outputSlots;
		private final BoundPlan owner;
		private long remainingLogicalRows;
		private int pollTick;
		private boolean closed;

		private BoundCursor(final RowCursor cursor, final RowState row, final int[] outputSlots,
				final BoundPlan owner) {
			this.cursor = cursor;
			this.row = row;
			this.outputSlots = outputSlots;
			this.owner = owner;
		}

		@Override
		public int fill(final long[] rowBuffer, int maxRows) {
			if (closed || maxRows <= 0) {
				return 0;
			}
			// Widening to long keeps the capacity product from overflowing int.
			if ((long) maxRows * outputSlots.length > rowBuffer.length) {
				throw new IllegalArgumentException("plan buffer capacity");
			}
			if (!owner.request.batchSafe) {
				// A plan that is not batch-safe is drained one row per call.
				maxRows = Math.min(maxRows, 1);
			}
			int rows = 0;
			final boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
			try {
				while (rows < maxRows && !row.cancellation.isCancellationRequested()) {
					// The deadline is polled with an increasing tick on every emitted row.
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (remainingLogicalRows == 0) {
						if (!row.advance(cursor)) {
							break;
						}
						// A new child row is pulled only after every copy of the previous one is
						// emitted; a multiplicity of 3 yields three identical rows, possibly split
						// across calls.
						remainingLogicalRows = cursor instanceof FactorizedRowCursor factor
								? factor.multiplicity() : 1L;
						if (remainingLogicalRows <= 0L) {
							throw new IllegalStateException("nonpositive projected bag weight");
						}
					}
					final int base = rows * outputSlots.length;
					for (int i = 0; i < outputSlots.length; i++) {
						rowBuffer[base + i] = row.slots[outputSlots[i]];
					}
					remainingLogicalRows--;
					rows++;
				}
				if (rows == 0) {
					close();
				}
				return rows;
			} catch (final IOException problem) {
				closeAfterFailure(problem);
				throw new PlanFailure(problem);
			} catch (final RuntimeException | Error problem) {
				closeAfterFailure(problem);
				throw problem;
			} finally {
				LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			}
		}

		@Override
		public int fillWeighted(final long[] rowBuffer, final long[] weights, int maxRows) {
			if (maxRows < 0 || maxRows > weights.length || (long) maxRows * outputSlots.length > rowBuffer.length) {
				throw new IllegalArgumentException("weighted plan buffer capacity");
			}
			if (closed || maxRows == 0) {
				return 0;
			}
			if (!owner.request.batchSafe) {
				maxRows = Math.min(maxRows, 1);
			}
			int rows = 0;
			final boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
			try {
				// A row left half-emitted by fill is flushed first with its leftover count as
				// weight; if fill emitted one of three copies, this row carries weight 2.
				// row.slots still holds that row because the child cursor has not advanced since.
				if (remainingLogicalRows > 0L && !row.cancellation.isCancellationRequested()) {
					for (int i = 0; i < outputSlots.length; i++) {
						rowBuffer[i] = row.slots[outputSlots[i]];
					}
					weights[rows++] = remainingLogicalRows;
					remainingLogicalRows = 0L;
				}
				// Each further child row is emitted once with its multiplicity, or weight 1 for a
				// cursor that is not factorized.
				while (rows < maxRows && row.advance(cursor)) {
					final int base = rows * outputSlots.length;
					for (int i = 0; i < outputSlots.length; i++) {
						rowBuffer[base + i] = row.slots[outputSlots[i]];
					}
					final long weight = cursor instanceof FactorizedRowCursor factor ? factor.multiplicity() : 1L;
					if (weight <= 0L) {
						throw new IllegalStateException("nonpositive projected bag weight");
					}
					weights[rows++] = weight;
				}
				if (rows == 0) {
					close();
				}
				return rows;
			} catch (final IOException problem) {
				closeAfterFailure(problem);
				throw new PlanFailure(problem);
			} catch (final RuntimeException | Error problem) {
				closeAfterFailure(problem);
				throw problem;
			} finally {
				LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			}
		}

		// A deadline stop closes quietly unless cleanup itself fails for real; any other failure stays primary while
		// the cursor is closed.
		private void closeAfterFailure(final Throwable original) {
			if (original == LmdbNativeProbeDeadlineExceeded.INSTANCE) {
				final Throwable cleanup = KernelRuntime.closeResource(this, null);
				// Only a failure that realFailureInControlGraph reports as real is thrown, with
				// the deadline stop suppressed on it; otherwise the deadline stop ends quietly
				// with the cursor closed.
				final Throwable realCleanup = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(cleanup);
				if (realCleanup != null) {
					if (realCleanup != original) {
						realCleanup.addSuppressed(original);
					}
					NativeContextClosingIteration.throwFailure(realCleanup);
				}
				return;
			}
			KernelRuntime.closeCursor(this, original);
		}

		/**
		 * Idempotent; the owner is released in the finally block even when the child cursor's
		 * close throws.
		 */
		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					cursor.close();
				} finally {
					owner.released(this);
				}
			}
		}
	}

	/**
	 * Unchecked carrier for IOExceptions raised while opening or advancing child plans; its only
	 * constructor takes an IOException, so the cast in ioCause always holds.
	 */
	static final class PlanFailure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		private PlanFailure(final IOException cause) {
			super(cause);
		}

		IOException ioCause() {
			return (IOException) getCause();
		}
	}
}
