/*
 * Holds the adjacency operands for a type-matrix edge product, together with an ordinal window
 * over source type roots. The constructor requires sourceTypes, edges and predicateIds, and
 * requires edges and predicateIds to line up one to one. It also checks that the window is valid.
 * targetTypes and targetTypeLabels may be null.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/** Adjacency operands for a type-matrix edge product. */
@Experimental
@InternalUseOnly
public final class TypeMatrixContext {
	public final NativeLmdbQuerySource.NativeAdjacency sourceTypes;
	public final NativeLmdbQuerySource.NativeAdjacency targetTypes;
	public final NativeLmdbQuerySource.LabelSynopsis targetTypeLabels;
	public final NativeLmdbQuerySource.NativeAdjacency[] edges;
	/**
	 * Parallel to edges: predicateIds[i] belongs to edges[i].
	 */
	public final long[] predicateIds;
	public final long sourceFromOrdinal;
	public final long sourceToOrdinal;

	public TypeMatrixContext(NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes,
			NativeLmdbQuerySource.LabelSynopsis targetTypeLabels,
			NativeLmdbQuerySource.NativeAdjacency[] edges, long[] predicateIds) {
		// The default window starts at ordinal 0 and is open-ended.
		this(sourceTypes, targetTypes, targetTypeLabels, edges, predicateIds, 0L, -1L);
	}

	public TypeMatrixContext(NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes,
			NativeLmdbQuerySource.LabelSynopsis targetTypeLabels,
			NativeLmdbQuerySource.NativeAdjacency[] edges, long[] predicateIds,
			long sourceFromOrdinal, long sourceToOrdinal) {
		this.sourceTypes = Objects.requireNonNull(sourceTypes, "sourceTypes");
		this.targetTypes = targetTypes;
		this.targetTypeLabels = targetTypeLabels;
		this.edges = Objects.requireNonNull(edges, "edges");
		this.predicateIds = Objects.requireNonNull(predicateIds, "predicateIds");
		this.sourceFromOrdinal = sourceFromOrdinal;
		this.sourceToOrdinal = sourceToOrdinal;
		// Lengths are checked first, then the window. (0, -1) and (5, 5) pass, while (5, 3) and
		// (-1, -1) throw IllegalArgumentException.
		if (edges.length != predicateIds.length) {
			throw new IllegalArgumentException("type-matrix edge arrays have different lengths");
		}
		// a sourceToOrdinal of -1 leaves the window open-ended
		if (sourceFromOrdinal < 0L || (sourceToOrdinal != -1L && sourceToOrdinal < sourceFromOrdinal)) {
			throw new IllegalArgumentException("invalid type-root ordinal window");
		}
	}
}
