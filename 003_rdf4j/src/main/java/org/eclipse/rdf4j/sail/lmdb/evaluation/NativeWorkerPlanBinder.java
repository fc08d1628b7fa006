/*
 * Rewrites a slot plan tree into a copy that one parallel worker can run, after a static check
 * confirms the tree can be rebound. canBind walks the tree and accepts only node kinds that bind
 * knows how to rebuild. bind then recurses over the same shape: it forks worker-specific pieces
 * (subqueries, graph plans, computed BIND values, multi-value patterns) through the worker context
 * and reuses stateless leaves as they are. Each filter is forked at most once per binder, and the
 * copy is lent through a filter lease. After binding, close commits that lease, or abort passes it
 * the failure.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.IdentityHashMap;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;

/** Rebinds a slot plan tree for one parallel worker and owns the filters forked for it. */
class NativeWorkerPlanBinder implements AutoCloseable {

	/**
	 * Worker context passed to every forkForParallelWorker, forWorker and bindForWorker call made
	 * while binding.
	 */
	final NativeScalarPlan.WorkerContext context;
	/**
	 * Holds every forked filter so that close or abort can settle all of them together.
	 */
	private final NativeFilterLease filters = new NativeFilterLease(true);
	/**
	 * Keyed by object identity, so a filter instance shared by several plan nodes is forked once
	 * and every node gets the same copy, whatever the filter's equals does.
	 */
	private final IdentityHashMap<NativeBooleanFilter, NativeBooleanFilter> copies = new IdentityHashMap<>();

	NativeWorkerPlanBinder(NativeScalarPlan.WorkerContext context) {
		this.context = context;
	}

