/*
 * Decides whether a compiled kernel pipeline can be split across parallel workers, and supplies
 * the pieces those workers run on. The partitionableRoot* methods skip leading HashBuild nodes and
 * inspect the first remaining node. All but partitionableRootProducer return the index of the
 * resource that node enumerates, or -1 to decline, and they decline when another node may read the
 * same resource. PartitionPlan turns a chosen adjacency or wildcard view into a flat sequence of
 * root-ordinal or page units, ranges splits a unit total into contiguous intervals, and
 * forEachSegment maps each interval back onto plane-local ranges. The window classes wrap a shared
 * view so a worker sees only its slice, rebinding the shared wildcard predicate where needed,
 * while the fork helpers give each worker its own filters and hooks and report failures as
 * ParallelKernelDecline.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Deterministic, family-neutral parallel execution ownership.
 *
 * <p>The compiled kernel owns the semantics of a partition. Partitioning only divides the resource that already
 * owns the root ordinal, so every row belongs to exactly one worker regardless of operator stack.
 */
@Experimental
final class LmdbNativeKernelPartitions {
	/**
	 * Static helpers only; no instances are created.
	 */
	private LmdbNativeKernelPartitions() {
	}

	/** Declines parallel partitioning; carries the reason without a stack trace. */
	static final class ParallelKernelDecline extends RuntimeException {
		private static final long serialVersionUID = 1L;

		/**
		 * Reasons are short fixed strings, such as filter-fork-unavailable from the fork helpers
		 * or page-window-source-unavailable from the window views.
		 */
		ParallelKernelDecline(String reason) {
			// Arguments: no cause; suppression enabled so that suppress can attach close failures;
			// and a non-writable stack trace, so no trace is captured when a decline is thrown.
			super(reason, null, true, false);
		}
	}

	/** Kinds of resource a partitioned root may own exclusively. */
	private enum RequirementKind { ADJACENCY, DOMAIN, WILDCARD_VIEW, NODE_DOMAIN_INTERSECTION }

	/**
	 * Reports whether any pipeline node other than the root requires the same resource index of
	 * the same kind. Only node types that isPartitionedResourceReader accepts for that kind are
	 * asked for their requirements.
	 */
	private static boolean readsResourceElsewhere(final List<LmdbNativeKernelIr.Node> pipeline,
			final LmdbNativeKernelIr.Node root,
			final int resource, final RequirementKind kind) {
		// One-element arrays hold the flags because a lambda may only capture effectively final
		// locals; the visitor writes through them.
		final boolean[] skippedRoot = { false };
		final boolean[] found = { false };
		LmdbNativeKernelIr.visitNodes(pipeline, node -> {
			// Only the first visit of the root object itself is skipped. Comparison is by
			// identity, so an equal but distinct node, or a second visit of the same object, is
			// still checked.
			if (!skippedRoot[0] && node == root) {
				skippedRoot[0] = true;
				return;
			}
			// Node types that cannot read this kind are skipped before their requirements are
			// asked for. For example, a wildcard EnumerateAdjKeys never counts as a reader of an
			// ADJACENCY index.
			if (!isPartitionedResourceReader(node, kind)) {
				return;
			}
			// The node reports each resource it needs through these callbacks. A match needs both
			// the kind and the index to agree, so a domain requirement on index 3 never matches an
			// ADJACENCY search for index 3.
			node.requirements(new LmdbNativeKernelIr.Requirements() {
				@Override
				void adjacency(final int index) {
					if (kind == RequirementKind.ADJACENCY && index == resource) {
						found[0] = true;
					}
				}

				@Override
				void domain(final int index) {
					if (kind == RequirementKind.DOMAIN && index == resource) {
						found[0] = true;
					}
				}

				@Override
				void wildcardView(final int index) {
					if (kind == RequirementKind.WILDCARD_VIEW && index == resource) {
						found[0] = true;
					}
				}

				@Override
				void nodeDomainIntersection(final int index) {
					if (kind == RequirementKind.NODE_DOMAIN_INTERSECTION && index == resource) {
						found[0] = true;
					}
				}
			});
		});
		// False when nothing matched, which includes a pipeline that holds only the root.
		return found[0];
	}

	/**
	 * Maps each requirement kind to the node types that count as its readers. EnumerateAdjKeys
	 * falls under ADJACENCY or WILDCARD_VIEW depending on its wildcard flag, and
	 * EnumeratePredicates counts only when it is a wildcard.
	 */
	private static boolean isPartitionedResourceReader(final LmdbNativeKernelIr.Node node,
			final RequirementKind kind) {
		return switch (kind) {
		case ADJACENCY -> node instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumerate && !enumerate.wildcard;
		case DOMAIN -> node instanceof LmdbNativeKernelIr.EnumerateDomain
				|| node instanceof LmdbNativeKernelIr.SipDomainProbe
				|| node instanceof LmdbNativeKernelIr.FilterInConstants;
		case WILDCARD_VIEW -> node instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumerate && enumerate.wildcard
				|| node instanceof LmdbNativeKernelIr.EnumerateWildcard
				|| (node instanceof LmdbNativeKernelIr.EnumeratePredicates predicates && predicates.wildcard)
				|| node instanceof LmdbNativeKernelIr.SipDomainWildcard
				|| node instanceof LmdbNativeKernelIr.SipKeyWildcard;
		case NODE_DOMAIN_INTERSECTION -> node instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection;
		};
	}

	/**
	 * Returns the adjacency index owning the leading {@code EnumerateAdjKeys} root ordinal, or {@code -1}.
	 * Later scans of the same adjacency conservatively decline instead of reconstructing an arbitrary remainder.
	 */
	static int partitionableRootAdjacency(final List<LmdbNativeKernelIr.Node> pipeline) {
		// Leading HashBuild nodes are skipped, and the first node after them is the candidate
		// root. An empty or all-HashBuild pipeline ends with start equal to the size and returns
		// -1.
		int start = 0;
		while (start < pipeline.size()
				&& pipeline.get(start) instanceof LmdbNativeKernelIr.HashBuild) {
			start++; // hash builds precede their probers; neither partitions the root ordinal
		}
		// Only a non-wildcard EnumerateAdjKeys qualifies here; wildcard ones are admitted by
		// partitionableRootWildcardWindow instead.
		if (start < pipeline.size()
				&& pipeline.get(start) instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumerate
				&& !enumerate.wildcard) {
			final LmdbNativeKernelIr.EnumerateAdjKeys root =
					(LmdbNativeKernelIr.EnumerateAdjKeys) pipeline.get(start);
			// Declines when any other non-wildcard EnumerateAdjKeys reports a requirement on the
			// same adjacency index; otherwise that index is returned.
			return readsResourceElsewhere(pipeline, root, root.adjacency, RequirementKind.ADJACENCY)
					? -1
					: root.adjacency;
		}
		return -1;
	}

	/**
	 * Returns the first node after any leading HashBuild nodes, or null for an empty or
	 * all-HashBuild pipeline. Neither the node's type nor its exclusivity is checked.
	 */
	static LmdbNativeKernelIr.Node partitionableRootProducer(final List<LmdbNativeKernelIr.Node> pipeline) {
		int start = 0;
		while (start < pipeline.size()
				&& pipeline.get(start) instanceof LmdbNativeKernelIr.HashBuild) {
			start++;
		}
		return start < pipeline.size() ? pipeline.get(start) : null;
	}

	/** A known leading unary domain can partition its sorted identifiers when no peer reads that view. */
	static int partitionableRootDomain(final List<LmdbNativeKernelIr.Node> pipeline) {
		int start = 0;
		while (start < pipeline.size()
				&& pipeline.get(start) instanceof LmdbNativeKernelIr.HashBuild) {
			start++;
		}
		if (start >= pipeline.size()) {
			return -1;
		}
		final LmdbNativeKernelIr.Node root = pipeline.get(start);
		final int domain;
		// EnumerateDomain and SipDomainProbe roots both expose a domain index; any other root type
		// declines.
		if (root instanceof LmdbNativeKernelIr.EnumerateDomain enumerate) {
			domain = enumerate.domain;
		} else if (root instanceof LmdbNativeKernelIr.SipDomainProbe probe) {
			domain = probe.domain;
		} else {
			return -1;
		}
		// The peers checked are EnumerateDomain, SipDomainProbe and FilterInConstants nodes that
		// report a domain requirement on the same index.
		return readsResourceElsewhere(pipeline, root, domain, RequirementKind.DOMAIN) ? -1 : domain;
	}

