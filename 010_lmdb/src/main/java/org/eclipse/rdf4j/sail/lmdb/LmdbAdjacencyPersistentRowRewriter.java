/*
 * Plans a copy-on-write rewrite of one persistent adjacency tree by merging a sorted batch of
 * mutations into it. plan routes each mutation from the old root down to the child whose key range
 * covers it. Only leaves that actually change are re-encoded. Children with no mutations are kept
 * by reference, and the results are repacked into new directory nodes up to a single root. The
 * returned Plan reports statistics and dependencies, sizes the output through plan(sizing) and
 * materializes it with write. One Counters instance is shared by the whole recursion.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;

final class LmdbAdjacencyPersistentRowRewriter {

	/**
	 * Maximum children per rebuilt directory node; packNodes cuts its input into runs of this
	 * length.
	 */
	private static final int NODE_FANOUT = 64;
	/**
	 * Upper bounds for the caller's leaf targets: plan clamps targetLeafEdges and targetLeafBytes
	 * into the range from 1 to these values.
	 */
	private static final int DEFAULT_MAX_LEAF_EDGES = 4096;
	private static final long DEFAULT_MAX_LEAF_BYTES = 64 * 1024;

	private LmdbAdjacencyPersistentRowRewriter() {
	}

	/**
	 * Result of planning. When changed is false, root is the old root kept by reference. When
	 * changed is true and root is null, every edge was removed.
	 */
	static final class Plan {
		private final boolean changed;
		private final LmdbAdjacencySourceRegistry registry;
		private final TreeChild root;
		private final long decodedPairs;
		private final long encodedPairs;
		private final long visitedNodes;
		private final long rewrittenLeaves;

		private Plan(boolean changed,
				LmdbAdjacencySourceRegistry registry,
				TreeChild root,
				Counters counters) {
			this.changed = changed;
			this.registry = registry;
			this.root = root;
			this.decodedPairs = counters.decodedPairs;
			this.encodedPairs = counters.encodedPairs;
			this.visitedNodes = counters.visitedNodes;
			this.rewrittenLeaves = counters.rewrittenLeaves;
		}

		boolean changed() {
			return changed;
		}

		boolean tombstone() {
			return changed && root == null;
		}

		long edgeCount() {
			return root == null ? 0L : root.count;
		}

		long decodedPairs() {
			return decodedPairs;
		}

		long encodedPairs() {
			return encodedPairs;
		}

		long visitedNodes() {
			return visitedNodes;
		}

		long rewrittenLeaves() {
			return rewrittenLeaves;
		}

		/**
		 * A reused child that is a persistent node counts as one, so an unchanged plan reports 1
		 * here.
		 */
		long reusedNodes() {
			return root == null ? 0L : root.reusedNodes();
		}

		/**
		 * Counts only directory nodes built by this rewrite; reused subtrees add nothing.
		 */
		long directoryBytes() {
			return root == null ? 0L : root.directoryBytes();
		}

		/**
		 * Reused pairs are counted at 16 bytes each; prepared leaves contribute no reused pairs.
		 */
		long sharedLogicalBytes() {
			return root == null ? 0L : Math.multiplyExact(root.reusedPairs(), 16L);
		}

		/**
		 * New bytes only: prepared leaf encodings plus new node directories, without any bytes of
		 * reused subtrees.
		 */
		long totalBytes() {
			return root == null ? 0L : root.totalBytes();
		}

		/**
		 * Each reused subtree the new tree points at becomes one SourceSlice, in left-to-right
		 * tree order.
		 */
		List<LmdbAdjacencyRunCodec.SourceSlice> dependencies() {
			ArrayList<LmdbAdjacencyRunCodec.SourceSlice> dependencies = new ArrayList<>();
			if (root != null) {
				root.collectDependencies(registry, dependencies);
			}
			return dependencies;
		}

		/**
		 * Walks the tree in the same child-before-parent order as write, so the sizing plan
		 * reserves space in the order bytes are later written.
		 */
		void plan(LmdbAdjacencyArenaSizingPlan target) {
			if (root != null) {
				root.plan(target);
			}
		}

		long write(LmdbAdjacencyArena target, LmdbAdjacencyArenaCatalog catalog) {
			if (root == null) {
				return 0L;
			}
			// Prepared leaves and new nodes are stamped with the target arena's source id, while
			// reused children keep their own ids.
			int ownSourceId = catalog.sourceRegistry().sourceIdForArena(target);
			LmdbAdjacencyRunCodec.PersistentChild materialized =
					root.write(target, catalog.sourceRegistry(), ownSourceId);
			// The root must be a persistent node written into the target source. An unchanged
			// plan's root is the reused old node, so it passes only if it already lives in that
			// source.
			if (materialized.kind != 2
					|| materialized.sourceId != ownSourceId) {
				throw new IllegalStateException("persistent rewrite root was not materialized in the target source");
			}
			return materialized.sourceRef;
		}
	}

	/**
	 * Mutations must be sorted in the same unsigned (neighbor, context) order the tree uses,
	 * because routing and leaf merging both depend on it.
	 */
	static Plan plan(LmdbAdjacencyDeltaApplier.OldRun old,
			LmdbAdjacencySupernodeRewriter.SortedMutationSource mutations,
			ContextCatalog contexts,
			long targetLeafEdges,
			long targetLeafBytes) {
		LmdbAdjacencyRunCodec.PersistentNode rootNode =
				LmdbAdjacencyRunCodec.persistentNode(old.catalog, old.handle);
		LmdbAdjacencySourceRegistry registry = old.catalog.sourceRegistry();
		long firstNeighbor = LmdbAdjacencyRunCodec.neighborAt(old.catalog, old.handle, 0L);
		long firstContext = LmdbAdjacencyRunCodec.contextAt(old.catalog, old.contexts, old.handle, 0L);
		// The old root is wrapped as a reused node with ordinal 0. Its first pair is decoded
		// directly so it can be compared like any other child.
		TreeChild oldRoot = TreeChild.reused(
				firstNeighbor,
				firstContext,
				rootNode.edgeCount(),
				0L,
				old.catalog.sourceIdFor(old.handle, 0),
				old.catalog.unpackLocalRef(old.handle),
				2,
				rootNode.level());
		Counters counters = new Counters();
		// Example: a target of 10000 edges becomes 4096, while a target of 0 becomes 1, so every
		// leaf holds at least one pair.
		int maxLeafEdges = Math.toIntExact(Math.max(1L, Math.min(DEFAULT_MAX_LEAF_EDGES, targetLeafEdges)));
		long maxLeafBytes = Math.max(1L, Math.min(DEFAULT_MAX_LEAF_BYTES, targetLeafBytes));
		Rewrite rewrite = rewriteChild(registry, oldRoot, mutations, 0, mutations.size(), contexts,
				maxLeafEdges, maxLeafBytes, counters);
		if (!rewrite.changed) {
			return new Plan(false, registry, oldRoot, counters);
		}
		// Every edge was deleted, so the plan becomes a tombstone with no root.
		if (rewrite.children.isEmpty()) {
			return new Plan(true, registry, null, counters);
		}
		List<TreeChild> roots = rewrite.children;
		int level = oldRoot.level;
		// Example: 130 nodes at the old root level become 3 nodes one level up (64, 64, 2), then 1
		// node two levels up.
		while (roots.size() > 1) {
			level++;
			roots = packNodes(level, roots);
		}
		TreeChild root = roots.get(0);
		// The root handed to write must be a node, so a bare leaf is wrapped in a one-child node
		// at level 0.
		if (root.node == null) {
			root = TreeChild.node(new TreeNode(0, List.of(root)));
		}
		return new Plan(true, registry, root, counters);
	}

	/**
	 * Rewrites one subtree for the mutations in [from, to). It returns either the old child
	 * unchanged or the replacement children at the same level. An emptied child yields an empty
	 * list.
	 */
	private static Rewrite rewriteChild(LmdbAdjacencySourceRegistry registry,
			TreeChild old,
			LmdbAdjacencySupernodeRewriter.SortedMutationSource mutations,
			int from,
			int to,
			ContextCatalog contexts,
			int maxLeafEdges,
			long maxLeafBytes,
			Counters counters) {
		if (old.kind != 2) {
			return rewriteLeaf(registry, old, mutations, from, to, contexts, maxLeafEdges,
					maxLeafBytes, counters);
		}
		LmdbAdjacencyRunCodec.PersistentNode node =
				LmdbAdjacencyRunCodec.persistentNode(registry, old.sourceId, old.sourceRef);
		counters.visitedNodes++;
		int childCount = node.childCount();
		// Because mutations are sorted, these child indexes never decrease, so each child's
		// mutations form one contiguous run.
		int[] mutationChildren = new int[to - from];
		for (int i = from; i < to; i++) {
			mutationChildren[i - from] = childFor(node, mutations.neighborAt(i), mutations.contextAt(i));
		}
		ArrayList<TreeChild> output = new ArrayList<>(childCount + Math.min(to - from, childCount));
		boolean changed = false;
		int mutation = from;
		for (int childIndex = 0; childIndex < childCount; childIndex++) {
			LmdbAdjacencyRunCodec.PersistentChild encoded = node.child(childIndex);
			TreeChild child = TreeChild.reused(
					encoded.firstNeighbor,
					encoded.firstContext,
					encoded.count,
					encoded.sourceOrdinal,
					encoded.sourceId,
					encoded.sourceRef,
					encoded.kind,
					encoded.kind == 2 ? old.level - 1 : -1);
			int childMutationFrom = mutation;
			while (mutation < to && mutationChildren[mutation - from] == childIndex) {
				mutation++;
			}
			// No mutation lands in this child, so it is kept by reference and never decoded.
			if (childMutationFrom == mutation) {
				output.add(child);
				continue;
			}
			Rewrite childRewrite = rewriteChild(registry, child, mutations, childMutationFrom, mutation, contexts,
					maxLeafEdges, maxLeafBytes, counters);
			changed |= childRewrite.changed;
			// A rewritten child may come back as several siblings, or as none, and they are all
			// flattened into this node's output.
			output.addAll(childRewrite.children);
		}
		if (mutation != to) {
			throw new IllegalStateException("persistent mutation routing did not consume every mutation");
		}
		if (!changed) {
			return new Rewrite(false, List.of(old));
		}
		// If the output has more than NODE_FANOUT entries, this yields several nodes at this
		// level, which the parent absorbs as siblings.
		return new Rewrite(true, packNodes(old.level, output));
	}

	/**
	 * Decodes the old leaf and merges it with the mutations in one sorted pass. An add of a
	 * present pair or a removal of an absent pair leaves the leaf unchanged.
	 */
	private static Rewrite rewriteLeaf(LmdbAdjacencySourceRegistry registry,
			TreeChild old,
			LmdbAdjacencySupernodeRewriter.SortedMutationSource mutations,
			int from,
			int to,
			ContextCatalog contexts,
			int maxLeafEdges,
			long maxLeafBytes,
			Counters counters) {
		int oldCount = Math.toIntExact(old.count);
		long[] oldNeighbors = new long[oldCount];
		long[] oldContexts = new long[oldCount];
		LmdbAdjacencyRunCodec.SourceSlice oldSlice = new LmdbAdjacencyRunCodec.SourceSlice(registry,
				old.sourceId, old.sourceRef, old.sourceOrdinal, old.count, old.firstNeighbor, old.firstContext,
				old.kind);
		int copied = LmdbAdjacencyRunCodec.copy(oldSlice, contexts, old.sourceOrdinal, oldCount, oldNeighbors,
				0, oldContexts, 0);
		if (copied != oldCount) {
			throw new IllegalStateException("persistent leaf copy returned " + copied + " of " + oldCount);
		}
		counters.decodedPairs = Math.addExact(counters.decodedPairs, oldCount);
		// Each loop step emits at most one pair, so the old count plus the mutation count bounds
		// the output.
		int capacity = Math.addExact(oldCount, to - from);
		long[] neighbors = new long[capacity];
		long[] rawContexts = new long[capacity];
		int oldAt = 0;
		int mutation = from;
		int output = 0;
		boolean changed = false;
		while (oldAt < oldCount || mutation < to) {
			if (mutation >= to) {
				neighbors[output] = oldNeighbors[oldAt];
				rawContexts[output++] = oldContexts[oldAt++];
				continue;
			}
			long mutationNeighbor = mutations.neighborAt(mutation);
			long mutationContext = mutations.contextAt(mutation);
			// Once the old pairs run out, cmp is forced to 1 so the remaining mutations take the
			// insert-or-skip branch.
			int cmp = oldAt >= oldCount ? 1
					: LmdbAdjacencyRunCodec.comparePairsUnsigned(oldNeighbors[oldAt], oldContexts[oldAt],
							mutationNeighbor, mutationContext);
			if (cmp < 0) {
				neighbors[output] = oldNeighbors[oldAt];
				rawContexts[output++] = oldContexts[oldAt++];
			} else if (cmp == 0) {
				if (mutations.addAt(mutation)) {
					neighbors[output] = oldNeighbors[oldAt];
					rawContexts[output++] = oldContexts[oldAt];
				} else {
					changed = true;
				}
				oldAt++;
				mutation++;
			} else {
				if (mutations.addAt(mutation)) {
					neighbors[output] = mutationNeighbor;
					rawContexts[output++] = mutationContext;
					changed = true;
				}
				mutation++;
			}
		}
		if (!changed) {
			return new Rewrite(false, List.of(old));
		}
		counters.encodedPairs = Math.addExact(counters.encodedPairs, output);
		// Leaves are first cut into chunks of maxLeafEdges pairs and then split further by byte
		// size.
		ArrayList<TreeChild> leaves = new ArrayList<>((output + maxLeafEdges - 1) / maxLeafEdges);
		for (int at = 0; at < output; ) {
			int end = Math.min(output, at + maxLeafEdges);
			appendPreparedLeaves(neighbors, rawContexts, at, end, contexts, maxLeafBytes, leaves, counters);
			at = end;
		}
		return new Rewrite(true, leaves);
	}

	/**
	 * Encodes pairs [from, to) as one leaf. If the encoding exceeds maxLeafBytes it halves the
	 * range recursively, so a range may be encoded several times.
	 */
	private static void appendPreparedLeaves(long[] neighbors,
			long[] contexts,
			int from,
			int to,
			ContextCatalog contextCatalog,
			long maxLeafBytes,
			List<TreeChild> output,
			Counters counters) {
		LmdbAdjacencyRunCodec.Encoder encoder = LmdbAdjacencyRunCodec.preparingEncoder(contextCatalog);
		boolean ordered = true;
		for (int i = from; i < to; i++) {
			encoder.accept(neighbors[i], contexts[i]);
			// A leaf is marked ordered only if every neighbor passes ValueIds.isOrderedInteger.
			ordered &= ValueIds.isOrderedInteger(neighbors[i]);
		}
		LmdbAdjacencyRunCodec.PreparedRun prepared = encoder.finish().preparedRun;
		// A single pair is never split, so a one-pair leaf is kept even if it exceeds
		// maxLeafBytes.
		if (prepared.totalBytes() > maxLeafBytes && to - from > 1) {
			int middle = (from + to) >>> 1;
			appendPreparedLeaves(neighbors, contexts, from, middle, contextCatalog, maxLeafBytes, output,
					counters);
			appendPreparedLeaves(neighbors, contexts, middle, to, contextCatalog, maxLeafBytes, output,
					counters);
			return;
		}
		output.add(TreeChild.prepared(neighbors[from], contexts[from], to - from, prepared, ordered));
		counters.rewrittenLeaves++;
	}

	/**
	 * Groups children in order into nodes of at most NODE_FANOUT. Example: 130 children become
	 * nodes of 64, 64 and 2, and an empty input gives no nodes.
	 */
	private static List<TreeChild> packNodes(int level, List<TreeChild> children) {
		if (children.isEmpty()) {
			return List.of();
		}
		ArrayList<TreeChild> nodes = new ArrayList<>((children.size() + NODE_FANOUT - 1) / NODE_FANOUT);
		for (int from = 0; from < children.size(); from += NODE_FANOUT) {
			int to = Math.min(children.size(), from + NODE_FANOUT);
			nodes.add(TreeChild.node(new TreeNode(level, List.copyOf(children.subList(from, to)))));
		}
		return nodes;
	}

	/**
	 * Binary search for the last child whose first pair is at most the key. Example: with first
	 * neighbors 10, 20 and 30, key 25 routes to index 1.
	 */
	private static int childFor(LmdbAdjacencyRunCodec.PersistentNode node, long neighbor, long context) {
		int low = 0;
		int high = node.childCount() - 1;
		while (low <= high) {
			int middle = (low + high) >>> 1;
			LmdbAdjacencyRunCodec.PersistentChild child = node.child(middle);
			if (LmdbAdjacencyRunCodec.comparePairsUnsigned(child.firstNeighbor, child.firstContext, neighbor,
					context) <= 0) {
				low = middle + 1;
			} else {
				high = middle - 1;
			}
		}
		// A key below the first child's first pair leaves high at -1, and such keys are routed to
		// child 0.
		return Math.max(0, high);
	}

	/**
	 * Mutable tallies shared across the whole recursion of one plan call and copied into the Plan.
	 */
	private static final class Counters {
		long decodedPairs;
		long encodedPairs;
		long visitedNodes;
		long rewrittenLeaves;
	}

	/**
	 * Changed is false only when children is the single old child.
	 */
	private static final class Rewrite {
		final boolean changed;
		final List<TreeChild> children;

		Rewrite(boolean changed, List<TreeChild> children) {
			this.changed = changed;
			this.children = children;
		}
	}

	private static final class TreeNode {
		final int level;
		final List<TreeChild> children;

		TreeNode(int level, List<TreeChild> children) {
			this.level = level;
			this.children = children;
		}
	}

	/**
	 * Describes one tree entry in three shapes: a reused subtree addressed by source id, ref and
	 * ordinal; a prepared leaf not yet written; or a new directory node. The level is -1 for
	 * leaves.
	 */
	private static final class TreeChild {
		final long firstNeighbor;
		final long firstContext;
		final long count;
		final long sourceOrdinal;
		final int sourceId;
		final long sourceRef;
		final int kind;
		final int level;
		final LmdbAdjacencyRunCodec.PreparedRun prepared;
		final TreeNode node;
		final boolean ordered;

		private TreeChild(long firstNeighbor,
				long firstContext,
				long count,
				long sourceOrdinal,
				int sourceId,
				long sourceRef,
				int kind,
				int level,
				LmdbAdjacencyRunCodec.PreparedRun prepared,
				TreeNode node,
				boolean ordered) {
			this.firstNeighbor = firstNeighbor;
			this.firstContext = firstContext;
			this.count = count;
			this.sourceOrdinal = sourceOrdinal;
			this.sourceId = sourceId;
			this.sourceRef = sourceRef;
			this.kind = kind;
			this.level = level;
			this.prepared = prepared;
			this.node = node;
			this.ordered = ordered;
		}

		/**
		 * Reused entries are marked unordered, so any new node containing one is also unordered.
		 */
		static TreeChild reused(long firstNeighbor,
				long firstContext,
				long count,
				long sourceOrdinal,
				int sourceId,
				long sourceRef,
				int kind,
				int level) {
			return new TreeChild(firstNeighbor, firstContext, count, sourceOrdinal, sourceId, sourceRef,
					kind, level, null, null, false);
		}

		static TreeChild prepared(long firstNeighbor,
				long firstContext,
				long count,
				LmdbAdjacencyRunCodec.PreparedRun prepared,
				boolean ordered) {
			return new TreeChild(firstNeighbor, firstContext, count, 0L, 0, 0L, 0, -1, prepared,
					null, ordered);
		}

		/**
		 * Requires at least one child. It takes its first pair from the first child and sums the
		 * counts with overflow checks.
		 */
		static TreeChild node(TreeNode node) {
			long count = 0L;
			boolean ordered = true;
			for (TreeChild child : node.children) {
				count = Math.addExact(count, child.count);
				ordered &= child.ordered;
			}
			TreeChild first = node.children.get(0);
			return new TreeChild(first.firstNeighbor, first.firstContext, count, 0L, 0, 0L,
					2, node.level, null, node, ordered);
		}

		long totalBytes() {
			if (prepared != null) {
				return prepared.totalBytes();
			}
			if (node == null) {
				return 0L;
			}
			long bytes = LmdbAdjacencyRunCodec.persistentNodeBytes(node.children.size());
			for (TreeChild child : node.children) {
				bytes = Math.addExact(bytes, child.totalBytes());
			}
			return bytes;
		}

		long directoryBytes() {
			if (node == null) {
				return 0L;
			}
			long bytes = LmdbAdjacencyRunCodec.persistentNodeBytes(node.children.size());
			for (TreeChild child : node.children) {
				bytes = Math.addExact(bytes, child.directoryBytes());
			}
			return bytes;
		}

		/**
		 * Counts pairs held in reused subtrees. Prepared leaves contribute none, and a reused
		 * child contributes its full count.
		 */
		long reusedPairs() {
			if (prepared != null) {
				return 0L;
			}
			if (node == null) {
				return count;
			}
			long pairs = 0L;
			for (TreeChild child : node.children) {
				pairs = Math.addExact(pairs, child.reusedPairs());
			}
			return pairs;
		}

		long reusedNodes() {
			if (node == null) {
				return kind == 2 ? 1L : 0L;
			}
			long nodes = 0L;
			for (TreeChild child : node.children) {
				nodes = Math.addExact(nodes, child.reusedNodes());
			}
			return nodes;
		}

		/**
		 * Only reused subtrees become dependencies, since prepared leaves and new nodes live
		 * entirely in the target.
		 */
		void collectDependencies(LmdbAdjacencySourceRegistry registry,
				List<LmdbAdjacencyRunCodec.SourceSlice> dependencies) {
			if (prepared != null) {
				return;
			}
			if (node == null) {
				dependencies.add(new LmdbAdjacencyRunCodec.SourceSlice(registry,
						sourceId, sourceRef, sourceOrdinal, count, firstNeighbor, firstContext, kind));
				return;
			}
			for (TreeChild child : node.children) {
				child.collectDependencies(registry, dependencies);
			}
		}

		void plan(LmdbAdjacencyArenaSizingPlan target) {
			if (prepared != null) {
				prepared.plan(target);
				return;
			}
			if (node == null) {
				return;
			}
			for (TreeChild child : node.children) {
				child.plan(target);
			}
			// The node's own directory is reserved after its children, matching the order write
			// emits them.
			target.allocate(LmdbAdjacencyRunCodec.persistentNodeBytes(node.children.size()), 8L);
		}

		/**
		 * Post-order materialization: children are written first so their refs can be stored in
		 * the parent node's directory.
		 */
		LmdbAdjacencyRunCodec.PersistentChild write(LmdbAdjacencyArena target,
				LmdbAdjacencySourceRegistry registry,
				int ownSourceId) {
			if (prepared != null) {
				long ref = prepared.write(target).rootRef;
				return new LmdbAdjacencyRunCodec.PersistentChild(firstNeighbor, firstContext, count, 0L,
						ownSourceId, ref, 0);
			}
			// Reused subtrees are not copied; the parent records their original source id, ref,
			// ordinal and kind.
			if (node == null) {
				return new LmdbAdjacencyRunCodec.PersistentChild(firstNeighbor, firstContext, count,
						sourceOrdinal, sourceId, sourceRef, kind);
			}
			ArrayList<LmdbAdjacencyRunCodec.PersistentChild> materialized = new ArrayList<>(node.children.size());
			boolean nodeOrdered = true;
			for (TreeChild child : node.children) {
				materialized.add(child.write(target, registry, ownSourceId));
				nodeOrdered &= child.ordered;
			}
			long ref = LmdbAdjacencyRunCodec.writePersistentNode(target, registry, node.level, materialized,
					true, nodeOrdered);
			return new LmdbAdjacencyRunCodec.PersistentChild(firstNeighbor, firstContext, count, 0L,
					ownSourceId, ref, 2);
		}
	}
}
