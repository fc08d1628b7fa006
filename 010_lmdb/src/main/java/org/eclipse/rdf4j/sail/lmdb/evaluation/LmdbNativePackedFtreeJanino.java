/*
 * Computes chunk counts with a Janino kernel fetched by a key built from the plan's tree shape. It
 * returns false when code generation is disabled or the kernel is not a PackedFtreeKernel, so the
 * caller computes the counts another way. The kernel is bound to the chunk's packed context, a
 * cancellation hook and empty adjacency and domain inputs. It runs through a single fill over an
 * empty row array, and the context's total row count is then copied back to the chunk.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.PackedFtreeContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.PackedFtreeKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.PackedFtreeKernelSource;

/** Computes packed f-tree chunk counts with a generated Janino kernel when code generation is enabled. */
@Experimental
final class LmdbNativePackedFtreeJanino {
	/**
	 * Empty inputs, since this kernel reads its data through the packed context.
	 */
	private static final long[] NO_ROWS = new long[0];
	private static final NativeLmdbQuerySource.NativeAdjacency[] NO_ADJACENCY = new NativeLmdbQuerySource.NativeAdjacency[0];
	private static final long[] NO_LONGS = new long[0];
	private static final long[][] NO_DOMAINS = new long[0][];

	private LmdbNativePackedFtreeJanino() {
	}

	static boolean compute(LmdbNativePackedFtree.Plan plan, LmdbNativePackedFtree.Chunk chunk, RowState source) {
		return compute(plan, chunk, source, true);
	}

	static boolean compute(LmdbNativePackedFtree.Plan plan, LmdbNativePackedFtree.Chunk chunk, RowState source,
			boolean outsideNeeded) {
		if (!LmdbNativeJaninoCodegen.enabled()) {
			return false;
		}
		// Sum of node data sizes, passed to the kernel lookup.
		long rowEstimate = 0L;
		for (LmdbNativePackedFtree.NodeData data : chunk.data) {
			rowEstimate += data.size;
		}
		String topology = topologyKey(plan);
		// Unsigned base-36 hash avoids a minus sign in the class name; the lookup key carries the
		// full topology string.
		String simpleName = "PackedFtreeKernel_" + Integer.toUnsignedString(topology.hashCode(), 36);
		String className = "org.eclipse.rdf4j.sail.lmdb.evaluation.codegen." + simpleName;
		JaninoKernel kernel = LmdbNativeJaninoCodegen.kernel(
				"packed-ftree-v4:" + topology,
				className,
				() -> source(plan, simpleName),
				rowEstimate);
		// A kernel of another type is closed and declined.
		if (!(kernel instanceof PackedFtreeKernel)) {
			if (kernel != null) {
				kernel.close();
			}
			return false;
		}
		// Count arrays are prepared before the chunk's packed context is taken.
		chunk.prepareCountArrays(outsideNeeded);
		PackedFtreeContext context = chunk.packedContext();
		context.needOutsideCounts = outsideNeeded;
		KernelContext kernelContext = new KernelContext(
				NO_ADJACENCY, NO_LONGS, NO_LONGS, NO_DOMAINS)
				.withPackedFtree(context)
				.withCancellation(LmdbNativeProbeDeadline.currentKernelCancellation(source.cancellation));
		// The kernel is closed after binding and filling, whether or not they throw.
		try {
			LmdbNativeJaninoCodegen.bind(kernel, kernelContext, "packedFtreeAggregate");
			LmdbNativeJaninoCodegen.fill(kernel, NO_ROWS, 0, "packedFtreeAggregate");
			chunk.totalRows = context.totalRows;
			return true;
		} finally {
			kernel.close();
		}
	}

	static String sourceForTest(LmdbNativePackedFtree.Plan plan, String simpleName) {
		return source(plan, simpleName);
	}

	static String topologyKeyForTest(LmdbNativePackedFtree.Plan plan) {
		return topologyKey(plan);
	}

	/**
	 * Encodes each node's ordinal, parent ordinal (-1 for none) and children in plan order; a root
	 * 0 with children 1 and 2 gives "0:-1[1,2,];1:0[];2:0[];".
	 */
	private static String topologyKey(LmdbNativePackedFtree.Plan plan) {
		StringBuilder key = new StringBuilder(plan.nodes.length * 16);
		for (LmdbNativePackedFtree.NodePlan node : plan.nodes) {
			key.append(node.ordinal).append(':')
					.append(node.parent == null ? -1 : node.parent.ordinal).append('[');
			for (LmdbNativePackedFtree.NodePlan child : node.children) {
				key.append(child.ordinal).append(',');
			}
			key.append(']').append(';');
		}
		return key.toString();
	}

	private static String source(LmdbNativePackedFtree.Plan plan, String simpleName) {
		return PackedFtreeKernelSource.source(plan.childOrdinals, plan.root.ordinal, simpleName);
	}
}