	/** Sorted-view partitioning is sound only when no other reader can observe the base cursor. */
	static int partitionableRootNodeDomainIntersection(final List<LmdbNativeKernelIr.Node> pipeline) {
		int start = 0;
		while (start < pipeline.size()
				&& pipeline.get(start) instanceof LmdbNativeKernelIr.HashBuild) {
			start++;
		}
		// Declines when nothing follows the HashBuild prefix or when the root is not an
		// EnumerateNodeDomainIntersection. The pattern variable root is bound only on the path
		// that continues below.
		if (start >= pipeline.size()
				|| !(pipeline.get(start) instanceof LmdbNativeKernelIr.EnumerateNodeDomainIntersection root)) {
			return -1;
		}
		return readsResourceElsewhere(pipeline, root, root.view, RequirementKind.NODE_DOMAIN_INTERSECTION)
				? -1
				: root.view;
	}

	/** Owns a half-open range of an existing canonical sorted intersection. */
	static final class NodeDomainIntersectionWindow
			implements NativeLmdbQuerySource.NodeDomainIntersection {
		/**
		 * The wrapped intersection, shared with other workers. from and to are absolute partition
		 * numbers, with to exclusive.
		 */
		private final NativeLmdbQuerySource.NodeDomainIntersection delegate;
		private final int from;
		private final int to;

		NodeDomainIntersectionWindow(final NativeLmdbQuerySource.NodeDomainIntersection delegate,
				final long from, final long to) {
			this.delegate = delegate;
			// Math.toIntExact throws ArithmeticException when a bound does not fit in an int,
			// because partitions are int-numbered.
			this.from = Math.toIntExact(from);
			this.to = Math.toIntExact(to);
		}

		@Override
		public long estimatedWork() {
			// Work estimate and membership are forwarded unchanged, so they describe the whole
			// delegate rather than this window; only partition numbering is windowed.
			return delegate.estimatedWork();
		}

		@Override
		public boolean contains(final long nodeId) {
			return delegate.contains(nodeId);
		}

		@Override
		public int partitionCount() {
			// Example: a window [4, 10) reports 6 partitions, numbered 0 to 5 locally.
			return to - from;
		}

		@Override
		public long countPartition(final int partition) {
			// Local partition p maps to delegate partition from + p, so with from 4, local 2 reads
			// delegate partition 6. No range check is made here.
			return delegate.countPartition(from + partition);
		}

		@Override
		public NativeLmdbQuerySource.NodeDomainIntersection.Cursor cursor(final int partition) {
			return delegate.cursor(from + partition);
		}
	}

	/** Exclusive owner of the scan resolved by the whole-wildcard execution route. */
	static int partitionableRootWildcard(final List<LmdbNativeKernelIr.Node> pipeline) {
		int start = 0;
		while (start < pipeline.size() && pipeline.get(start) instanceof LmdbNativeKernelIr.HashBuild) {
			start++;
		}
		if (start >= pipeline.size()) {
			return -1;
		}
		final LmdbNativeKernelIr.Node root = pipeline.get(start);
		final int view;
		final LmdbWildcardPhysicalDemand.Demand demand;
		// Each supported root type supplies its wildcard view index and physical demand. Each
		// branch declines when a present context match has kind 2, and any other root type
		// declines.
		if (root instanceof LmdbNativeKernelIr.EnumerateWildcard enumerate) {
			view = enumerate.view;
			demand = enumerate.demand;
			if (enumerate.ctxMatch != null && enumerate.ctxMatch.kind == 2) {
				return -1;
			}
		} else if (root instanceof LmdbNativeKernelIr.EnumeratePredicates enumerate && enumerate.wildcard) {
			view = enumerate.view;
			demand = enumerate.demand;
			// && binds tighter than ||, so this declines when the key has kind 2, a present target
			// has kind 2, or a present context match has kind 2. The key is dereferenced without a
			// null check.
			if (enumerate.key.kind == 2
					|| enumerate.target != null && enumerate.target.kind == 2
					|| enumerate.ctxMatch != null && enumerate.ctxMatch.kind == 2) {
				return -1;
			}
		} else if (root instanceof LmdbNativeKernelIr.SipDomainWildcard enumerate) {
			view = enumerate.wildcardView;
			demand = enumerate.demand;
			if (enumerate.ctxMatch != null && enumerate.ctxMatch.kind == 2) {
				return -1;
			}
		} else if (root instanceof LmdbNativeKernelIr.SipKeyWildcard enumerate) {
			view = enumerate.wildcardView;
			demand = enumerate.demand;
			if (enumerate.ctxMatch != null && enumerate.ctxMatch.kind == 2) {
				return -1;
			}
		} else {
			return -1;
		}
		// A NODE_ANY demand declines whatever the root type.
		if (demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
			return -1;
		}
		// WILDCARD_VIEW readers are wildcard EnumerateAdjKeys, EnumerateWildcard, wildcard
		// EnumeratePredicates, SipDomainWildcard and SipKeyWildcard; any of them on the same view
		// index blocks the root.
		return readsResourceElsewhere(pipeline, root, view, RequirementKind.WILDCARD_VIEW)
				? -1
				: view;
	}

	/** Exclusive owner of a root that expands an entire wildcard object adjacency. */
	static int partitionableRootWildcardWindow(final List<LmdbNativeKernelIr.Node> pipeline) {
		int start = 0;
		while (start < pipeline.size() && pipeline.get(start) instanceof LmdbNativeKernelIr.HashBuild) {
			start++;
		}
		if (start >= pipeline.size()) {
			return -1;
		}
		final LmdbNativeKernelIr.Node root = pipeline.get(start);
		final int view;
		// For a wildcard EnumerateAdjKeys root, the adjacency index serves as the wildcard view
		// index in the exclusivity check below.
		if (root instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumerate && enumerate.wildcard) {
			view = enumerate.adjacency;
			// A wildcard adjacency root needs a runtime predicate operand that is present and not
			// of kind 2; rootWildcardPredicate later returns that operand.
			if (enumerate.runtimePredicate == null
					|| enumerate.runtimePredicate.kind == 2
					|| enumerate.ctxMatch != null && enumerate.ctxMatch.kind == 2) {
				return -1;
			}
		} else if (root instanceof LmdbNativeKernelIr.EnumerateWildcard enumerate) {
			view = enumerate.view;
			// An EnumerateWildcard root declines for both NODE_ANY and PREDICATE_ANY demand,
			// whereas partitionableRootWildcard rejects only NODE_ANY.
			if (enumerate.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY
					|| enumerate.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY
					|| enumerate.ctxMatch != null && enumerate.ctxMatch.kind == 2) {
				return -1;
			}
		} else {
			return -1;
		}
		return readsResourceElsewhere(pipeline, root, view, RequirementKind.WILDCARD_VIEW) ? -1 : view;
	}

	/**
	 * Returns the root's runtime predicate only when the root is a wildcard EnumerateAdjKeys over
	 * the given view. Any other root yields null, as does a null producer, since instanceof is
	 * false for null.
	 */
	static LmdbNativeKernelIr.Operand rootWildcardPredicate(
			final List<LmdbNativeKernelIr.Node> pipeline, final int view) {
		final LmdbNativeKernelIr.Node root = partitionableRootProducer(pipeline);
		if (root instanceof LmdbNativeKernelIr.EnumerateAdjKeys enumerate
				&& enumerate.wildcard && enumerate.adjacency == view) {
			return enumerate.runtimePredicate;
		}
		return null;
	}

	/**
	 * A plan entry may be reused by a parallel worker only when another slot-only closure over the same base,
	 * source, and layout reconstructs the identical initial row.
	 */
	static boolean entryReseedable(final NativeLmdbQuerySource source, final NativeSlotLayout layout,
			final BindingSet base, final RowState row) {
		// A fresh row is built from the same source, layout and base, so the comparison below
		// tests whether seeding alone reproduces the given row.
		final RowState seeded = new RowState(source, layout, base);
		// When seeding fails, a worker cannot rebuild the entry, so it is reported as not
		// reseedable.
		if (!NativeRowSeeder.seed(seeded.slots, layout, base, source)) {
			return false;
		}
		// The bound mask is recomputed from the seeded slots before the comparison, because the
		// seeder writes into the slot array directly.
		seeded.recomputeBoundMask();
		// Both the mask and every slot value must match, so a row with any slot changed after
		// seeding fails the check.
		return seeded.boundMask() == row.boundMask() && Arrays.equals(seeded.slots, row.slots);
	}

