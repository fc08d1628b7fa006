/*
 * Rebuilds a slot-plan tree for one parallel worker. canBind walks the tree first and reports
 * whether every node can be rebound. bind then walks the same node types: structural nodes are
 * copied around rebound children, subquery, graph, computed-BIND and filter state is forked
 * through the worker context, and stateless leaves are passed through unchanged. A filter instance
 * reachable from several nodes is forked once, cached by identity and held in a lease, so close
 * commits the lease and abort hands it the failure. bind throws on any node type it does not
 * handle, so canBind is the check to run before it.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.IdentityHashMap;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;

/**
 * Per-worker rebinder for native slot plans. Filters are forked once per worker and leased until the binder is closed
 * or aborted.
 */
class NativeWorkerPlanBinder implements AutoCloseable {

	/**
	 * Worker context given to every fork and rebind; MultiValuePatternPlan is also rebuilt over
	 * its source().
	 */
	final NativeScalarPlan.WorkerContext context;
	/**
	 * Lease holding every filter forked by this binder until commit or abort.
	 */
	private final NativeFilterLease filters = new NativeFilterLease(true);
	/**
	 * Keyed by identity so each original filter object gets exactly one fork, even if another
	 * filter compares equal to it.
	 */
	private final IdentityHashMap<NativeBooleanFilter, NativeBooleanFilter> copies = new IdentityHashMap<>();

	NativeWorkerPlanBinder(NativeScalarPlan.WorkerContext context) {
		this.context = context;
	}

	/**
	 * Recursive, side-effect-free check. Any plan type not listed here returns false.
	 */
	static boolean canBind(SlotPlan input) {
		if (input instanceof NativeSubqueryPlan subquery) {
			return subquery.workerBindable();
		}
		if (input instanceof NativeGraphPlan graph) {
			return graph.workerBindable();
		}
		if (input instanceof PatternPlan || input instanceof ValuesPlan
				|| input instanceof EmptyPlan || input instanceof SingletonPlan
				|| input instanceof TripleTermScanPlan || input instanceof MultiValuePatternPlan) {
			return true;
		}
		if (input instanceof FilterPlan filter) {
			// A filter node needs both a forkable predicate and a bindable input.
			return filter.filter.parallelWorkerForkable() && canBind(filter.arg);
		}
		if (input instanceof EntryBindingCompatibilityPlan entry) {
			return canBind(entry.arg);
		}
	/*
	 * Computed bindings must carry a worker-bindable, pure or query-stable scalar plan. Opaque values without a
	 * recipe cannot be rebound per worker.
	 */
	if (input instanceof ExtensionPlan extension) {
		// Each copy binding must be replay-safe and carry no opaque semantic value; bind throws
		// for that same opaque case.
		for (CopyBinding binding : extension.copies) {
				if (!binding.encounterOrderReplaySafe || binding.semanticValue != null) {
					return false;
				}
				NativeScalarPlan scalar = binding.computed != null ? binding.computed.scalarPlan()
						: binding.computedValue != null ? binding.computedValue.scalarPlan() : null;
				// A binding with a computed recipe is rejected when the recipe has no scalar plan,
				// cannot bind per worker, or has an effect other than PURE or QUERY_STABLE. A
				// binding with neither recipe passes this test.
				if ((binding.computed != null || binding.computedValue != null) && (scalar == null
						|| !scalar.workerBindable() || scalar.effect() != EffectClass.PURE
								&& scalar.effect() != EffectClass.QUERY_STABLE)) {
					return false;
				}
		}
		return canBind(extension.arg);
	}
	if (input instanceof MultiJoinPlan multi) {
			for (SlotPlan child : multi.children) {
				if (!canBind(child)) {
					return false;
				}
			}
			// Beyond its children, a multi-join's own masked filters must also be forkable.
			return LmdbNativeParallelPipelines.parallelWorkerForkable(multi.filters);
		}
		if (input instanceof NativeAliasJoinPlan alias) {
			return canBind(alias.original);
		}
		if (input instanceof NativeAliasJoinMemoPlan memo) {
			return canBind(memo.original);
		}
		if (input instanceof JoinPlan join) {
			return canBind(join.left) && canBind(join.right);
		}
		if (input instanceof LeftJoinPlan optional) {
			return canBind(optional.left) && canBind(optional.right);
		}
		if (input instanceof UnionPlan union) {
			return canBind(union.left) && canBind(union.right);
		}
		if (input instanceof OrderedUnionPlan orderedUnion) {
			return canBind(orderedUnion.left) && canBind(orderedUnion.right);
		}
		if (input instanceof MinusPlan minus) {
			return canBind(minus.left) && canBind(minus.right);
		}
		if (input instanceof LateralPlan lateral) {
			return canBind(lateral.left) && canBind(lateral.right);
		}
		if (input instanceof RowDistinctPlan distinct) {
			return canBind(distinct.arg);
		}
		if (input instanceof DrainGuardPlan guard) {
			return canBind(guard.delegate) && canBind(guard.drained);
		}
		return false;
	}