	/**
	 * Mirrors bind case by case and returns true only when every node in the tree is a kind bind
	 * rebuilds; any other node type falls through to false. A forked filter or rebound BIND can
	 * still come back null at bind time, and bind then throws.
	 */
	static boolean canBind(SlotPlan input) {
		if (input instanceof NativeSubqueryPlan s) {
			return s.workerBindable();
		}
		if (input instanceof NativeKeyedSubqueryJoinPlan keyed) {
			// The keyed subplan is forked directly, so it only needs its own flag, while the probe
			// side is checked recursively.
			return keyed.subPlan.workerBindable() && canBind(keyed.probe);
		}
		if (input instanceof NativeGraphPlan graphPlan) {
			return graphPlan.workerBindable();
		}
		// Leaves are accepted outright: bind returns them unchanged, except MultiValuePatternPlan,
		// which it rebuilds against the worker's source.
		if (input instanceof PatternPlan || input instanceof ValuesPlan
				|| input instanceof EmptyPlan || input instanceof SingletonPlan
				|| input instanceof TripleTermScanPlan || input instanceof MultiValuePatternPlan) {
			return true;
		}
		if (input instanceof FilterPlan filter) {
			// The filter must be forkable because bind calls forkForParallelWorker on it through
			// bindFilter.
			return filter.filter.parallelWorkerForkable() && canBind(filter.arg);
		}
		if (input instanceof EntryBindingCompatibilityPlan entry) {
			return canBind(entry.arg);
		}
		if (input instanceof ExtensionPlan extension) {
			for (CopyBinding binding : extension.copies) {
				// A binding that is not safe to replay in encounter order rejects the whole tree,
				// and so does one that carries a semantic value; bind throws on a semantic value
				// that has no compiled form.
				if (!binding.encounterOrderReplaySafe || binding.semanticValue != null) {
					return false;
				}
				// Uses the same precedence as bind: computed first, then computedValue, otherwise
				// no scalar plan.
				NativeScalarPlan scalar = binding.computed != null
						? binding.computed.scalarPlan()
						: binding.computedValue != null ? binding.computedValue.scalarPlan() : null;
				// A compiled binding needs a worker-bindable scalar plan whose effect is PURE or
				// QUERY_STABLE. Bindings with neither compiled form nor semantic value pass this
				// check as plain copies.
				if ((binding.computed != null || binding.computedValue != null)
						&& (scalar == null || !scalar.workerBindable()
								|| scalar.effect() != EffectClass.PURE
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
			// Every child must be bindable, and then the join's shared filters are checked
			// together, because bindMulti forks each of them.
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
		if (input instanceof OrderedUnionPlan union) {
			return canBind(union.left) && canBind(union.right);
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
			// Guards with the ON_EMPTY trigger are refused; any other trigger needs both the
			// delegate and the drained branch to be bindable.
			return guard.trigger != DrainGuardPlan.Trigger.ON_EMPTY && canBind(guard.delegate)
					&& canBind(guard.drained);
		}
		return false;
	}

	/**
	 * Returns the worker copy of a filter, forking it on the first request and serving the cached
	 * copy afterwards. The fork is wrapped so it closes only once, then borrowed from the lease,
	 * which owns its release. A null fork throws QueryEvaluationException.
	 */
	NativeBooleanFilter bindFilter(NativeBooleanFilter filter) {
		NativeBooleanFilter existing = copies.get(filter);
		if (existing != null) {
			return existing;
		}
		NativeBooleanFilter forked = filter.forkForParallelWorker(context);
		if (forked == null) {
			throw new QueryEvaluationException("native predicate worker binding is unavailable");
		}
		NativeBooleanFilter borrowed = filters.borrow(new CloseOnceNativeBooleanFilter(forked));
		// The borrowed wrapper is cached, not the raw fork, so later requests get the same leased
		// instance rather than a second borrow.
		copies.put(filter, borrowed);
		return borrowed;
	}

	/**
	 * Consulted first by bind, and a non-null result replaces the node and its whole subtree. In
	 * this class it returns null, so every node takes the structural path below.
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
		if (input instanceof NativeKeyedSubqueryJoinPlan keyed) {
			// The probe is rebound recursively, while the subplan is forked straight through the
			// context.
			return keyed.forWorker(bind(keyed.probe), keyed.subPlan.forWorker(context));
		}
		if (input instanceof NativeGraphPlan graph) {
			return graph.forWorker(context);
		}
		if (input instanceof MultiJoinPlan multi) {
			return bindMulti(multi);
		}
		if (input instanceof FilterPlan filter) {
			return new FilterPlan(bind(filter.arg), bindFilter(filter.filter), filter.filterMask,
					filter.termKindFilter);
		}
		if (input instanceof EntryBindingCompatibilityPlan restore) {
			return new EntryBindingCompatibilityPlan(bind(restore.arg), restore.slots, restore.ids,
					restore.restoredMask);
		}
		if (input instanceof NativeAliasJoinPlan alias) {
			// clonePlan keeps the alias plan's own settings; only the two sides of the wrapped
			// join are rebound.
			return alias.clonePlan(bind(alias.original.left), bind(alias.original.right));
		}
		if (input instanceof NativeAliasJoinMemoPlan memo) {
			// The memo plan is rebuilt around a new JoinPlan of the rebound sides.
			return new NativeAliasJoinMemoPlan(new JoinPlan(bind(memo.original.left),
					bind(memo.original.right)));
		}
		if (input instanceof JoinPlan join) {
			return new JoinPlan(bind(join.left), bind(join.right));
		}
		if (input instanceof LeftJoinPlan optional) {
			return new LeftJoinPlan(bind(optional.left), bind(optional.right),
					optional.lexicalSharedSlots, optional.lexicalHashKeys, optional.lexicalProblemSlots);
		}
		if (input instanceof UnionPlan union) {
			return new UnionPlan(bind(union.left), bind(union.right));
		}
		if (input instanceof OrderedUnionPlan union) {
			return new OrderedUnionPlan(bind(union.left), bind(union.right), union.orderSlots);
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
			return new DrainGuardPlan(bind(guard.delegate), bind(guard.drained), guard.trigger);
		}
		if (input instanceof ExtensionPlan extension) {
			// Cloning the array lets entries be replaced without touching the bindings array of
			// the shared plan.
			CopyBinding[] bindings = extension.copies.clone();
			for (int i = 0; i < bindings.length; i++) {
				CopyBinding binding = bindings[i];
				// A computed form takes precedence over computedValue. A null rebind, or a binding
				// that has only a semantic value, aborts with QueryEvaluationException.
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
					throw new QueryEvaluationException("opaque native worker BIND has no construction recipe");
				}
			}
			return new ExtensionPlan(bind(extension.arg), bindings);
		}
		if (input instanceof MultiValuePatternPlan pattern) {
			// Rebuilt on the worker's source; every other field is copied from the shared plan.
			return new MultiValuePatternPlan(context.source(), pattern.constrainedSlot, pattern.constants,
					pattern.alternatives, pattern.fallback, pattern.exactFilterRewrite, pattern.exactProbeCount);
		}
		if (input instanceof PatternPlan || input instanceof ValuesPlan || input instanceof EmptyPlan
				|| input instanceof SingletonPlan || input instanceof TripleTermScanPlan) {
			return input;
		}
		// Reached by any node type outside the supported set.
		throw new QueryEvaluationException(
				"unsupported native worker producer: " + input.getClass().getSimpleName());
	}

	/**
	 * Rebinds the children in order and wraps each forked filter with its original mask, adaptive
	 * flag and planned depth.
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

	/**
	 * Hands the failure to the filter lease instead of committing it.
	 */
	void abort(Throwable problem) {
		filters.abort(problem);
	}

	@Override
	public void close() {
		// Commits the lease that covers every filter forked through bindFilter.
		filters.commit();
	}
}