	/** The scan must own the only read of its artifact. Scans of other sites do not block the eligible root. */
	static int partitionableRootScan(final List<LmdbNativeKernelIr.Node> pipeline) {
		int start = 0;
		while (start < pipeline.size()
				&& pipeline.get(start) instanceof LmdbNativeKernelIr.HashBuild) {
			start++;
		}
		// Only a ScanQuad directly after the HashBuild prefix is a candidate; a ScanQuad later in
		// the list does not qualify.
		if (start >= pipeline.size()
				|| !(pipeline.get(start) instanceof LmdbNativeKernelIr.ScanQuad)) {
			return -1;
		}
		final LmdbNativeKernelIr.ScanQuad root =
				(LmdbNativeKernelIr.ScanQuad) pipeline.get(start);
		// A root scan with any kind-2 operand is not partitioned.
		for (final LmdbNativeKernelIr.Operand term : root.terms) {
			if (term != null && term.kind == 2) {
				return -1;
			}
		}
		// Declines when another top-level node uses the same scan site or is a Union, Exists or
		// Intersect node; otherwise returns the root's scan site.
		return readsScanElsewhere(pipeline, start, root.scan) ? -1 : root.scan;
	}

	/** Materializes the root scan's (s,p,o,c) from this row; an absent term scans everything (-1). */
	static long[] rootScanQuad(final LmdbNativeKernelIr.ScanQuad root,
			final LmdbNativeKernelBindings bindings, final RowState row) {
		// Positions follow the root's four terms in the subject, predicate, object, context order
		// given above.
		final long[] quad = new long[4];
		for (int i = 0; i < 4; i++) {
			final LmdbNativeKernelIr.Operand term = root.terms[i];
			// A null term contributes -1 for its position.
			if (term == null) {
				quad[i] = -1;
			} else if (term.kind == 0) {
				quad[i] = bindings.constants[term.index];
			} else {
				quad[i] = row.slots[bindings.entrySlotIds[term.index]];
			}
		}
		return quad;
	}

	/** The pipeline's first ScanQuad. Admission proved there is one. */
	static LmdbNativeKernelIr.ScanQuad rootScanNode(final List<LmdbNativeKernelIr.Node> pipeline) {
		// Searches the whole list in order, HashBuild nodes included, and returns the earliest
		// ScanQuad.
		for (final LmdbNativeKernelIr.Node node : pipeline) {
			if (node instanceof LmdbNativeKernelIr.ScanQuad) {
				return (LmdbNativeKernelIr.ScanQuad) node;
			}
		}
		// Reached only when no node is a ScanQuad, which breaks the admission precondition.
		throw new IllegalStateException("pipeline admitted as scan-rooted has no ScanQuad");
	}