	/**
	 * Returns the cached copy on a repeat call. Otherwise it forks the filter, wraps the fork,
	 * borrows it from the lease, and caches the borrowed result. So a second call with the same
	 * filter returns the same object, and the lease owns it.
	 */
	NativeBooleanFilter bindFilter(NativeBooleanFilter filter) {
		NativeBooleanFilter existing = copies.get(filter);
		if (existing != null) {
			return existing;
		}
		NativeBooleanFilter forked = filter.forkForParallelWorker(context);
		// A null fork means the predicate cannot run per worker; this fails the query instead of
		// sharing the original.
		if (forked == null) {
			throw new QueryEvaluationException("native predicate worker binding is unavailable");
		}
		NativeBooleanFilter borrowed = filters.borrow(new CloseOnceNativeBooleanFilter(forked));
		copies.put(filter, borrowed);
		return borrowed;
	}

	/**
	 * Hook that returns null here, so bind falls through to the type dispatch. A non-null result
	 * replaces the whole subtree.
	 */
	SlotPlan replacement(SlotPlan input) throws IOException {
		return null;
	}

	SlotPlan bind(SlotPlan input) throws IOException {
		SlotPlan replacement = replacement(input);
		if (replacement != null) {
			return replacement;
		}
		if (input instanceof NativeSubqueryPlan subquery) {
			return subquery.forWorker(context);
		}
		if (input instanceof NativeGraphPlan graph) {
			return graph.forWorker(context);
		}
		if (input instanceof MultiJoinPlan multi) {
			return bindMulti(multi);
		}
		if (input instanceof FilterPlan filter) {
			// Mask and term-kind filter are reused; only the input and the predicate are rebound.
			return new FilterPlan(bind(filter.arg), bindFilter(filter.filter), filter.filterMask,
					filter.termKindFilter);
		}
		if (input instanceof EntryBindingCompatibilityPlan entry) {
			return new EntryBindingCompatibilityPlan(bind(entry.arg), entry.slots, entry.ids,
					entry.restoredMask);
		}
		if (input instanceof NativeAliasJoinPlan alias) {
			// The alias join is cloned around rebound sides of its original join.
			return alias.clonePlan(bind(alias.original.left), bind(alias.original.right));
		}
		if (input instanceof NativeAliasJoinMemoPlan memo) {
			return new NativeAliasJoinMemoPlan(new JoinPlan(bind(memo.original.left),
					bind(memo.original.right)));
		}
		if (input instanceof JoinPlan join) {
			return new JoinPlan(bind(join.left), bind(join.right));
		}
		if (input instanceof LeftJoinPlan optional) {
			return new LeftJoinPlan(bind(optional.left), bind(optional.right), optional.lexicalSharedSlots,
					optional.lexicalHashKeys, optional.lexicalProblemSlots);
		}
		if (input instanceof UnionPlan union) {
			return new UnionPlan(bind(union.left), bind(union.right));
		}
		if (input instanceof OrderedUnionPlan orderedUnion) {
			return new OrderedUnionPlan(bind(orderedUnion.left), bind(orderedUnion.right), orderedUnion.orderSlots);
		}
		if (input instanceof MinusPlan minus) {
			return new MinusPlan(bind(minus.left), bind(minus.right), minus.sharedMask);
		}
		if (input instanceof LateralPlan lateral) {
			return new LateralPlan(bind(lateral.left), bind(lateral.right), lateral.rightInputMask);
		}
		if (input instanceof RowDistinctPlan distinct) {
			return new RowDistinctPlan(bind(distinct.arg), distinct.slots);
		}
		if (input instanceof DrainGuardPlan guard) {
			return new DrainGuardPlan(bind(guard.delegate), bind(guard.drained), guard.drainBeforeDelegate);
		}
	if (input instanceof ExtensionPlan extension) {
		// Works on a clone, so the shared plan's array keeps its original bindings while entries
		// are replaced by index.
		CopyBinding[] bindings = extension.copies.clone();
		for (int i = 0; i < bindings.length; i++) {
			CopyBinding binding = bindings[i];
			if (binding.computed != null) {
				LmdbNativeCompiledInlineId rebound = binding.computed.bindForWorker(context);
				if (rebound == null) {
					throw new QueryEvaluationException("native worker BIND could not be rebound");
				}
				bindings[i] = binding.withComputed(rebound);
			} else if (binding.computedValue != null) {
				LmdbNativeCompiledValue rebound = binding.computedValue.bindForWorker(context);
				if (rebound == null) {
					throw new QueryEvaluationException("native worker value BIND could not be rebound");
				}
				bindings[i] = binding.withComputedValue(rebound);
			} else if (binding.semanticValue != null) {
				throw new QueryEvaluationException(
						"opaque native worker BIND has no construction recipe");
			}
		}
		return new ExtensionPlan(bind(extension.arg), bindings);
	}
		if (input instanceof MultiValuePatternPlan multiValue) {
			// Rebuilt over the worker's own source; the other arguments are reused as they are.
			return new MultiValuePatternPlan(context.source(), multiValue.constrainedSlot,
					multiValue.constants, multiValue.alternatives, multiValue.fallback,
					multiValue.exactFilterRewrite, multiValue.exactProbeCount);
		}
		// These leaves are returned as the same objects, shared by all workers.
		if (input instanceof PatternPlan || input instanceof ValuesPlan || input instanceof EmptyPlan
				|| input instanceof SingletonPlan || input instanceof TripleTermScanPlan) {
			return input;
		}
		throw new QueryEvaluationException(
				"unsupported native worker producer: " + input.getClass().getSimpleName());
	}

	/**
	 * Binds children in order, then gives each masked filter a forked predicate while keeping its
	 * mask, adaptive flag and planned depth.
	 */
	MultiJoinPlan bindMulti(MultiJoinPlan multi) throws IOException {
		SlotPlan[] children = new SlotPlan[multi.children.length];
		for (int i = 0; i < children.length; i++) {
			children[i] = bind(multi.children[i]);
		}
		MaskedFilter[] owned = new MaskedFilter[multi.filters.length];
		for (int i = 0; i < owned.length; i++) {
			MaskedFilter filter = multi.filters[i];
			owned[i] = new MaskedFilter(bindFilter(filter.filter), filter.mask, filter.adaptive,
					filter.plannedDepth);
		}
		return new MultiJoinPlan(children, owned);
	}

	@Override
	public void close() {
		filters.commit();
	}

	/**
	 * Hands the failure to the lease instead of committing it.
	 */
	void abort(Throwable problem) {
		filters.abort(problem);
	}
}