	/** True when any node other than the root may use the root's scan site. */
	private static boolean readsScanElsewhere(final List<LmdbNativeKernelIr.Node> pipeline,
			final int rootIndex, final int rootScan) {
		// Only the top-level list is inspected, and the root is skipped by position. A second list
		// entry holding a ScanQuad on the same site still declines.
		for (int i = 0; i < pipeline.size(); i++) {
			if (i == rootIndex) {
				continue;
			}
			if (scanSiteUsed(pipeline.get(i), rootScan)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A ScanQuad counts only when its scan index equals the root's. Other node types count only if
	 * they are Union, Exists or Intersect, whose bodies are not searched.
	 */
	private static boolean scanSiteUsed(final LmdbNativeKernelIr.Node node, final int rootScan) {
		if (node instanceof LmdbNativeKernelIr.ScanQuad) {
			return ((LmdbNativeKernelIr.ScanQuad) node).scan == rootScan;
		}
		// Union, Exists and Intersect bodies may hide further scan uses; conservatively decline
		return node instanceof LmdbNativeKernelIr.Union
				|| node instanceof LmdbNativeKernelIr.Exists
				|| node instanceof LmdbNativeKernelIr.Intersect;
	}

	/** True when every hook's filter can be forked for a parallel worker. */
	static boolean filterHooksForkable(final LmdbNativeKernelBindings.FilterHook[] hooks) {
		// An empty array is forkable. This answers without forking anything, whereas
		// forkFilterHooks throws when a fork is unavailable.
		for (final LmdbNativeKernelBindings.FilterHook hook : hooks) {
			if (!hook.source.filter.parallelWorkerForkable()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same test as filterHooksForkable, applied to residual filters held directly as MaskedFilter
	 * entries; an empty list is forkable.
	 */
	static boolean residualsForkable(final List<MaskedFilter> residuals) {
		for (final MaskedFilter residual : residuals) {
			if (!residual.filter.parallelWorkerForkable()) {
				return false;
			}
		}
		return true;
	}

	/** Forks each hook's filter for a parallel worker; declines if any filter cannot be forked. */
	static LmdbNativeKernelBindings.FilterHook[] forkFilterHooks(
			final LmdbNativeKernelBindings.FilterHook[] hooks) {
		final LmdbNativeKernelBindings.FilterHook[] forked =
				new LmdbNativeKernelBindings.FilterHook[hooks.length];
		// Each worker gets a new FilterHook wrapping a forked filter; the mask, adaptive flag,
		// planned depth and argument slots are carried over from the source hook.
		for (int i = 0; i < hooks.length; i++) {
			final MaskedFilter source = hooks[i].source;
			final NativeBooleanFilter fork = source.filter.forkForParallelWorker();
			// closeForkedHooks always throws here because its primary exception is non-null, so no
			// hook is ever built from a null fork. Hooks forked before index i are closed; later
			// entries are still null and are skipped.
			if (fork == null) {
				closeForkedHooks(forked,
						new ParallelKernelDecline("filter-fork-unavailable"));
			}
			forked[i] = new LmdbNativeKernelBindings.FilterHook(new MaskedFilter(fork, source.mask,
					source.adaptive, source.plannedDepth), hooks[i].argSlots);
		}
		return forked;
	}

	/**
	 * Worker-context variant: each hook binds itself to the context instead of only forking its
	 * filter. A null result closes the filters of the hooks bound so far and throws with reason
	 * filter-worker-bind-unavailable.
	 */
	static LmdbNativeKernelBindings.FilterHook[] forkFilterHooks(
			final LmdbNativeKernelBindings.FilterHook[] hooks,
			final NativeScalarPlan.WorkerContext context) {
		final LmdbNativeKernelBindings.FilterHook[] forked =
				new LmdbNativeKernelBindings.FilterHook[hooks.length];
		for (int i = 0; i < hooks.length; i++) {
			forked[i] = hooks[i].bindForWorker(context);
			if (forked[i] == null) {
				closeForkedHooks(forked,
						new ParallelKernelDecline("filter-worker-bind-unavailable"));
			}
		}
		return forked;
	}

	/**
	 * True for an empty array; otherwise every BIND hook must report workerBindable.
	 */
	static boolean bindHooksForkable(final LmdbNativeKernelBindings.BindHook[] hooks) {
		for (final LmdbNativeKernelBindings.BindHook hook : hooks) {
			if (!hook.workerBindable()) {
				return false;
			}
		}
		return true;
	}

	/** Binds each BIND hook for a worker; declines if any hook cannot be bound. */
	static LmdbNativeKernelBindings.BindHook[] forkBindHooks(
			final LmdbNativeKernelBindings.BindHook[] hooks,
			final NativeScalarPlan.WorkerContext context) {
		final LmdbNativeKernelBindings.BindHook[] forked =
				new LmdbNativeKernelBindings.BindHook[hooks.length];
		for (int i = 0; i < hooks.length; i++) {
			// The first hook whose bindForWorker returns null ends the loop with a
			// ParallelKernelDecline carrying reason bind-worker-unavailable.
			forked[i] = hooks[i].bindForWorker(context);
			if (forked[i] == null) {
				throw new ParallelKernelDecline("bind-worker-unavailable");
			}
		}
		return forked;
	}

	/**
	 * The returned array matches the residual list by index and holds only the forked filters,
	 * without their masks.
	 */
	static NativeBooleanFilter[] forkResidualFilters(final List<MaskedFilter> residuals) {
		final NativeBooleanFilter[] forked = new NativeBooleanFilter[residuals.size()];
		for (int i = 0; i < forked.length; i++) {
			final NativeBooleanFilter fork = residuals.get(i).filter.forkForParallelWorker();
			// On a null fork, filters already forked into earlier slots are closed and the decline
			// is thrown; closeForked skips the null slot and the later slots.
			if (fork == null) {
				closeForked(forked,
						new ParallelKernelDecline("filter-fork-unavailable"));
			}
			forked[i] = fork;
		}
		return forked;
	}

	static NativeBooleanFilter[] forkResidualFilters(final List<MaskedFilter> residuals,
			final NativeScalarPlan.WorkerContext context) {
		final NativeBooleanFilter[] forked = new NativeBooleanFilter[residuals.size()];
		for (int i = 0; i < forked.length; i++) {
			// Uses the context-taking fork overload; the reason filter-worker-bind-unavailable
			// tells this failure apart from the plain fork path.
			final NativeBooleanFilter fork = residuals.get(i).filter.forkForParallelWorker(context);
			if (fork == null) {
				closeForked(forked,
						new ParallelKernelDecline("filter-worker-bind-unavailable"));
			}
			forked[i] = fork;
		}
		return forked;
	}

	/**
	 * Closes the filter of every non-null hook, continuing after a failed close, then throws the
	 * primary exception with the close failures attached as suppressed. With a null primary it
	 * returns normally unless a close fails; the first close failure is then thrown, carrying the
	 * later ones.
	 */
	static void closeForkedHooks(final LmdbNativeKernelBindings.FilterHook[] hooks,
			final RuntimeException primary) {
		RuntimeException failure = primary;
		for (final LmdbNativeKernelBindings.FilterHook hook : hooks) {
			if (hook == null) {
				continue;
			}
			try {
				hook.source.filter.close();
			} catch (final RuntimeException problem) {
				failure = suppress(failure, problem);
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Same closing and exception-merging rule as closeForkedHooks, applied to bare filters.
	 */
	static void closeForked(final NativeBooleanFilter[] filters, final RuntimeException primary) {
		RuntimeException failure = primary;
		for (final NativeBooleanFilter filter : filters) {
			if (filter == null) {
				continue;
			}
			try {
				filter.close();
			} catch (final RuntimeException problem) {
				failure = suppress(failure, problem);
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Merges a later failure into the first one. The identity check is needed because
	 * Throwable.addSuppressed throws IllegalArgumentException when an exception is added to
	 * itself.
	 */
	private static RuntimeException suppress(final RuntimeException primary, final RuntimeException later) {
		if (primary == null) {
			return later;
		}
		if (primary != later) {
			primary.addSuppressed(later);
		}
		return primary;
	}

	/**
	 * Unit of a plane: ROOT_ORDINAL counts root keys by ordinal, and PAGE counts pages of the
	 * view's page cursor.
	 */
	enum UnitKind { ROOT_ORDINAL, PAGE }

	/**
	 * A plane's units occupy the flat interval [firstUnit, firstUnit + unitCount).
	 * predicateOrdinal -1 marks a predicate view's single plane, and zero units are allowed.
	 */
	record PlanePlan(int viewIndex, int predicateOrdinal, UnitKind kind, long firstUnit, long unitCount) {
		PlanePlan {
			Objects.requireNonNull(kind, "kind");
			// Rejects a negative view index, a predicate ordinal below -1, or a negative first
			// unit or count.
			if (viewIndex < 0 || predicateOrdinal < -1 || firstUnit < 0L || unitCount < 0L) {
				throw new IllegalArgumentException("invalid plane partition: view=" + viewIndex
						+ ", predicate=" + predicateOrdinal + ", first=" + firstUnit + ", count="
						+ unitCount);
			}
		}

		/**
		 * Math.addExact throws ArithmeticException instead of wrapping when the end passes
		 * Long.MAX_VALUE.
		 */
		long endUnit() {
			return Math.addExact(firstUnit, unitCount);
		}
	}

	/** One worker-local contiguous segment of one prefix plane. */
	record PartitionSegment(int viewIndex, int predicateOrdinal, UnitKind kind, long from, long to) {
		PartitionSegment {
			Objects.requireNonNull(kind, "kind");
			// from and to are local to the plane, not flat positions; an empty segment with from
			// equal to to passes this check.
			if (viewIndex < 0 || predicateOrdinal < -1 || from < 0L || to < from) {
				throw new IllegalArgumentException("invalid partition segment");
			}
		}
	}

	/**
	 * Callback form of PartitionSegment, so forEachSegment can report segments without allocating
	 * records.
	 */
	@FunctionalInterface
	interface SegmentConsumer {
		void accept(int viewIndex, int predicateOrdinal, UnitKind kind, long from, long to);
	}

	/**
	 * Deterministic plan flattened over canonical predicate prefix planes. A predicate view has one plane whose
	 * predicate ordinal is -1; a wildcard view has one plane per canonical predicate.
	 */
	static final class PartitionPlan {
		/**
		 * Planes in flat order. The constructor clones the caller's array, so later changes to
		 * that array do not affect the plan.
		 */
		private final PlanePlan[] planes;
		/**
		 * Sum of all plane unit counts, which is the flat length that workers divide.
		 */
		private final long unitCount;
		/**
		 * True when any plane counts pages rather than root ordinals.
		 */
		private final boolean usesPages;

		private PartitionPlan(final PlanePlan[] planes) {
			this.planes = planes.clone();
			long expectedFirst = 0L;
			boolean pages = false;
			// Each plane must start where the previous one ended, and the first must start at 0.
			// Example: counts 3, 0 and 4 need first units 0, 3 and 3, giving unitCount 7. An empty
			// array yields unitCount 0 and no pages.
			for (final PlanePlan plane : this.planes) {
				if (plane.firstUnit() != expectedFirst) {
					throw new IllegalArgumentException("plane prefixes must be contiguous");
				}
				expectedFirst = plane.endUnit();
				pages |= plane.kind() == UnitKind.PAGE;
			}
			this.unitCount = expectedFirst;
			this.usesPages = pages;
		}

		/**
		 * Builds a single plane with predicate ordinal -1. Pages are chosen only for a page
		 * producer whose view has at least two pages and a page cursor that opens, with context
		 * access when requested; otherwise root ordinals are used.
		 */
		static PartitionPlan planAdjacency(final int viewIndex,
				final NativeLmdbQuerySource.NativeAdjacency view, final boolean pageProducer,
				final boolean contextAccessNeeded, final long minimumUnits) {
			Objects.requireNonNull(view, "adjacency");
			if (viewIndex < 0) {
				throw new IllegalArgumentException("view index must be non-negative");
			}
			if (pageProducer) {
				final long pageCount = view.pageCount();
				if (pageCount >= 2L && pageCapability(view, contextAccessNeeded)) {
					// Pages are dropped when there are fewer pages than minimumUnits but at least
					// that many keys. Example: minimumUnits 8, 4 pages and 100 keys give a
					// 100-unit ROOT_ORDINAL plane; with minimumUnits 0 the page plan is always
					// kept.
					final boolean rootsSuffice = pageCount < minimumUnits
							&& view.keyCount() >= minimumUnits;
					if (!rootsSuffice) {
						return new PartitionPlan(new PlanePlan[] {
								new PlanePlan(viewIndex, -1, UnitKind.PAGE, 0L, pageCount) });
					}
				}
			}
			// Reached for non-page producers, for views with fewer than two pages or no usable
			// page cursor, and when root keys suffice.
			final long keyCount = view.keyCount();
			if (keyCount < 0L) {
				// A negative key count means the source cannot enumerate root ordinals.
				return null;
			}
			return new PartitionPlan(new PlanePlan[] {
					new PlanePlan(viewIndex, -1, UnitKind.ROOT_ORDINAL, 0L, keyCount) });
		}

		/**
		 * Builds one plane per canonical predicate by binding the view to each ordinal in turn and
		 * choosing its units; the running prefix keeps the planes contiguous.
		 */
		static PartitionPlan planWildcard(final int viewIndex,
				final NativeLmdbQuerySource.WildcardAdjacency view, final boolean pageProducer,
				final boolean contextAccessNeeded) {
			Objects.requireNonNull(view, "wildcard");
			if (viewIndex < 0) {
				throw new IllegalArgumentException("view index must be non-negative");
			}
			final int predicateCount = view.predicateCount();
			if (predicateCount < 0) {
				throw new IllegalStateException("wildcard predicate count is negative");
			}
			final PlanePlan[] planes = new PlanePlan[predicateCount];
			// The producer's current binding is saved so that the finally block can restore it
			// after the loop rebinds the shared view.
			final int previous = view.boundPredicateOrdinal();
			long prefix = 0L;
			try {
				for (int predicate = 0; predicate < predicateCount; predicate++) {
					view.bind(predicate);
					final UnitChoice choice =
							chooseWildcardUnits(view, pageProducer, contextAccessNeeded);
					// If any predicate cannot enumerate keys, the whole plan is abandoned with
					// null; the finally block still restores the binding.
					if (choice == null) {
						return null;
					}
					planes[predicate] = new PlanePlan(viewIndex, predicate, choice.kind(), prefix,
							choice.count());
					// addExact guards the running prefix against overflow. Each predicate plane
					// chooses pages or root ordinals on its own.
					prefix = Math.addExact(prefix, choice.count());
				}
				return new PartitionPlan(planes);
			} finally {
				// A saved ordinal outside [0, predicateCount) is not restored, so a view that was
				// unbound stays bound to the predicate visited last.
				if (previous >= 0 && previous < predicateCount) {
					view.bind(previous);
				}
			}
		}

		/** Plans one statically resolved wildcard object access without changing the producer's bound plane. */
		static PartitionPlan planWildcardPredicate(final int viewIndex,
				final NativeLmdbQuerySource.WildcardAdjacency view, final long predicate,
				final boolean pageProducer, final boolean contextAccessNeeded) {
			Objects.requireNonNull(view, "wildcard");
			if (viewIndex < 0) {
				throw new IllegalArgumentException("view index must be non-negative");
			}
			// The predicate value is mapped to its canonical ordinal. A negative ordinal gives an
			// empty plan with unitCount 0 rather than null.
			final int predicateOrdinal = view.predicateOrdinal(predicate);
			if (predicateOrdinal < 0) {
				return new PartitionPlan(new PlanePlan[0]);
			}
			final int previous = view.boundPredicateOrdinal();
			try {
				view.bind(predicateOrdinal);
				final UnitChoice choice = chooseWildcardUnits(view, pageProducer, contextAccessNeeded);
				if (choice == null) {
					return null;
				}
				return new PartitionPlan(new PlanePlan[] {
						new PlanePlan(viewIndex, predicateOrdinal, choice.kind(), 0L, choice.count()) });
			} finally {
				// Restores the saved binding, checked against the view's current predicate count.
				if (previous >= 0 && previous < view.predicateCount()) {
					view.bind(previous);
				}
			}
		}

		/**
		 * A page producer gets pages when the bound plane has at least two pages and a usable page
		 * cursor; otherwise root ordinals are used. Unlike planAdjacency, no minimum unit count is
		 * considered, and null means the key count is negative.
		 */
		private static UnitChoice chooseWildcardUnits(final NativeLmdbQuerySource.WildcardAdjacency view,
				final boolean pageProducer, final boolean contextAccessNeeded) {
			if (pageProducer) {
				final long pages = view.pageCount();
				if (pages >= 2L && wildcardPageCapability(view, contextAccessNeeded)) {
					return new UnitChoice(UnitKind.PAGE, pages);
				}
			}
			final long keyCount = view.keyCount();
			return keyCount < 0L ? null : new UnitChoice(UnitKind.ROOT_ORDINAL, keyCount);
		}

		/** Probes whether the bound plane opens page cursors, with context access when required. */
		private static boolean wildcardPageCapability(
				final NativeLmdbQuerySource.WildcardAdjacency view, final boolean contextAccessNeeded) {
			// The probe opens a one-page cursor over [0, 1); a null cursor means the plane cannot
			// be read by pages.
			final var cursor = view.openPageCursor(0L, 1L);
			if (cursor == null) {
				return false;
			}
			try {
				// Without a context requirement, any opened cursor suffices. The cursor is closed
				// in finally, so the probe leaves nothing open.
				return !contextAccessNeeded || cursor.supportsContextAccess();
			} finally {
				cursor.close();
			}
		}

		/**
		 * Same probe as wildcardPageCapability, for a predicate adjacency view.
		 */
		private static boolean pageCapability(final NativeLmdbQuerySource.NativeAdjacency view,
				final boolean contextAccessNeeded) {
			final var cursor = view.openPageCursor(0L, 1L);
			if (cursor == null) {
				return false;
			}
			try {
				return !contextAccessNeeded || cursor.supportsContextAccess();
			} finally {
				cursor.close();
			}
		}

		private record UnitChoice(UnitKind kind, long count) {
		}

		long unitCount() {
			return unitCount;
		}

		int planeCount() {
			return planes.length;
		}

		PlanePlan plane(final int index) {
			return planes[index];
		}

		boolean usesPages() {
			return usesPages;
		}

		/**
		 * Visits the contiguous intersection of every canonical plane with one flattened worker interval. Plane
		 * boundaries are therefore segment boundaries and can never be dropped by a balancing division.
		 */
		void forEachSegment(final long flatFrom, final long flatTo, final SegmentConsumer consumer) {
			Objects.requireNonNull(consumer, "consumer");
			// The flat interval must lie inside [0, unitCount]. An empty interval is allowed and
			// visits nothing.
			if (flatFrom < 0L || flatTo < flatFrom || flatTo > unitCount) {
				throw new IllegalArgumentException("invalid flattened partition range: ["
						+ flatFrom + ", " + flatTo + ") of " + unitCount);
			}
			for (final PlanePlan plane : planes) {
				final long planeFrom = plane.firstUnit();
				final long planeTo = plane.endUnit();
				// Planes ending at or before the interval start are skipped. Because planes
				// ascend, the first plane starting at or after the interval end stops the walk.
				if (planeTo <= flatFrom) {
					continue;
				}
				if (planeFrom >= flatTo) {
					break;
				}
				// The overlap is clipped to both bounds and shifted to plane-local units. Example:
				// planes [0, 5) and [5, 12) with flat interval [3, 8) yield local (3, 5) on the
				// first plane and (0, 3) on the second.
				final long from = Math.max(flatFrom, planeFrom) - planeFrom;
				final long to = Math.min(flatTo, planeTo) - planeFrom;
				// Zero-unit planes inside the interval produce no callback.
				if (from < to) {
					consumer.accept(plane.viewIndex(), plane.predicateOrdinal(), plane.kind(), from, to);
				}
			}
		}

		/**
		 * Collects the same segments as forEachSegment into a list, in plane order.
		 */
		List<PartitionSegment> segments(final long flatFrom, final long flatTo) {
			final List<PartitionSegment> result = new ArrayList<>();
			forEachSegment(flatFrom, flatTo, (view, predicate, kind, from, to) ->
					result.add(new PartitionSegment(view, predicate, kind, from, to)));
			return result;
		}
	}

	/**
	 * Splits the root into disjoint, order-contiguous ranges of roughly equal size. Empty input has no splits.
	 */
	static ConcurrentLinkedQueue<long[]> ranges(final long total, final int threads,
			final int rangesPerWorker) {
		final ConcurrentLinkedQueue<long[]> ranges = new ConcurrentLinkedQueue<>();
		// Arguments are validated before the empty case, so a negative total or a non-positive
		// thread count throws even when there is no work.
		if (total < 0L) {
			throw new IllegalArgumentException("range total must be non-negative");
		}
		if (threads <= 0 || rangesPerWorker <= 0) {
			throw new IllegalArgumentException("range workers and ranges-per-worker must be positive");
		}
		if (total == 0L) {
			return ranges;
		}
		// At most threads × rangesPerWorker chunks, and never more chunks than units, so no chunk
		// is empty. The product is computed in long to avoid int overflow.
		final long chunks = Math.min(total, (long) threads * rangesPerWorker);
		final long base = total / chunks;
		final long remainder = total % chunks;
		long at = 0L;
		for (long chunk = 0; chunk < chunks; chunk++) {
			// The first remainder chunks take one extra unit. Example: total 10 with 2 threads × 2
			// ranges gives 4 chunks with base 2 and remainder 2: [0,3), [3,6), [6,8), [8,10).
			final long length = base + (chunk < remainder ? 1L : 0L);
			ranges.add(new long[] { at, at + length });
			at += length;
		}
		return ranges;
	}

	/** Plans an adjacency view without a minimum unit count. */
	static PartitionPlan planAdjacency(final int viewIndex,
			final NativeLmdbQuerySource.NativeAdjacency view, final boolean pageProducer,
			final boolean contextAccessNeeded) {
		return PartitionPlan.planAdjacency(viewIndex, view, pageProducer, contextAccessNeeded, 0L);
	}

	/**
	 * Delegates to PartitionPlan.planAdjacency, where minimumUnits decides between pages and root
	 * ordinals.
	 */
	static PartitionPlan planAdjacency(final int viewIndex,
			final NativeLmdbQuerySource.NativeAdjacency view, final boolean pageProducer,
			final boolean contextAccessNeeded, final long minimumUnits) {
		return PartitionPlan.planAdjacency(viewIndex, view, pageProducer, contextAccessNeeded, minimumUnits);
	}

	/** Plans a wildcard view using its source-owned cursor; the producer's bound predicate is restored. */
	static PartitionPlan planWildcard(final int viewIndex,
			final NativeLmdbQuerySource.WildcardAdjacency view, final boolean pageProducer,
			final boolean contextAccessNeeded) {
		return PartitionPlan.planWildcard(viewIndex, view, pageProducer, contextAccessNeeded);
	}

	/**
	 * Delegates to PartitionPlan.planWildcardPredicate; an unknown predicate yields an empty plan
	 * rather than null.
	 */
	static PartitionPlan planWildcardPredicate(final int viewIndex,
			final NativeLmdbQuerySource.WildcardAdjacency view, final long predicate,
			final boolean pageProducer, final boolean contextAccessNeeded) {
		return PartitionPlan.planWildcardPredicate(viewIndex, view, predicate, pageProducer,
				contextAccessNeeded);
	}

	/** O(1) root-key slice for a worker assigned to one exclusive adjacency root. */
	static final class KeyWindowView implements NativeLmdbQuerySource.NativeAdjacency {
		/**
		 * The shared adjacency. from and to are absolute root ordinals with to exclusive, and they
		 * are not validated here.
		 */
		private final NativeLmdbQuerySource.NativeAdjacency delegate;
		private final long from;
		private final long to;

		KeyWindowView(final NativeLmdbQuerySource.NativeAdjacency delegate, final long from,
				final long to) {
			this.delegate = delegate;
			this.from = from;
			this.to = to;
		}

		/**
		 * Lookups and run access by handle pass straight through, so a worker can still find keys
		 * outside its window; only key enumeration is windowed.
		 */
		@Override
		public long find(final long s) {
			return delegate.find(s);
		}

		@Override
		public int findBatch(final long[] keys, final int keyOffset, final int count,
				final long[] out, final int outOffset) {
			return delegate.findBatch(keys, keyOffset, count, out, outOffset);
		}

		@Override
		public void contextSpan(final long handle, final long from,
				final NativeLmdbQuerySource.RunView.ContextSpan out) {
			delegate.contextSpan(handle, from, out);
		}

		@Override
		public long neighborInContextSpan(final long handle, final long offset) {
			return delegate.neighborInContextSpan(handle, offset);
		}

		@Override
		public long contextInContextSpan(final long handle, final long offset) {
			return delegate.contextInContextSpan(handle, offset);
		}

		@Override
		public int copyContextSpan(final long handle, final long fromOffset, final int requested,
				final long[] neighbors, final int neighborOffset, final long[] contexts, final int contextOffset) {
			return delegate.copyContextSpan(handle, fromOffset, requested, neighbors, neighborOffset,
					contexts, contextOffset);
		}

		@Override
		public long size(final long handle) {
			return delegate.size(handle);
		}

		@Override
		public long neighborAt(final long handle, final long index) {
			return delegate.neighborAt(handle, index);
		}

		@Override
		public long contextAt(final long handle, final long index) {
			return delegate.contextAt(handle, index);
		}

		@Override
		public int copyNeighbors(final long handle, final long from, final int requested,
				final long[] out, final int outOffset) {
			return delegate.copyNeighbors(handle, from, requested, out, outOffset);
		}

		@Override
		public int copyContexts(final long handle, final long from, final int requested,
				final long[] out, final int outOffset) {
			return delegate.copyContexts(handle, from, requested, out, outOffset);
		}

		@Override
		public long lowerBound(final long handle, final long fromIndex, final long neighbor,
				final long context) {
			return delegate.lowerBound(handle, fromIndex, neighbor, context);
		}

		@Override
		public boolean supportsKeyEnumeration() {
			return delegate.supportsKeyEnumeration();
		}

		@Override
		public boolean keysImplyNonEmptyRuns() {
			return delegate.keysImplyNonEmptyRuns();
		}

		@Override
		public long keyCount() {
			// Example: a window [10, 20) reports 10 keys.
			return to - from;
		}

		@Override
		public long keyAt(final long ordinal) {
			// Local ordinal k reads delegate ordinal from + k, with no range check.
			return delegate.keyAt(from + ordinal);
		}

		@Override
		public long lowerBoundKeyOrdinal(final long key) {
			final long ordinal = delegate.lowerBoundKeyOrdinal(key);
			// The delegate's lower-bound ordinal is clamped into the window and made local.
			// Example with window [10, 20): ordinal 5 gives 0, 15 gives 5, and 25 gives 10, the
			// window's key count.
			if (ordinal <= from) {
				return 0L;
			}
			return Math.min(to, ordinal) - from;
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor() {
			// The no-argument cursor covers exactly the window.
			return delegate.openKeyRunCursor(from, to);
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor(final long fromOrdinal,
				final long toOrdinal) {
			final long available = keyCount();
			// Local bounds are checked against the window size and then shifted by from.
			if (fromOrdinal < 0L || toOrdinal < fromOrdinal || toOrdinal > available) {
				throw new IllegalArgumentException("invalid key window: [" + fromOrdinal + ", "
						+ toOrdinal + ") of " + available);
			}
			return delegate.openKeyRunCursor(from + fromOrdinal, from + toOrdinal);
		}

		@Override
		public boolean runsNeighborOrdered() {
			return delegate.runsNeighborOrdered();
		}
	}

	/**
	 * A bounded page range of an interior-adjacency plane. It deliberately exposes no virtual key enumeration:
	 * slicing the adjacent globally sorted root is meaningful only for the whole nominal root.
	 */
	static final class PageWindowView implements NativeLmdbQuerySource.NativeAdjacency {
		private final NativeLmdbQuerySource.NativeAdjacency delegate;
		private final long fromPage;
		private final long toPage;

		PageWindowView(final NativeLmdbQuerySource.NativeAdjacency delegate, final long fromPage,
				final long toPage) {
			// The page range is validated against the delegate's page count at construction, and a
			// negative delegate page count is rejected as well.
			this.delegate = Objects.requireNonNull(delegate, "delegate");
			final long pages = delegate.pageCount();
			if (fromPage < 0L || toPage < fromPage || pages < 0L || toPage > pages) {
				throw new IllegalArgumentException("invalid page window: [" + fromPage + ", "
						+ toPage + ") of " + pages);
			}
			this.fromPage = fromPage;
			this.toPage = toPage;
		}

		@Override
		public long find(final long s) {
			return delegate.find(s);
		}

		@Override
		public int findBatch(final long[] keys, final int keyOffset, final int count,
				final long[] out, final int outOffset) {
			return delegate.findBatch(keys, keyOffset, count, out, outOffset);
		}

		@Override
		public void contextSpan(final long handle, final long from,
				final NativeLmdbQuerySource.RunView.ContextSpan out) {
			delegate.contextSpan(handle, from, out);
		}

		@Override
		public long neighborInContextSpan(final long handle, final long offset) {
			return delegate.neighborInContextSpan(handle, offset);
		}

		@Override
		public long contextInContextSpan(final long handle, final long offset) {
			return delegate.contextInContextSpan(handle, offset);
		}

		@Override
		public int copyContextSpan(final long handle, final long fromOffset, final int requested,
				final long[] neighbors, final int neighborOffset, final long[] contexts, final int contextOffset) {
			return delegate.copyContextSpan(handle, fromOffset, requested, neighbors, neighborOffset,
					contexts, contextOffset);
		}

		@Override
		public long size(final long handle) {
			return delegate.size(handle);
		}

		@Override
		public long neighborAt(final long handle, final long index) {
			return delegate.neighborAt(handle, index);
		}

		@Override
		public long contextAt(final long handle, final long index) {
			return delegate.contextAt(handle, index);
		}

		@Override
		public int copyNeighbors(final long handle, final long from, final int requested,
				final long[] out, final int outOffset) {
			return delegate.copyNeighbors(handle, from, requested, out, outOffset);
		}

		@Override
		public int copyContexts(final long handle, final long from, final int requested,
				final long[] out, final int outOffset) {
			return delegate.copyContexts(handle, from, requested, out, outOffset);
		}

		@Override
		public long lowerBound(final long handle, final long fromIndex, final long neighbor,
				final long context) {
			return delegate.lowerBound(handle, fromIndex, neighbor, context);
		}

		/**
		 * Root-key methods refuse: keyCount and the key-run cursors throw ParallelKernelDecline,
		 * while keyAt and lowerBoundKeyOrdinal throw UnsupportedOperationException.
		 */
		@Override
		public boolean supportsKeyEnumeration() {
			return false;
		}

		@Override
		public long keyCount() {
			throw new ParallelKernelDecline("page-window-does-not-support-root-enumeration");
		}

		@Override
		public long keyAt(final long ordinal) {
			throw new UnsupportedOperationException("page window has no root ordinal enumeration");
		}

		@Override
		public long lowerBoundKeyOrdinal(final long key) {
			throw new UnsupportedOperationException("page window has no root ordinal enumeration");
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor() {
			throw new ParallelKernelDecline("page-window-does-not-support-root-enumeration");
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor(final long fromOrdinal,
				final long toOrdinal) {
			throw new ParallelKernelDecline("page-window-does-not-support-root-enumeration");
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor openPageCursor() {
			// The no-argument page cursor covers the whole window; a null cursor from the delegate
			// becomes a decline.
			final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor cursor =
					delegate.openPageCursor(fromPage, toPage);
			if (cursor == null) {
				throw new ParallelKernelDecline("page-window-source-unavailable");
			}
			return cursor;
		}

		@Override
		public long pageCount() {
			return toPage - fromPage;
		}

		/**
		 * Reports -1 instead of forwarding the delegate's quad count.
		 */
		@Override
		public long quadCount() {
			return -1L;
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor openPageCursor(final long fromChunk,
				final long toChunk) {
			// Local chunk bounds are checked against the window size and then shifted by fromPage.
			// Example: window [8, 12) with local [1, 3) opens delegate pages [9, 11).
			final long available = pageCount();
			if (fromChunk < 0L || toChunk < fromChunk || toChunk > available) {
				throw new IllegalArgumentException("invalid local page window: [" + fromChunk + ", "
						+ toChunk + ") of " + available);
			}
			final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor cursor =
					delegate.openPageCursor(fromPage + fromChunk, fromPage + toChunk);
			if (cursor == null) {
				throw new ParallelKernelDecline("page-window-source-unavailable");
			}
			return cursor;
		}
	}

	/** One canonical predicate's page range behind the generic wildcard-consumer fact. */
	static final class WildcardPageWindow implements NativeLmdbQuerySource.WildcardAdjacency {
		private final NativeLmdbQuerySource.WildcardAdjacency delegate;
		private final int predicateOrdinal;
		private final long fromPage;
		private final long toPage;
		/**
		 * Whether this window expects the delegate to be bound to its predicate. It is rechecked
		 * against the delegate before each page cursor opens, because other users of the shared
		 * delegate may rebind it.
		 */
		private boolean bound;

		/**
		 * Exposes a single local predicate 0, backed by the delegate's predicateOrdinal, over
		 * pages [fromPage, toPage) of that plane.
		 */
		WildcardPageWindow(final NativeLmdbQuerySource.WildcardAdjacency delegate,
				final int predicateOrdinal, final long fromPage, final long toPage) {
			this.delegate = Objects.requireNonNull(delegate, "delegate");
			final int predicateCount = delegate.predicateCount();
			if (predicateOrdinal < 0 || predicateOrdinal >= predicateCount) {
				throw new IllegalArgumentException("invalid wildcard predicate ordinal: "
						+ predicateOrdinal);
			}
			// The delegate is bound temporarily so that its page count for this predicate can
			// validate the window.
			final int previous = delegate.boundPredicateOrdinal();
			try {
				delegate.bind(predicateOrdinal);
				final long pages = delegate.pageCount();
				if (fromPage < 0L || toPage < fromPage || pages < 0L || toPage > pages) {
					throw new IllegalArgumentException("invalid wildcard page window: ["
							+ fromPage + ", " + toPage + ") of " + pages);
				}
			} finally {
				// Restore the delegate's previous binding.
				if (previous >= 0 && previous < predicateCount && previous != predicateOrdinal) {
					delegate.bind(previous);
				}
			}
			this.predicateOrdinal = predicateOrdinal;
			this.fromPage = fromPage;
			this.toPage = toPage;
			// If the delegate was unbound it stays bound to this predicate, and if it was already
			// on this predicate nothing changed; only in these cases does the window start out
			// bound.
			this.bound = previous < 0 || previous == predicateOrdinal;
		}

		@Override
		public int predicateCount() {
			// The window always presents exactly one predicate, at local ordinal 0.
			return 1;
		}

		@Override
		public long predicateAt(final int ordinal) {
			if (ordinal != 0) {
				throw new IndexOutOfBoundsException("wildcard page window predicate ordinal " + ordinal);
			}
			return delegate.predicateAt(predicateOrdinal);
		}

		@Override
		public void bind(final int ordinal) {
			// Only local ordinal 0 is accepted, and it rebinds the delegate to the window's
			// predicate.
			if (ordinal != 0) {
				throw new IndexOutOfBoundsException("wildcard page window predicate ordinal " + ordinal);
			}
			delegate.bind(predicateOrdinal);
			bound = true;
		}

		@Override
		public int boundPredicateOrdinal() {
			// Reports 0 only while the window has bound the delegate and the delegate is still on
			// this predicate; otherwise -1.
			return bound && delegate.boundPredicateOrdinal() == predicateOrdinal ? 0 : -1;
		}

		@Override
		public long keyCount() {
			// Root enumeration is refused with ParallelKernelDecline, so this window can be read
			// only through page cursors.
			throw new ParallelKernelDecline("wildcard-page-window-does-not-support-root-enumeration");
		}

		@Override
		public long maximumKey() {
			throw new ParallelKernelDecline("wildcard-page-window-does-not-support-root-enumeration");
		}

		@Override
		public long keyAt(final long ordinal) {
			throw new ParallelKernelDecline("wildcard-page-window-does-not-support-root-enumeration");
		}

		@Override
		public int findBatch(final long[] keys, final int keyOffset, final int count,
				final long[] out, final int outOffset) {
			// Batch lookups pass through without rebinding the delegate.
			return delegate.findBatch(keys, keyOffset, count, out, outOffset);
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor() {
			throw new ParallelKernelDecline("wildcard-page-window-does-not-support-root-enumeration");
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor(
				final long fromOrdinal, final long toOrdinal) {
			throw new ParallelKernelDecline("wildcard-page-window-does-not-support-root-enumeration");
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor openPageCursor() {
			// Rebinds through bind(0) when the delegate may have moved, so that the cursor reads
			// this window's predicate plane.
			if (!bound || delegate.boundPredicateOrdinal() != predicateOrdinal) {
				bind(0);
			}
			final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor cursor =
					delegate.openPageCursor(fromPage, toPage);
			if (cursor == null) {
				throw new ParallelKernelDecline("wildcard-page-window-source-unavailable");
			}
			return cursor;
		}

		@Override
		public long pageCount() {
			return toPage - fromPage;
		}

		@Override
		public long quadCount() {
			return -1L;
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor openPageCursor(
				final long fromChunk, final long toChunk) {
			final long available = pageCount();
			if (fromChunk < 0L || toChunk < fromChunk || toChunk > available) {
				throw new IllegalArgumentException("invalid local wildcard page window: ["
						+ fromChunk + ", " + toChunk + ") of " + available);
			}
			// Local bounds are validated before rebinding and then shifted by fromPage.
			if (!bound || delegate.boundPredicateOrdinal() != predicateOrdinal) {
				bind(0);
			}
			final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor cursor =
					delegate.openPageCursor(fromPage + fromChunk, fromPage + toChunk);
			if (cursor == null) {
				throw new ParallelKernelDecline("wildcard-page-window-source-unavailable");
			}
			return cursor;
		}

		@Override
		public void contextSpan(final long handle, final long from,
				final NativeLmdbQuerySource.RunView.ContextSpan out) {
			// Run and span access by handle pass straight through without rebinding.
			delegate.contextSpan(handle, from, out);
		}

		@Override
		public long neighborInContextSpan(final long handle, final long offset) {
			return delegate.neighborInContextSpan(handle, offset);
		}

		@Override
		public long contextInContextSpan(final long handle, final long offset) {
			return delegate.contextInContextSpan(handle, offset);
		}

		@Override
		public int copyContextSpan(final long handle, final long fromOffset, final int requested,
				final long[] neighbors, final int neighborOffset, final long[] contexts, final int contextOffset) {
			return delegate.copyContextSpan(handle, fromOffset, requested, neighbors, neighborOffset,
					contexts, contextOffset);
		}

		@Override
		public long size(final long handle) {
			return delegate.size(handle);
		}

		@Override
		public long neighborAt(final long handle, final long index) {
			return delegate.neighborAt(handle, index);
		}

		@Override
		public long contextAt(final long handle, final long index) {
			return delegate.contextAt(handle, index);
		}

		@Override
		public int copyNeighbors(final long handle, final long from, final int requested,
				final long[] out, final int outOffset) {
			return delegate.copyNeighbors(handle, from, requested, out, outOffset);
		}

		@Override
		public int copyContexts(final long handle, final long from, final int requested,
				final long[] out, final int outOffset) {
			return delegate.copyContexts(handle, from, requested, out, outOffset);
		}

		@Override
		public long lowerBound(final long handle, final long fromIndex, final long neighbor,
				final long context) {
			return delegate.lowerBound(handle, fromIndex, neighbor, context);
		}

		@Override
		public boolean runsNeighborOrdered() {
			return delegate.runsNeighborOrdered();
		}

		@Override
		public void close() {
			// The delegate is not owned by this window.
		}
	}

	/** Exposes canonical wildcard predicate planes [from, to), optionally limited to one root window. */
	static final class WildcardPredicateWindow implements NativeLmdbQuerySource.WildcardAdjacency {
		private final NativeLmdbQuerySource.WildcardAdjacency delegate;
		/**
		 * from and to are delegate predicate ordinals, with to exclusive.
		 */
		private final int from;
		private final int to;
		/**
		 * When set, the window covers one predicate and only root ordinals [rootFrom, rootTo) of
		 * it; otherwise it covers all roots of each predicate.
		 */
		private final boolean rootBounded;
		private final long rootFrom;
		private final long rootTo;

		WildcardPredicateWindow(final NativeLmdbQuerySource.WildcardAdjacency delegate, final long from,
				final long to) {
			// -1 for both root bounds means no root window.
			this(delegate, from, to, -1L, -1L);
		}

		WildcardPredicateWindow(final NativeLmdbQuerySource.WildcardAdjacency delegate, final long from,
				final long to, final long rootFrom, final long rootTo) {
			this.delegate = Objects.requireNonNull(delegate, "delegate");
			// The upper bound is checked against Integer.MAX_VALUE before the int casts below.
			if (from < 0L || to < from || to > delegate.predicateCount() || to > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("invalid wildcard predicate window: ["
						+ from + ", " + to + ") of " + delegate.predicateCount());
			}
			// A root window is requested when either root bound is non-negative. It then needs
			// exactly one predicate and non-negative, ordered bounds, so (-1, 5) is rejected.
			final boolean bounded = rootFrom >= 0L || rootTo >= 0L;
			if (bounded && (to - from != 1L || rootFrom < 0L || rootTo < rootFrom)) {
				throw new IllegalArgumentException("root windows must select one predicate and be non-negative");
			}
			this.from = (int) from;
			this.to = (int) to;
			this.rootBounded = bounded;
			// Unbounded windows store zero root bounds, which keyCount and keyAt ignore in that
			// case.
			this.rootFrom = bounded ? rootFrom : 0L;
			this.rootTo = bounded ? rootTo : 0L;
			if (bounded) {
				// The root window is checked against the key count of the single predicate. The
				// delegate is bound only for the check, and any other valid prior binding is
				// restored.
				final int previous = delegate.boundPredicateOrdinal();
				try {
					delegate.bind(this.from);
					final long available = delegate.keyCount();
					if (rootTo > available) {
						throw new IllegalArgumentException("invalid wildcard root window: ["
								+ rootFrom + ", " + rootTo + ") of " + available);
					}
				} finally {
					if (previous >= 0 && previous < delegate.predicateCount()
							&& previous != this.from) {
						delegate.bind(previous);
					}
				}
			}
		}

		@Override
		public int predicateCount() {
			// Local ordinal p maps to delegate ordinal from + p. Example: window [2, 5) has 3
			// predicates, and local 1 is delegate 3.
			return to - from;
		}

		@Override
		public long predicateAt(final int predicateOrdinal) {
			if (predicateOrdinal < 0 || predicateOrdinal >= predicateCount()) {
				throw new IndexOutOfBoundsException("wildcard predicate ordinal " + predicateOrdinal);
			}
			return delegate.predicateAt(from + predicateOrdinal);
		}

		@Override
		public void bind(final int predicateOrdinal) {
			if (predicateOrdinal < 0 || predicateOrdinal >= predicateCount()) {
				throw new IndexOutOfBoundsException("wildcard predicate ordinal " + predicateOrdinal);
			}
			delegate.bind(from + predicateOrdinal);
		}

		@Override
		public int boundPredicateOrdinal() {
			final int ordinal = delegate.boundPredicateOrdinal();
			// Delegate ordinals outside [from, to) read as unbound. Example: window [2, 5) reports
			// 1 when the delegate is on 3, and -1 when it is on 6.
			return ordinal >= from && ordinal < to ? ordinal - from : -1;
		}

		@Override
		public long keyCount() {
			// When unbounded, this is the key count of whichever predicate the delegate is
			// currently bound to.
			return rootBounded ? rootTo - rootFrom : delegate.keyCount();
		}

		@Override
		public long maximumKey() {
			final long keys = keyCount();
			// An empty window reports 0 as its maximum key; otherwise the key at the last ordinal
			// is returned.
			return keys == 0L ? 0L : keyAt(keys - 1L);
		}

		@Override
		public long keyAt(final long ordinal) {
			final long keys = keyCount();
			if (ordinal < 0L || ordinal >= keys) {
				throw new IndexOutOfBoundsException("wildcard root ordinal " + ordinal);
			}
			// Rebinding comes before the read, so a bounded window reads its own predicate; the
			// ordinal is then shifted by rootFrom.
			ensureRootBound();
			return delegate.keyAt(rootBounded ? rootFrom + ordinal : ordinal);
		}

		@Override
		public int findBatch(final long[] keys, final int keyOffset, final int count, final long[] out,
				final int outOffset) {
			ensureRootBound();
			return delegate.findBatch(keys, keyOffset, count, out, outOffset);
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor() {
			ensureRootBound();
			// A bounded window opens only its root range, while an unbounded one uses the
			// delegate's full cursor.
			return rootBounded ? delegate.openKeyRunCursor(rootFrom, rootTo) : delegate.openKeyRunCursor();
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor(final long fromOrdinal,
				final long toOrdinal) {
			final long keys = keyCount();
			if (fromOrdinal < 0L || toOrdinal < fromOrdinal || toOrdinal > keys) {
				throw new IllegalArgumentException("invalid wildcard root window: ["
						+ fromOrdinal + ", " + toOrdinal + ") of " + keys);
			}
			ensureRootBound();
			// Local bounds are validated against keyCount and shifted by rootFrom when bounded.
			final long base = rootBounded ? rootFrom : 0L;
			return delegate.openKeyRunCursor(base + fromOrdinal, base + toOrdinal);
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor openPageCursor() {
			// Root-bounded windows give no page access: the cursor is null and the page count is
			// -1. Unbounded windows forward to the delegate.
			return rootBounded ? null : delegate.openPageCursor();
		}

		@Override
		public long pageCount() {
			return rootBounded ? -1L : delegate.pageCount();
		}

		@Override
		public NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor openPageCursor(final long fromChunk,
				final long toChunk) {
			return rootBounded ? null : delegate.openPageCursor(fromChunk, toChunk);
		}

		@Override
		public long quadCount() {
			ensureRootBound();
			// Root-bounded windows report -1 instead of a quad count.
			return rootBounded ? -1L : delegate.quadCount();
		}

		@Override
		public void contextSpan(final long handle, final long from,
				final NativeLmdbQuerySource.RunView.ContextSpan out) {
			// Every run and span accessor calls ensureRootBound before forwarding to the delegate.
			ensureRootBound();
			delegate.contextSpan(handle, from, out);
		}

		@Override
		public long neighborInContextSpan(final long handle, final long offset) {
			ensureRootBound();
			return delegate.neighborInContextSpan(handle, offset);
		}

		@Override
		public long contextInContextSpan(final long handle, final long offset) {
			ensureRootBound();
			return delegate.contextInContextSpan(handle, offset);
		}

		@Override
		public int copyContextSpan(final long handle, final long fromOffset, final int requested,
				final long[] neighbors, final int neighborOffset, final long[] contexts, final int contextOffset) {
			ensureRootBound();
			return delegate.copyContextSpan(handle, fromOffset, requested, neighbors, neighborOffset,
					contexts, contextOffset);
		}

		@Override
		public long size(final long handle) {
			ensureRootBound();
			return delegate.size(handle);
		}

		@Override
		public long neighborAt(final long handle, final long index) {
			ensureRootBound();
			return delegate.neighborAt(handle, index);
		}

		@Override
		public long contextAt(final long handle, final long index) {
			ensureRootBound();
			return delegate.contextAt(handle, index);
		}

		@Override
		public int copyNeighbors(final long handle, final long from, final int requested,
				final long[] out, final int outOffset) {
			ensureRootBound();
			return delegate.copyNeighbors(handle, from, requested, out, outOffset);
		}

		@Override
		public int copyContexts(final long handle, final long from, final int requested,
				final long[] out, final int outOffset) {
			ensureRootBound();
			return delegate.copyContexts(handle, from, requested, out, outOffset);
		}

		@Override
		public long lowerBound(final long handle, final long fromIndex, final long neighbor,
				final long context) {
			ensureRootBound();
			return delegate.lowerBound(handle, fromIndex, neighbor, context);
		}

		@Override
		public boolean runsNeighborOrdered() {
			// Ordering is forwarded without rebinding.
			return delegate.runsNeighborOrdered();
		}

		/**
		 * Only root-bounded windows rebind; an unbounded window leaves the choice of predicate to
		 * callers of bind. The rebind happens when another user of the shared delegate has moved
		 * it off the single predicate.
		 */
		private void ensureRootBound() {
			if (rootBounded && delegate.boundPredicateOrdinal() != from) {
				delegate.bind(from);
			}
		}

		/**
		 * Nothing to release; the delegate is not closed here.
		 */
		@Override
		public void close() {
		}
	}
}
