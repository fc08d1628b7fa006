/*
 * Encodes sorted (neighbor, raw context) incidence runs into arena memory and reads them back by
 * ordinal, by bulk copy, by lower-bound search and by context region. An Encoder buffers strictly
 * ascending pairs and turns raw contexts into catalog ordinals. It emits a SMALL_VARINT run of at
 * most 15 pairs, a BLOCK_FOR run of 128-lane packed blocks, or, past 1048575 pairs, a chunk
 * directory over ordinary runs; depending on its target it only sizes, plans, stages on the heap
 * or writes. Readers first call resolve to fill a reusable RunCursor from a handle, then the
 * static accessors dispatch on its codec, descending through chunk directories, version-1
 * composites and version-2 persistent nodes into leaf runs or paged CSF sources. Each nesting
 * level keeps one lazily created child cursor that later lookups overwrite.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.foreign.MemorySegment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

final class LmdbAdjacencyRunCodec {

	/**
	 * Codec identifiers. Values 0 to 3 are stored in the low two bits of a run's first byte;
	 * CODEC_PAGED_CSF is never stored and is only set on a cursor whose slot or source kind
	 * selects a CSF source.
	 */
	static final int CODEC_SMALL_VARINT = 0;
	static final int CODEC_BLOCK_FOR = 1;
	static final int CODEC_CHUNK_DIRECTORY = 2;
	static final int CODEC_COMPOSITE = 3;
	static final int CODEC_PAGED_CSF = 4;

	/**
	 * Flag bits ORed into the same first byte above the codec bits; resolve rejects any tag with a
	 * bit set above these four.
	 */
	static final int TAG_CONTEXT_PRESENT = 4;
	static final int TAG_ORDERED_INTEGER = 8;

	/**
	 * SMALL_VARINT stores its count in one byte, and resolve accepts counts from 1 to this bound;
	 * runs of 16 or more pairs are written as BLOCK_FOR.
	 */
	static final long SMALL_MAX_EDGES = 15;
	/**
	 * Each BLOCK_FOR block holds 1 << 7 = 128 lanes, so an ordinal's block is ordinal >>> 7 and
	 * its lane is ordinal & 127; the shift is also written into every BLOCK_FOR header and checked
	 * on resolve.
	 */
	static final int BLOCK_SHIFT = 7;
	static final int BLOCK_LANES = 1 << BLOCK_SHIFT;
	/**
	 * Once the Encoder has buffered more than 2^20 - 1 = 1048575 pairs, it stops building one
	 * ordinary run and switches to a chunk directory.
	 */
	static final long BLOCK_FOR_MAX_EDGES = (1L << 20) - 1;
	/**
	 * A non-chunked BLOCK_FOR run larger than 2^26 bytes (64 MiB) is rejected; each closed chunk
	 * is held to the same byte bound through CHUNK_TARGET_BYTES.
	 */
	static final long ORDINARY_RUN_MAX_BYTES = 1L << 26;
	/**
	 * In chunked mode a chunk is closed every 65536 pairs.
	 */
	static final long CHUNK_TARGET_EDGES = 1L << 16;
	static final long CHUNK_TARGET_BYTES = ORDINARY_RUN_MAX_BYTES;

	/**
	 * Fixed prefix of a BLOCK_FOR run: tag, shift, reserved bytes, count at 8, block count at 16
	 * and payload length at 20; the block offset table follows it.
	 */
	private static final int BLOCK_HEADER_BYTES = 24;
	private static final int DIRECTORY_HEADER_BYTES = 24;
	/**
	 * A chunk directory entry holds first neighbor, first raw context, edge start and edge count
	 * as four u64 values, then a slot byte at 32, a 40-bit reference at 33 and two zero bytes, 40
	 * bytes in all.
	 */
	private static final int DIRECTORY_ENTRY_BYTES = 40;
	/**
	 * Version-1 composites address leaves by arena slot and local reference; version-2 persistent
	 * nodes address children by registry source id and may hold other nodes as children.
	 */
	static final int COMPOSITE_VERSION = 1;
	static final int PERSISTENT_COMPOSITE_VERSION = 2;
	/**
	 * Upper bound on children in one persistent node, checked when sizing, writing and resolving
	 * nodes.
	 */
	static final int PERSISTENT_FANOUT = 64;
	static final int COMPOSITE_HEADER_BYTES = 24;
	/**
	 * Both composite versions use 48-byte entries after a 24-byte header, but the field order
	 * differs. Version 1 keeps edge start at 16, count at 24, source ordinal at 32, and slot,
	 * reference and kind at 40, 41 and 46. Version 2 keeps count at 16, source ordinal at 24,
	 * source id at 32, reference at 36 and kind at 41.
	 */
	static final int COMPOSITE_ENTRY_BYTES = 48;
	/**
	 * Kinds of a slice or child: an ordinary arena run, a CSF source, or, in persistent nodes
	 * only, another persistent node.
	 */
	static final int LEAF_RUN_SLICE = 0;
	static final int LEAF_CSF_SLICE = 1;
	static final int PERSISTENT_CHILD_NODE = 2;
	/**
	 * Slot byte meaning that the entry's target lives in the same arena slot as the directory
	 * holding it.
	 */
	static final int CHUNK_SLOT_SELF = 255;

	private LmdbAdjacencyRunCodec() {
	}

	/**
	 * The Encoder here has no target, so nothing is allocated and only the byte total of every
	 * run, chunk and directory is summed; a source with no pairs makes finish throw.
	 */
	static long encodedBytes(SortedPairSource source, ContextCatalog contexts) {
		Encoder encoder = new Encoder(contexts, null);
		while (source.next()) {
			encoder.accept(source.neighbor(), source.context());
		}
		return encoder.finish().totalBytes;
	}

	/**
	 * Encodes a sorted pair source directly into the target arena and returns the root reference.
	 */
	static long encode(SortedPairSource source, ContextCatalog contexts, LmdbAdjacencyArena target) {
		// The Encoder allocates each ordinary run, and for chunked input every chunk before the
		// directory, so the returned root is the last allocation made.
		Encoder encoder = new Encoder(contexts, target);
		while (source.next()) {
			encoder.accept(source.neighbor(), source.context());
		}
		return encoder.finish().rootRef;
	}

	/**
	 * With no target at all, emitted runs only add to totalBytes and return reference 0.
	 */
	static Encoder sizingEncoder(ContextCatalog contexts) {
		return new Encoder(contexts, null, null, null, null);
	}

	/**
	 * Stages every allocation as a heap byte array; the Result's preparedRun can later be planned
	 * or written into an arena with its chunk references patched.
	 */
	static Encoder preparingEncoder(ContextCatalog contexts) {
		return new Encoder(contexts, null, null, null, new PreparedRunBuilder());
	}

	/**
	 * Allocates from the sizing plan so references and sizes match a later write, but no bytes are
	 * written.
	 */
	static Encoder planningEncoder(ContextCatalog contexts, LmdbAdjacencyArenaSizingPlan sizingPlan) {
		return new Encoder(contexts, null, null, sizingPlan, null);
	}

	static Encoder writingEncoder(ContextCatalog contexts, LmdbAdjacencyArena target) {
		return new Encoder(contexts, target, null, null, null);
	}

	/**
	 * Names count pairs starting at sourceOrdinal inside one leaf source. A slice is addressed
	 * either by catalog and packed handle (registry null) or by registry, source id and reference
	 * (catalog null); firstNeighbor and firstContext are its first pair, with the context in raw
	 * form.
	 */
	static final class SourceSlice {
		final LmdbAdjacencyArenaCatalog catalog;
		final long handle;
		final LmdbAdjacencySourceRegistry registry;
		final int sourceId;
		final long sourceRef;
		final long sourceOrdinal;
		final long count;
		final long firstNeighbor;
		final long firstContext;
		final int kind;
		/**
		 * When factsKnown is true, singletonLevel, contextsPresent and orderedIntegerDomain were
		 * computed when the slice was built and are returned without resolving the source; only
		 * wholePersistentSource sets it.
		 */
		final boolean factsKnown;
		final int singletonLevel;
		final boolean contextsPresent;
		final boolean orderedIntegerDomain;

		SourceSlice(LmdbAdjacencyArenaCatalog catalog, long handle, long sourceOrdinal, long count,
				long firstNeighbor, long firstContext, int kind) {
			this.catalog = catalog;
			this.handle = handle;
			this.registry = null;
			this.sourceId = 0;
			this.sourceRef = 0L;
			this.sourceOrdinal = sourceOrdinal;
			this.count = count;
			this.firstNeighbor = firstNeighbor;
			this.firstContext = firstContext;
			this.kind = kind;
			this.factsKnown = false;
			this.singletonLevel = 0;
			this.contextsPresent = false;
			this.orderedIntegerDomain = false;
		}

		SourceSlice(LmdbAdjacencySourceRegistry registry, int sourceId, long sourceRef, long sourceOrdinal,
				long count, long firstNeighbor, long firstContext, int kind) {
			this(registry, sourceId, sourceRef, sourceOrdinal, count, firstNeighbor, firstContext, kind,
					false, 0, false, false);
		}

		private SourceSlice(LmdbAdjacencySourceRegistry registry, int sourceId, long sourceRef, long sourceOrdinal,
				long count, long firstNeighbor, long firstContext, int kind, boolean factsKnown, int singletonLevel,
				boolean contextsPresent, boolean orderedIntegerDomain) {
			this.catalog = null;
			this.handle = 0L;
			this.registry = registry;
			this.sourceId = sourceId;
			this.sourceRef = sourceRef;
			this.sourceOrdinal = sourceOrdinal;
			this.count = count;
			this.firstNeighbor = firstNeighbor;
			this.firstContext = firstContext;
			this.kind = kind;
			this.factsKnown = factsKnown;
			this.singletonLevel = singletonLevel;
			this.contextsPresent = contextsPresent;
			this.orderedIntegerDomain = orderedIntegerDomain;
		}

		/**
		 * Separates the two addressing modes; copy and the fact queries use it to choose between
		 * catalog resolve and registry resolve.
		 */
		boolean persistentSource() {
			return this.registry != null;
		}
	}

	/**
	 * Slices a run into source slices of at most targetEdges incidences. Chunk directories and composite nodes are
	 * traversed so that each slice refers to an ordinary or CSF source.
	 */
	static List<SourceSlice> directSlices(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts, long handle,
			long targetEdges) {
		// Slices are cut in steps of targetEdges, so a zero or negative step would never advance
		// the loops below.
		if (targetEdges < 1) {
			throw new IllegalArgumentException("targetEdges must be positive");
		}
		ArrayList<SourceSlice> result = new ArrayList<>();
		appendDirectSlices(catalog, contexts, handle, targetEdges, result);
		return result;
	}

	/**
	 * A fresh cursor per call keeps the recursion through chunk entries from overwriting this
	 * level's cursor and its child.
	 */
	private static void appendDirectSlices(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts, long handle,
			long targetEdges, List<SourceSlice> result) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, handle, cursor);
		if (cursor.codec == CODEC_SMALL_VARINT || cursor.codec == CODEC_BLOCK_FOR
				|| cursor.codec == CODEC_PAGED_CSF) {
			int kind = cursor.codec == CODEC_PAGED_CSF ? LEAF_CSF_SLICE : LEAF_RUN_SLICE;
			// Leaf runs are cut into consecutive pieces; for example 250 pairs with targetEdges
			// 100 give slices at 0, 100 and 200 with counts 100, 100 and 50, each carrying its
			// first pair as a fence.
			for (long from = 0; from < cursor.edgeCount; from += targetEdges) {
				long count = Math.min(targetEdges, cursor.edgeCount - from);
				result.add(new SourceSlice(catalog, handle, from, count, neighborAt(cursor, from),
						contextAt(contexts, cursor, from), kind));
			}
			return;
		}
		if (cursor.codec == CODEC_CHUNK_DIRECTORY) {
			// Each chunk entry is turned into a handle, in the directory's own slot when the slot
			// byte is 255, and recursed into, so chunks appear as leaf slices in directory order.
			long chunks = Integer.toUnsignedLong(cursor.segment.get(LmdbAdjacencyArena.U32_LE,
					cursor.baseOffset + 4));
			for (long i = 0; i < chunks; i++) {
				long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + DIRECTORY_ENTRY_BYTES * i;
				int slot = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, at + 32));
				long ref = LmdbAdjacencyArena.readU40(cursor.segment, at + 33);
				appendDirectSlices(catalog, contexts, catalog.packHandle(slot == CHUNK_SLOT_SELF
						? cursor.arenaSlot : slot, ref), targetEdges, result);
			}
			return;
		}
		// Persistent nodes are walked by source id; only version-1 composites reach the leaf loop
		// below.
		if (cursor.compositeVersion == PERSISTENT_COMPOSITE_VERSION) {
			appendPersistentSlices(contexts, cursor, targetEdges, result);
			return;
		}
		long leaves = Integer.toUnsignedLong(cursor.segment.get(LmdbAdjacencyArena.U32_LE,
				cursor.baseOffset + 4));
		// Version-1 leaves are already slices of another run, so each piece's ordinal is offset by
		// the leaf's sourceOrdinal, and its first pair is read from the resolved child at that
		// source ordinal.
		for (long i = 0; i < leaves; i++) {
			long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * i;
			RunCursor child = resolveCompositeChild(cursor, at);
			long sourceOrdinal = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 32);
			long count = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
			int sourceSlot = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, at + 40));
			long sourceRef = LmdbAdjacencyArena.readU40(cursor.segment, at + 41);
			int kind = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, at + 46));
			int slot = sourceSlot == CHUNK_SLOT_SELF ? cursor.arenaSlot : sourceSlot;
			// CSF leaves need a CSF handle and ordinary leaves an arena handle, both built from
			// the resolved slot and the 40-bit reference.
			long childHandle = kind == LEAF_CSF_SLICE
					? catalog.packCsfHandle(slot, sourceRef)
					: catalog.packHandle(slot, sourceRef);
			for (long from = 0; from < count; from += targetEdges) {
				long take = Math.min(targetEdges, count - from);
				long ordinal = sourceOrdinal + from;
				result.add(new SourceSlice(catalog, childHandle, ordinal, take, neighborAt(child, ordinal),
						contextAt(contexts, child, ordinal), kind));
			}
		}
	}

	/**
	 * Nested persistent nodes are flattened depth first; leaf children are cut like version-1
	 * leaves but keep registry addressing, so every resulting slice is a persistent source.
	 */
	private static void appendPersistentSlices(ContextCatalog contexts, RunCursor node, long targetEdges,
			List<SourceSlice> result) {
		int children = node.segment.get(LmdbAdjacencyArena.U32_LE, node.baseOffset + 4);
		for (int i = 0; i < children; i++) {
			PersistentChild child = persistentChild(node, i);
			RunCursor resolved = resolvePersistentChild(node, child);
			if (child.kind == PERSISTENT_CHILD_NODE) {
				appendPersistentSlices(contexts, resolved, targetEdges, result);
				continue;
			}
			for (long from = 0; from < child.count; from += targetEdges) {
				long take = Math.min(targetEdges, child.count - from);
				long ordinal = child.sourceOrdinal + from;
				result.add(new SourceSlice(node.registry, child.sourceId, child.sourceRef, ordinal, take,
						neighborAt(resolved, ordinal), contextAt(contexts, resolved, ordinal), child.kind));
			}
		}
	}

	/**
	 * Header of 24 bytes plus 48 per leaf, with overflow checked; for example 3 leaves need 24 +
	 * 144 = 168 bytes.
	 */
	static long compositeBytes(int leaves) {
		if (leaves < 1) {
			throw new IllegalArgumentException("composite must have leaves");
		}
		return Math.addExact(DIRECTORY_HEADER_BYTES,
				Math.multiplyExact((long) COMPOSITE_ENTRY_BYTES, leaves));
	}

	/**
	 * Same size formula as compositeBytes, bounded to 1 to 64 children, so the largest node is 24
	 * + 64 × 48 = 3096 bytes.
	 */
	static long persistentNodeBytes(int children) {
		if (children < 1 || children > PERSISTENT_FANOUT) {
			throw new IllegalArgumentException(
					"persistent node child count must be in [1, " + PERSISTENT_FANOUT + "]: " + children);
		}
		return Math.addExact(DIRECTORY_HEADER_BYTES,
				Math.multiplyExact((long) COMPOSITE_ENTRY_BYTES, children));
	}

	/**
	 * One decoded version-2 entry; for node children sourceOrdinal must be 0 and count must equal
	 * the child node's total.
	 */
	static final class PersistentChild {
		final long firstNeighbor;
		final long firstContext;
		final long count;
		final long sourceOrdinal;
		final int sourceId;
		final long sourceRef;
		final int kind;

		PersistentChild(long firstNeighbor, long firstContext, long count, long sourceOrdinal,
				int sourceId, long sourceRef, int kind) {
			this.firstNeighbor = firstNeighbor;
			this.firstContext = firstContext;
			this.count = count;
			this.sourceOrdinal = sourceOrdinal;
			this.sourceId = sourceId;
			this.sourceRef = sourceRef;
			this.kind = kind;
		}
	}

	/**
	 * Read-only view over a resolved version-2 node; child(index) decodes and validates the entry
	 * on each call, including its fence order against the previous entry.
	 */
	static final class PersistentNode {
		final RunCursor cursor;

		private PersistentNode(RunCursor cursor) {
			this.cursor = cursor;
		}

		int level() {
			return cursor.persistentLevel;
		}

		int childCount() {
			return cursor.segment.get(LmdbAdjacencyArena.U32_LE, cursor.baseOffset + 4);
		}

		long edgeCount() {
			return cursor.edgeCount;
		}

		PersistentChild child(int index) {
			return persistentChild(cursor, index);
		}
	}

	/**
	 * Reports whether the run is a version-2 persistent composite node.
	 */
	static boolean persistentComposite(LmdbAdjacencyArenaCatalog catalog, long handle) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, handle, cursor);
		return cursor.codec == CODEC_COMPOSITE && cursor.compositeVersion == PERSISTENT_COMPOSITE_VERSION;
	}

	/**
	 * Throws rather than returning a node when the handle resolves to another codec or to a
	 * version-1 composite.
	 */
	static PersistentNode persistentNode(LmdbAdjacencyArenaCatalog catalog, long handle) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, handle, cursor);
		if (cursor.codec != CODEC_COMPOSITE || cursor.compositeVersion != PERSISTENT_COMPOSITE_VERSION) {
			throw new IllegalArgumentException("run is not a persistent composite");
		}
		return new PersistentNode(cursor);
	}

	/**
	 * Resolves through the registry with kind PERSISTENT_CHILD_NODE, which rejects a source that
	 * is not a version-2 composite.
	 */
	static PersistentNode persistentNode(LmdbAdjacencySourceRegistry registry, int sourceId, long sourceRef) {
		RunCursor cursor = new RunCursor();
		resolvePersistentSource(registry, sourceId, sourceRef, PERSISTENT_CHILD_NODE, cursor);
		return new PersistentNode(cursor);
	}

	/**
	 * Writes one persistent directory node over the given children and returns its reference.
	 */
	static long writePersistentNode(LmdbAdjacencyArena target, LmdbAdjacencySourceRegistry registry, int level,
			List<PersistentChild> children, boolean contextsPresent, boolean orderedIntegerDomain) {
		// persistentNodeBytes rejects empty lists and lists of more than 64 children before
		// anything is allocated.
		long bytes = persistentNodeBytes(children.size());
		long ref = target.allocateRef(bytes, 8);
		MemorySegment node = target.slice(ref, bytes);
		// Same tag layout the Encoder writes: codec 3 in the low bits, plus the context and
		// ordered-integer flags passed by the caller.
		int tag = CODEC_COMPOSITE | (contextsPresent ? TAG_CONTEXT_PRESENT : 0)
				| (orderedIntegerDomain ? TAG_ORDERED_INTEGER : 0);
		node.set(LmdbAdjacencyArena.U8, 0, (byte) tag);
		node.set(LmdbAdjacencyArena.U8, 1, (byte) PERSISTENT_COMPOSITE_VERSION);
		// Level byte; resolvePersistentChild requires a node child's level to be exactly one below
		// its parent's.
		node.set(LmdbAdjacencyArena.U8, 2, (byte) level);
		node.set(LmdbAdjacencyArena.U8, 3, (byte) 0);
		node.set(LmdbAdjacencyArena.U32_LE, 4, children.size());
		node.set(LmdbAdjacencyArena.U64_LE, 8, bytes);
		// The header's total is the exact sum of child counts, so readers find a child's start by
		// summing the counts before it.
		long total = 0;
		for (PersistentChild child : children) {
			total = Math.addExact(total, child.count);
		}
		node.set(LmdbAdjacencyArena.U64_LE, 16, total);
		for (int i = 0; i < children.size(); i++) {
			PersistentChild child = children.get(i);
			// The count and source id must be positive, and the reference must lie between 1 and
			// 2^40 - 1 = 1099511627775 so it fits the 40-bit field written below.
			if (child.count < 1 || child.sourceId <= 0
					|| child.sourceRef <= 0L
					|| child.sourceRef > 1099511627775L
					|| child.kind < 0 || child.kind > PERSISTENT_CHILD_NODE) {
				throw new IllegalArgumentException("invalid persistent child");
			}
			// A CSF kind must name a CSF source and any other kind a non-CSF source;
			// persistentChild repeats the same check on read.
			boolean csfSource = registry.isCsf(child.sourceId);
			if (child.kind == LEAF_CSF_SLICE != csfSource) {
				throw new IllegalArgumentException("persistent child kind does not match source type");
			}
			// Entry layout: first neighbor, first context, count, source ordinal, u32 source id at
			// 32, u40 reference at 36 and kind at 41, then six zero bytes that the reader requires
			// to stay zero.
			long at = DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * (long) i;
			node.set(LmdbAdjacencyArena.U64_LE, at, child.firstNeighbor);
			node.set(LmdbAdjacencyArena.U64_LE, at + 8, child.firstContext);
			node.set(LmdbAdjacencyArena.U64_LE, at + 16, child.count);
			node.set(LmdbAdjacencyArena.U64_LE, at + 24, child.sourceOrdinal);
			node.set(LmdbAdjacencyArena.U32_LE, at + 32, child.sourceId);
			LmdbAdjacencyArena.writeU40(node, at + 36, child.sourceRef);
			node.set(LmdbAdjacencyArena.U8, at + 41, (byte) child.kind);
			node.set(LmdbAdjacencyArena.U16_LE, at + 42, (short) 0);
			node.set(LmdbAdjacencyArena.U32_LE, at + 44, 0);
		}
		return ref;
	}

	/**
	 * Writes a persistent directory node with a single child and returns its reference.
	 */
	static long writePersistentSingletonNode(LmdbAdjacencyArena target, LmdbAdjacencySourceRegistry registry,
			int level, PersistentChild child, boolean contextsPresent, boolean orderedIntegerDomain) {
		// Same layout as writePersistentNode with one entry, so the header total is simply the
		// child's count.
		long bytes = persistentNodeBytes(1);
		long ref = target.allocateRef(bytes, 8);
		MemorySegment node = target.slice(ref, bytes);
		int tag = CODEC_COMPOSITE | (contextsPresent ? TAG_CONTEXT_PRESENT : 0)
				| (orderedIntegerDomain ? TAG_ORDERED_INTEGER : 0);
		node.set(LmdbAdjacencyArena.U8, 0, (byte) tag);
		node.set(LmdbAdjacencyArena.U8, 1, (byte) PERSISTENT_COMPOSITE_VERSION);
		node.set(LmdbAdjacencyArena.U8, 2, (byte) level);
		node.set(LmdbAdjacencyArena.U8, 3, (byte) 0);
		node.set(LmdbAdjacencyArena.U32_LE, 4, 1);
		node.set(LmdbAdjacencyArena.U64_LE, 8, bytes);
		node.set(LmdbAdjacencyArena.U64_LE, 16, child.count);
		if (child.count < 1 || child.sourceId <= 0
				|| child.sourceRef <= 0L
				|| child.sourceRef > 1099511627775L || child.kind < 0
				|| child.kind > PERSISTENT_CHILD_NODE) {
			throw new IllegalArgumentException("invalid persistent child");
		}
		boolean csfSource = registry.isCsf(child.sourceId);
		if (child.kind == LEAF_CSF_SLICE != csfSource) {
			throw new IllegalArgumentException("persistent child kind does not match source type");
		}
		long at = DIRECTORY_HEADER_BYTES;
		node.set(LmdbAdjacencyArena.U64_LE, at, child.firstNeighbor);
		node.set(LmdbAdjacencyArena.U64_LE, at + 8, child.firstContext);
		node.set(LmdbAdjacencyArena.U64_LE, at + 16, child.count);
		node.set(LmdbAdjacencyArena.U64_LE, at + 24, child.sourceOrdinal);
		node.set(LmdbAdjacencyArena.U32_LE, at + 32, child.sourceId);
		LmdbAdjacencyArena.writeU40(node, at + 36, child.sourceRef);
		node.set(LmdbAdjacencyArena.U8, at + 41, (byte) child.kind);
		node.set(LmdbAdjacencyArena.U16_LE, at + 42, (short) 0);
		node.set(LmdbAdjacencyArena.U32_LE, at + 44, 0);
		return ref;
	}

	/**
	 * Writes a version-1 composite directory over the given leaves and returns its reference.
	 */
	static long writeComposite(LmdbAdjacencyArena target, LmdbAdjacencyArenaCatalog targetCatalog,
			List<SourceSlice> leaves, boolean contextsPresent, boolean orderedIntegerDomain) {
		// Version-1 header: tag, version, two zero bytes, leaf count, byte length and total pairs;
		// the version-2 level byte does not exist here.
		long bytes = compositeBytes(leaves.size());
		long ref = target.allocateRef(bytes, 8);
		MemorySegment directory = target.slice(ref, bytes);
		int tag = CODEC_COMPOSITE | (contextsPresent ? TAG_CONTEXT_PRESENT : 0)
				| (orderedIntegerDomain ? TAG_ORDERED_INTEGER : 0);
		directory.set(LmdbAdjacencyArena.U8, 0, (byte) tag);
		directory.set(LmdbAdjacencyArena.U8, 1, (byte) COMPOSITE_VERSION);
		directory.set(LmdbAdjacencyArena.U16_LE, 2, (short) 0);
		directory.set(LmdbAdjacencyArena.U32_LE, 4, leaves.size());
		directory.set(LmdbAdjacencyArena.U64_LE, 8, bytes);
		// The first pass sums leaf counts for the header; the second assigns each leaf its edge
		// start as the running total, so counts 100, 40 and 7 give starts 0, 100 and 140 and a
		// total of 147.
		long edgeStart = 0;
		for (SourceSlice leaf : leaves) {
			edgeStart = Math.addExact(edgeStart, leaf.count);
		}
		directory.set(LmdbAdjacencyArena.U64_LE, 16, edgeStart);
		edgeStart = 0;
		for (int i = 0; i < leaves.size(); i++) {
			SourceSlice leaf = leaves.get(i);
			long at = DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * (long) i;
			directory.set(LmdbAdjacencyArena.U64_LE, at, leaf.firstNeighbor);
			directory.set(LmdbAdjacencyArena.U64_LE, at + 8, leaf.firstContext);
			directory.set(LmdbAdjacencyArena.U64_LE, at + 16, edgeStart);
			directory.set(LmdbAdjacencyArena.U64_LE, at + 24, leaf.count);
			directory.set(LmdbAdjacencyArena.U64_LE, at + 32, leaf.sourceOrdinal);
			// The target catalog maps the leaf's source catalog and handle to a slot byte, and the
			// 40-bit local reference comes from the leaf's own catalog. Leaves are therefore read
			// as catalog-addressed slices.
			int slot = targetCatalog.slotFor(leaf.catalog, leaf.handle, leaf.kind);
			directory.set(LmdbAdjacencyArena.U8, at + 40, (byte) slot);
			LmdbAdjacencyArena.writeU40(directory, at + 41, leaf.catalog.unpackLocalRef(leaf.handle));
			directory.set(LmdbAdjacencyArena.U8, at + 46, (byte) leaf.kind);
			directory.set(LmdbAdjacencyArena.U8, at + 47, (byte) 0);
			edgeStart += leaf.count;
		}
		return ref;
	}

	/**
	 * Allocates and writes through an arena partition instead of a whole arena.
	 */
	static Encoder writingEncoder(ContextCatalog contexts, LmdbAdjacencyArena.Partition target) {
		return new Encoder(contexts, null, target, null, null);
	}

	/**
	 * Plans the destination allocation for a copy of a run. SMALL_VARINT and BLOCK_FOR runs are copied byte for
	 * byte; all other codecs are decoded and re-encoded.
	 */
	static Encoder.Result planEncodedCopy(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts, long runHandle,
			LmdbAdjacencyArenaSizingPlan target) {
		// Leaf runs keep their exact byte size, so one allocation of encodedBytes is planned.
		// Directories, composites and CSF sources are replayed pair by pair through a planning
		// Encoder, which picks its own layout.
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		if (cursor.codec == CODEC_SMALL_VARINT || cursor.codec == CODEC_BLOCK_FOR) {
			Encoder.Result result = new Encoder.Result();
			result.rootRef = target.allocate(cursor.encodedBytes, 8);
			result.totalBytes = cursor.encodedBytes;
			result.edgeCount = cursor.edgeCount;
			return result;
		}
		return reencode(cursor, contexts, planningEncoder(contexts, target));
	}

	/**
	 * Copies a SMALL_VARINT or BLOCK_FOR run byte for byte into a fresh allocation in the target arena; all other
	 * codecs are decoded and re-encoded.
	 */
	static Encoder.Result writeEncodedCopy(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts, long runHandle,
			LmdbAdjacencyArena target) {
		// A byte copy holds up for SMALL_VARINT and BLOCK_FOR because their bytes contain no
		// references to other allocations, while directories, composites and CSF sources do.
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		if (cursor.codec == CODEC_SMALL_VARINT || cursor.codec == CODEC_BLOCK_FOR) {
			long ref = target.allocateRef(cursor.encodedBytes, 8);
			MemorySegment destination = target.slice(ref, cursor.encodedBytes);
			MemorySegment.copy(cursor.segment, cursor.baseOffset, destination, 0, cursor.encodedBytes);
			Encoder.Result result = new Encoder.Result();
			result.rootRef = ref;
			result.totalBytes = cursor.encodedBytes;
			result.edgeCount = cursor.edgeCount;
			return result;
		}
		return reencode(cursor, contexts, writingEncoder(contexts, target));
	}

	/**
	 * Reads each pair by random access, so nested codecs pay a directory lookup per pair;
	 * contextAt yields raw contexts, which the Encoder maps back to catalog ordinals.
	 */
	private static Encoder.Result reencode(RunCursor cursor, ContextCatalog contexts, Encoder encoder) {
		for (long i = 0; i < cursor.edgeCount; i++) {
			encoder.accept(neighborAt(cursor, i), contextAt(contexts, cursor, i));
		}
		return encoder.finish();
	}

	/**
	 * Heap-backed allocations produced by a preparing encoder. They can be replayed into a sizing plan or written
	 * into an arena, with chunk references patched to the final allocation references.
	 */
	static final class PreparedRun {
		/**
		 * Allocations are kept in the order they were made, and a chunk directory refers only to
		 * earlier ones, so one forward pass can allocate, copy and patch.
		 */
		private final byte[][] allocations;
		private final int rootAllocation;
		private final long totalBytes;
		private final long edgeCount;

		private PreparedRun(byte[][] allocations, int rootAllocation, long totalBytes, long edgeCount) {
			this.allocations = allocations;
			this.rootAllocation = rootAllocation;
			this.totalBytes = totalBytes;
			this.edgeCount = edgeCount;
		}

		long totalBytes() {
			return totalBytes;
		}

		Encoder.Result plan(LmdbAdjacencyArenaSizingPlan target) {
			return replay(target, null);
		}

		Encoder.Result write(LmdbAdjacencyArena target) {
			return replay(null, target);
		}

		/**
		 * refs[i] receives the final reference of allocation i; with a sizing plan nothing is
		 * copied, so nothing needs patching.
		 */
		private Encoder.Result replay(LmdbAdjacencyArenaSizingPlan sizingTarget, LmdbAdjacencyArena writingTarget) {
			long[] refs = new long[allocations.length];
			for (int i = 0; i < allocations.length; i++) {
				byte[] allocation = allocations[i];
				long ref = sizingTarget != null
						? sizingTarget.allocate(allocation.length, 8)
						: writingTarget.allocateRef(allocation.length, 8);
				refs[i] = ref;
				if (writingTarget != null) {
					MemorySegment source = MemorySegment.ofArray(allocation);
					MemorySegment destination = writingTarget.slice(ref, allocation.length);
					MemorySegment.copy(source, 0, destination, 0, allocation.length);
					// Patching reads the prepared reference from the heap array and overwrites the
					// 40-bit field only in the destination, leaving the heap arrays as they were
					// for another replay.
					patchPreparedReferences(source, destination, refs, i);
				}
			}
			Encoder.Result result = new Encoder.Result();
			result.totalBytes = totalBytes;
			result.rootRef = refs[rootAllocation];
			result.edgeCount = edgeCount;
			return result;
		}

		/**
		 * Only chunk directories hold allocation references here. Each entry's 40-bit field at
		 * offset 33 carries a 1-based prepared reference, so 3 selects allocation index 2, which
		 * must already have a final reference in refs.
		 */
		private static void patchPreparedReferences(MemorySegment source, MemorySegment destination, long[] refs,
				int allocationIndex) {
			// Masking with 3 keeps the codec bits and drops the flag bits.
			int codec = Byte.toUnsignedInt(source.get(LmdbAdjacencyArena.U8, 0)) & 3;
			if (codec != CODEC_CHUNK_DIRECTORY) {
				return;
			}
			int chunks = source.get(LmdbAdjacencyArena.U32_LE, 4);
			for (int i = 0; i < chunks; i++) {
				long at = DIRECTORY_HEADER_BYTES + DIRECTORY_ENTRY_BYTES * (long) i + 33;
				long preparedRef = LmdbAdjacencyArena.readU40(source, at);
				int childAllocation = Math.toIntExact(preparedRef - 1);
				if (childAllocation < 0 || childAllocation >= allocationIndex) {
					throw new IllegalStateException(
							"prepared chunk reference does not select an earlier allocation: " + preparedRef);
				}
				LmdbAdjacencyArena.writeU40(destination, at, refs[childAllocation]);
			}
		}
	}

	/**
	 * Grows its array of heap allocations by doubling, starting at four. References are index + 1,
	 * so the first allocation is reference 1.
	 */
	private static final class PreparedRunBuilder {
		private byte[][] allocations = new byte[4][];
		private int size;

		long allocate(long bytes) {
			// Heap arrays are int-indexed, so a larger allocation cannot be staged.
			if (bytes > Integer.MAX_VALUE) {
				throw new IllegalStateException("prepared run allocation exceeds heap array limit: " + bytes);
			}
			if (size == allocations.length) {
				allocations = Arrays.copyOf(allocations, allocations.length * 2);
			}
			allocations[size] = new byte[Math.toIntExact(bytes)];
			return ++size;
		}

		MemorySegment slice(long preparedRef, long bytes) {
			int index = Math.toIntExact(preparedRef - 1);
			// The length check makes slice fail when the Encoder asks for a view of a different
			// size than it allocated.
			if (index < 0 || index >= size || allocations[index].length != bytes) {
				throw new IllegalArgumentException("invalid prepared allocation reference: " + preparedRef);
			}
			return MemorySegment.ofArray(allocations[index]);
		}

		PreparedRun finish(long preparedRootRef, long totalBytes, long edgeCount) {
			int root = Math.toIntExact(preparedRootRef - 1);
			if (root < 0 || root >= size) {
				throw new IllegalStateException("prepared root does not select an allocation: " + preparedRootRef);
			}
			// Trims the outer array to the allocations actually made; Arrays.copyOf copies only
			// the outer array, so the byte arrays are shared with the PreparedRun.
			return new PreparedRun(Arrays.copyOf(allocations, size), root, totalBytes, edgeCount);
		}
	}

	/**
	 * Buffers pairs in parallel neighbor and ordinal arrays. The factories set at most one of
	 * target, partitionTarget, sizingTarget and preparedTarget, which decides whether emitted runs
	 * are only counted, allocated, or allocated and written.
	 */
	static final class Encoder {
		private final ContextCatalog contexts;
		private final LmdbAdjacencyArena target;
		private final LmdbAdjacencyArena.Partition partitionTarget;
		private final LmdbAdjacencyArenaSizingPlan sizingTarget;
		private final PreparedRunBuilder preparedTarget;
		private long[] neighbors = new long[16];
		private long[] ordinals = new long[16];
		private int count;
		/**
		 * The previous accepted pair, kept only for the strict ascending check.
		 */
		private long lastNeighbor;
		private long lastRawContext;
		/**
		 * Set once a pair has been accepted; finish throws while it is still false.
		 */
		private boolean any;
		/**
		 * Set by the first non-zero raw context. It adds the context section and flag to runs
		 * emitted from then on; runs already emitted keep the layout they were written with.
		 */
		private boolean anyContext;
		/**
		 * Cleared by the first neighbor that ValueIds.isOrderedInteger rejects; runs emitted while
		 * it is still true get TAG_ORDERED_INTEGER.
		 */
		private boolean allOrderedInteger = true;
		private long totalBytes;

		/**
		 * After switchToChunked, neighbors and ordinals hold only the open chunk. The arrays below
		 * record one entry per closed chunk, and chunkEdgeStart counts the pairs already in closed
		 * chunks.
		 */
		private boolean chunked;
		private long chunkEdgeStart;
		private long[] chunkFirstNeighbor = new long[16];
		private long[] chunkFirstRawContext = new long[16];
		private long[] chunkEdgeStarts = new long[16];
		private long[] chunkEdgeCounts = new long[16];
		private long[] chunkRefs = new long[16];
		private int chunkCount;

		Encoder(ContextCatalog contexts, LmdbAdjacencyArena target) {
			this(contexts, target, null, null, null);
		}

		private Encoder(ContextCatalog contexts, LmdbAdjacencyArena target,
				LmdbAdjacencyArena.Partition partitionTarget, LmdbAdjacencyArenaSizingPlan sizingTarget,
				PreparedRunBuilder preparedTarget) {
			this.contexts = contexts;
			this.target = target;
			this.partitionTarget = partitionTarget;
			this.sizingTarget = sizingTarget;
			this.preparedTarget = preparedTarget;
		}

		/**
		 * rootRef is 0 when the encoder has no target, and preparedRun is set only by a preparing
		 * encoder; totalBytes counts every allocation, chunks and directory included.
		 */
		static final class Result {
			long totalBytes;
			long rootRef;
			long edgeCount;
			PreparedRun preparedRun;
		}

		/**
		 * Non-chunked input becomes one ordinary run. Chunked input first closes the trailing
		 * chunk and writes the directory last, so every chunk reference exists before it is
		 * recorded.
		 */
		Result finish() {
			Result result = new Result();
			if (!any) {
				throw new IllegalArgumentException("a run must contain at least one incidence");
			}
			if (!chunked) {
				result.edgeCount = count;
				result.rootRef = emitOrdinaryRun(neighbors, ordinals, 0, count);
			} else {
				if (count > 0) {
					closeChunk();
				}
				result.edgeCount = chunkEdgeStart;
				result.rootRef = emitDirectory();
			}
			result.totalBytes = totalBytes;
			if (preparedTarget != null) {
				result.preparedRun = preparedTarget.finish(result.rootRef, result.totalBytes, result.edgeCount);
			}
			return result;
		}

		/**
		 * Pairs must be strictly ascending by unsigned neighbor, then unsigned raw context; a
		 * duplicate or out-of-order pair throws before any state changes.
		 */
		void accept(long neighbor, long rawContext) {
			if (any) {
				int cmp = comparePairsUnsigned(lastNeighbor, lastRawContext, neighbor, rawContext);
				if (cmp >= 0) {
					throw new IllegalStateException("pairs must be strictly unsigned ascending: ("
							+ Long.toUnsignedString(neighbor) + ", " + Long.toUnsignedString(rawContext)
							+ ") does not follow (" + Long.toUnsignedString(lastNeighbor) + ", "
							+ Long.toUnsignedString(lastRawContext) + ")");
				}
			}
			long ordinal = 0;
			// Raw context 0 is stored as ordinal 0, meaning no context; any other raw context must
			// have a positive catalog ordinal or the pair is refused.
			if (rawContext != 0L) {
				ordinal = contexts.ordinalForRaw(rawContext);
				if (ordinal <= 0L) {
					throw new IllegalArgumentException("raw context has no catalog ordinal: "
							+ Long.toUnsignedString(rawContext));
				}
				anyContext = true;
			}
			if (!ValueIds.isOrderedInteger(neighbor)) {
				allOrderedInteger = false;
			}
			lastNeighbor = neighbor;
			lastRawContext = rawContext;
			any = true;

			// A full chunk is closed before the next incidence is stored.
			if (chunked && count >= CHUNK_TARGET_EDGES) {
				closeChunk();
			}
			appendPair(neighbor, ordinal);
			// The switch happens when the buffer reaches 1048576 pairs; switchToChunked then
			// replays them, closing 15 chunks of 65536 and leaving the sixteenth full but open.
			if (!chunked && count > BLOCK_FOR_MAX_EDGES) {
				switchToChunked();
			}
		}

		/**
		 * Both arrays grow together by doubling, so each index addresses a matching neighbor and
		 * ordinal.
		 */
		private void appendPair(long neighbor, long ordinal) {
			if (count == neighbors.length) {
				int newLength = Math.multiplyExact(neighbors.length, 2);
				neighbors = Arrays.copyOf(neighbors, newLength);
				ordinals = Arrays.copyOf(ordinals, newLength);
			}
			neighbors[count] = neighbor;
			ordinals[count] = ordinal;
			count++;
		}

		/**
		 * Replaces the buffers with fixed 65536-slot arrays and replays the buffered pairs under
		 * the same close-before-append rule, so chunk boundaries fall at multiples of 65536 from
		 * the first pair.
		 */
		private void switchToChunked() {
			chunked = true;
			long[] bufferedNeighbors = neighbors;
			long[] bufferedOrdinals = ordinals;
			int buffered = count;
			neighbors = new long[(int) CHUNK_TARGET_EDGES];
			ordinals = new long[(int) CHUNK_TARGET_EDGES];
			count = 0;
			chunkEdgeStart = 0;
			for (int i = 0; i < buffered; i++) {
				if (count >= CHUNK_TARGET_EDGES) {
					closeChunk();
				}
				appendPair(bufferedNeighbors[i], bufferedOrdinals[i]);
			}
		}

		/**
		 * The chunk's encoded size is measured as the growth of totalBytes, which works even when
		 * nothing is allocated; a chunk above 64 MiB throws.
		 */
		private void closeChunk() {
			long chunkBytesBefore = totalBytes;
			long ref = emitOrdinaryRun(neighbors, ordinals, 0, count);
			long chunkBytes = totalBytes - chunkBytesBefore;
			if (chunkBytes > CHUNK_TARGET_BYTES) {
				throw new IllegalStateException("chunk of " + count + " incidences encoded to "
						+ chunkBytes + " bytes, above the " + CHUNK_TARGET_BYTES + "-byte target");
			}
			// The directory fence is the chunk's first pair; recordChunk converts its ordinal back
			// to a raw context.
			recordChunk(neighbors[0], ordinals[0], chunkEdgeStart, count, ref);
			chunkEdgeStart += count;
			count = 0;
		}

		/**
		 * The five chunk arrays grow together; a zero ordinal is recorded as raw context 0 without
		 * a catalog lookup.
		 */
		private void recordChunk(long firstNeighbor, long firstOrdinal, long edgeStart, long edgeCount,
				long ref) {
			if (chunkCount == chunkRefs.length) {
				int newLength = Math.multiplyExact(chunkRefs.length, 2);
				chunkFirstNeighbor = Arrays.copyOf(chunkFirstNeighbor, newLength);
				chunkFirstRawContext = Arrays.copyOf(chunkFirstRawContext, newLength);
				chunkEdgeStarts = Arrays.copyOf(chunkEdgeStarts, newLength);
				chunkEdgeCounts = Arrays.copyOf(chunkEdgeCounts, newLength);
				chunkRefs = Arrays.copyOf(chunkRefs, newLength);
			}
			chunkFirstNeighbor[chunkCount] = firstNeighbor;
			chunkFirstRawContext[chunkCount] = firstOrdinal == 0L
					? 0L
					: contexts.rawForOrdinal(firstOrdinal);
			chunkEdgeStarts[chunkCount] = edgeStart;
			chunkEdgeCounts[chunkCount] = edgeCount;
			chunkRefs[chunkCount] = ref;
			chunkCount++;
		}

		/**
		 * Flags are read at emission time, so a run carries the context and ordered-integer state
		 * seen up to that point.
		 */
		private int tagByte(int codec) {
			int tag = codec;
			if (anyContext) {
				tag |= TAG_CONTEXT_PRESENT;
			}
			if (allOrderedInteger) {
				tag |= TAG_ORDERED_INTEGER;
			}
			return tag;
		}

		/**
		 * Up to 15 pairs become SMALL_VARINT, anything longer BLOCK_FOR.
		 */
		private long emitOrdinaryRun(long[] neighbors, long[] ordinals, int from, int count) {
			if (count <= SMALL_MAX_EDGES) {
				return emitSmallVarint(neighbors, ordinals, from, count);
			}
			return emitBlockFor(neighbors, ordinals, from, count);
		}

		/**
		 * Sizes the payload first so the allocation is exact. The first neighbor is a varint of
		 * its value, each later neighbor a varint of its difference from the one before, followed,
		 * when any context was seen, by one varint per context ordinal. An 8-byte header is added
		 * and the total is rounded up to 8, so 8 + 5 + 3 gives 16.
		 */
		private long emitSmallVarint(long[] neighbors, long[] ordinals, int from, int count) {
			int neighborByteLength = Varint.calcLengthUnsigned(neighbors[from]);
			for (int i = 1; i < count; i++) {
				neighborByteLength += Varint.calcLengthUnsigned(neighbors[from + i] - neighbors[from + i - 1]);
			}
			int contextByteLength = 0;
			if (anyContext) {
				for (int i = 0; i < count; i++) {
					contextByteLength += Varint.calcLengthUnsigned(ordinals[from + i]);
				}
			}
			long bytes = alignUp(8L + neighborByteLength + contextByteLength, 8L);
			totalBytes = Math.addExact(totalBytes, bytes);
			// With no target the reference is 0 and only totalBytes grows; with a sizing plan the
			// reference is real but nothing is written.
			if (!allocates()) {
				return 0L;
			}
			long ref = allocateRef(bytes);
			if (!writes()) {
				return ref;
			}
			MemorySegment slice = slice(ref, bytes);
			slice.set(LmdbAdjacencyArena.U8, 0, (byte) tagByte(CODEC_SMALL_VARINT));
			// The header keeps the count in one byte and both section lengths in 16 bits; readers
			// find the context section at 8 plus the neighbor length.
			slice.set(LmdbAdjacencyArena.U8, 1, (byte) count);
			slice.set(LmdbAdjacencyArena.U16_LE, 2, (short) neighborByteLength);
			slice.set(LmdbAdjacencyArena.U16_LE, 4, (short) contextByteLength);
			slice.set(LmdbAdjacencyArena.U16_LE, 6, (short) 0);
			long cursor = writeUnsigned(slice, 8, neighbors[from]);
			for (int i = 1; i < count; i++) {
				cursor = writeUnsigned(slice, cursor, neighbors[from + i] - neighbors[from + i - 1]);
			}
			if (anyContext) {
				for (int i = 0; i < count; i++) {
					cursor = writeUnsigned(slice, cursor, ordinals[from + i]);
				}
			}
			// The bytes written must match the sizes predicted from Varint, or the header lengths
			// would point into the wrong place.
			long emitted = cursor - 8;
			long predicted = (long) neighborByteLength + contextByteLength;
			if (emitted != predicted) {
				throw new IllegalStateException("predicted SMALL_VARINT payload " + predicted
						+ " differs from written " + emitted);
			}
			return ref;
		}

		/**
		 * The lead byte selects the form. 0 to 240 is the value itself. 241 to 2287 uses a lead of
		 * 241 to 248 holding the high bits of value - 240 plus one low byte, so 300 becomes 241
		 * then 60. 2288 to 67823 uses lead 249 and two big-endian bytes of value - 2288. Larger
		 * values use lead 247 + n and n big-endian bytes, with n from Varint.calcLengthUnsigned
		 * minus one.
		 */
		private static long writeUnsigned(MemorySegment target, long at, long value) {
			// Negative longs are refused, so values with the top bit set cannot be written as
			// varints.
			if (value < 0) {
				throw new IllegalArgumentException("negative value cannot be encoded as varint: " + value);
			}
			if (value <= 240) {
				target.set(LmdbAdjacencyArena.U8, at, (byte) value);
				return at + 1;
			}
			if (value <= 2287) {
				long adjusted = value - 240;
				target.set(LmdbAdjacencyArena.U8, at, (byte) ((adjusted >>> 8) + 241));
				target.set(LmdbAdjacencyArena.U8, at + 1, (byte) adjusted);
				return at + 2;
			}
			if (value <= 67823) {
				long adjusted = value - 2288;
				target.set(LmdbAdjacencyArena.U8, at, (byte) 249);
				target.set(LmdbAdjacencyArena.U8, at + 1, (byte) (adjusted >>> 8));
				target.set(LmdbAdjacencyArena.U8, at + 2, (byte) adjusted);
				return at + 3;
			}
			int payloadBytes = Varint.calcLengthUnsigned(value) - 1;
			target.set(LmdbAdjacencyArena.U8, at, (byte) (247 + payloadBytes));
			for (int i = payloadBytes - 1; i >= 0; i--) {
				target.set(LmdbAdjacencyArena.U8, at + payloadBytes - i,
						(byte) (value >>> (i * 8)));
			}
			return at + payloadBytes + 1;
		}

		/**
		 * Splits the pairs into 128-lane blocks and sizes each block before allocating. For 300
		 * pairs, blocks = (300 + 127) >>> 7 = 3, the offset table has 4 entries, the header is
		 * alignUp(24 + 16, 8) = 40 bytes, and the last block holds 44 lanes.
		 */
		private long emitBlockFor(long[] neighbors, long[] ordinals, int from, int count) {
			int blockCount = (count + BLOCK_LANES - 1) >>> BLOCK_SHIFT;
			long headerBytes = alignUp(BLOCK_HEADER_BYTES + 4L * (blockCount + 1L), 8L);
			long payloadBytes = 0L;
			for (int b = 0; b < blockCount; b++) {
				payloadBytes += blockBytes(neighbors, ordinals, from + (b << BLOCK_SHIFT),
						Math.min(BLOCK_LANES, count - (b << BLOCK_SHIFT)));
			}
			// Block offsets are written as 32-bit fields, so the payload must stay below 2^31
			// bytes.
			if (payloadBytes > Integer.MAX_VALUE) {
				throw new IllegalStateException("block payload exceeds u32: " + payloadBytes);
			}
			long bytes = Math.addExact(headerBytes, payloadBytes);
			// Chunks are bounded separately when they are closed.
			if (bytes > ORDINARY_RUN_MAX_BYTES && !chunked) {
				throw new IllegalStateException("ordinary run encoded to " + bytes
						+ " bytes, above the 64-MiB bound");
			}
			totalBytes = Math.addExact(totalBytes, bytes);
			if (!allocates()) {
				return 0L;
			}
			long ref = allocateRef(bytes);
			if (!writes()) {
				return ref;
			}
			MemorySegment slice = slice(ref, bytes);
			slice.set(LmdbAdjacencyArena.U8, 0, (byte) tagByte(CODEC_BLOCK_FOR));
			slice.set(LmdbAdjacencyArena.U8, 1, (byte) BLOCK_SHIFT);
			slice.set(LmdbAdjacencyArena.U16_LE, 2, (short) 0);
			slice.set(LmdbAdjacencyArena.U32_LE, 4, 0);
			slice.set(LmdbAdjacencyArena.U64_LE, 8, count);
			slice.set(LmdbAdjacencyArena.U32_LE, 16, blockCount);
			slice.set(LmdbAdjacencyArena.U32_LE, 20, (int) payloadBytes);
			long payloadStart = headerBytes;
			long offset = 0;
			for (int b = 0; b < blockCount; b++) {
				// Table entry b is the block's start relative to the payload; the extra final
				// entry holds the payload length, so each block's end is the next entry.
				slice.set(LmdbAdjacencyArena.U32_LE, BLOCK_HEADER_BYTES + 4L * b, (int) offset);
				int lanes = Math.min(BLOCK_LANES, count - (b << BLOCK_SHIFT));
				offset += writeBlock(slice, payloadStart + offset, neighbors, ordinals, from + (b << BLOCK_SHIFT),
						lanes);
			}
			slice.set(LmdbAdjacencyArena.U32_LE, BLOCK_HEADER_BYTES + 4L * blockCount, (int) offset);
			if (offset != payloadBytes) {
				throw new IllegalStateException("predicted block payload " + payloadBytes
						+ " differs from written " + offset);
			}
			return ref;
		}

		/**
		 * Block size is a 12-byte prefix (lane count, two widths, a zero byte, the u64 neighbor
		 * base) plus packed neighbor lanes, plus an 8-byte context base and packed context lanes
		 * when contexts exist, rounded up to 8. For 128 lanes of width 15 that is 12 + 240 = 252,
		 * rounded to 256.
		 */
		private long blockBytes(long[] neighbors, long[] ordinals, int from, int lanes) {
			int neighborWidth = neighborWidth(neighbors, from, lanes);
			long bytes = 12L + packedBytes(lanes, neighborWidth);
			if (anyContext) {
				bytes += 8L + packedBytes(lanes, contextWidth(ordinals, from, lanes));
			}
			return alignUp(bytes, 8L);
		}

		/**
		 * Must produce exactly the layout blockBytes measured. The neighbor base is the first
		 * neighbor, since neighbors ascend, and the context base is the unsigned minimum ordinal.
		 */
		private long writeBlock(MemorySegment slice, long at, long[] neighbors, long[] ordinals, int from,
				int lanes) {
			int neighborWidth = neighborWidth(neighbors, from, lanes);
			int contextWidth = anyContext ? contextWidth(ordinals, from, lanes) : 0;
			// Storing the lane count minus one lets 128 lanes fit in one byte.
			slice.set(LmdbAdjacencyArena.U8, at, (byte) (lanes - 1));
			slice.set(LmdbAdjacencyArena.U8, at + 1, (byte) neighborWidth);
			slice.set(LmdbAdjacencyArena.U8, at + 2, (byte) contextWidth);
			slice.set(LmdbAdjacencyArena.U8, at + 3, (byte) 0);
			long neighborBase = neighbors[from];
			slice.set(LmdbAdjacencyArena.U64_LE, at + 4, neighborBase);
			long cursor = at + 12L;
			if (anyContext) {
				long contextBase = unsignedMin(ordinals, from, lanes);
				slice.set(LmdbAdjacencyArena.U64_LE, cursor, contextBase);
				cursor += 8L;
				cursor = writeLanes(slice, cursor, neighbors, from, lanes, neighborBase, neighborWidth);
				cursor = writeLanes(slice, cursor, ordinals, from, lanes, contextBase, contextWidth);
			}
			else {
				cursor = writeLanes(slice, cursor, neighbors, from, lanes, neighborBase, neighborWidth);
			}
			return alignUp(cursor - at, 8L);
		}

		/**
		 * Packs each value minus base into width bits, lowest bits first, ORing into the existing
		 * words, so the target words are expected to hold zero beforehand. A lane crossing a word
		 * boundary, such as width 15 at bit 60, puts its low 4 bits in one word and the other 11
		 * in the next.
		 */
		private static long writeLanes(MemorySegment slice, long at, long[] values, int from, int lanes,
				long base, int width) {
			if (width == 0) {
				return at;
			}
			long wordCount = packedBytes(lanes, width) / 8L;
			for (int i = 0; i < lanes; i++) {
				long delta = values[from + i] - base;
				long bitPos = (long) i * width;
				long wordIndex = bitPos >>> 6;
				int bitOffset = (int) (bitPos & 63);
				long word = slice.get(LmdbAdjacencyArena.U64_LE, at + wordIndex * 8L);
				word |= delta << bitOffset;
				slice.set(LmdbAdjacencyArena.U64_LE, at + wordIndex * 8L, word);
				if (bitOffset + width > 64) {
					long next = slice.get(LmdbAdjacencyArena.U64_LE, at + (wordIndex + 1) * 8L);
					next |= delta >>> (64 - bitOffset);
					slice.set(LmdbAdjacencyArena.U64_LE, at + (wordIndex + 1) * 8L, next);
				}
			}
			return at + wordCount * 8L;
		}

		/**
		 * Neighbors in a block ascend, so the largest delta is last minus first; neighbors from
		 * 1000 to 1300 give delta 300 and width 9.
		 */
		private static int neighborWidth(long[] neighbors, int from, int lanes) {
			long maxDelta = neighbors[from + lanes - 1] - neighbors[from];
			return bitsFor(maxDelta);
		}

		/**
		 * Ordinals are not ordered within a block, so the base is their unsigned minimum and the
		 * width covers the largest unsigned distance from it.
		 */
		private static int contextWidth(long[] ordinals, int from, int lanes) {
			long base = unsignedMin(ordinals, from, lanes);
			long maxDelta = 0L;
			for (int i = 0; i < lanes; i++) {
				long delta = ordinals[from + i] - base;
				if (Long.compareUnsigned(delta, maxDelta) > 0) {
					maxDelta = delta;
				}
			}
			return bitsFor(maxDelta);
		}

		/**
		 * Header of 24 bytes plus 40 per chunk. Every entry is written with slot 255, so chunks
		 * are looked up in whatever slot the directory itself resolves from.
		 */
		private long emitDirectory() {
			long bytes = DIRECTORY_HEADER_BYTES + DIRECTORY_ENTRY_BYTES * (long) chunkCount;
			totalBytes = Math.addExact(totalBytes, bytes);
			if (!allocates()) {
				return 0L;
			}
			long ref = allocateRef(bytes);
			if (!writes()) {
				return ref;
			}
			MemorySegment slice = slice(ref, bytes);
			slice.set(LmdbAdjacencyArena.U8, 0, (byte) tagByte(CODEC_CHUNK_DIRECTORY));
			slice.set(LmdbAdjacencyArena.U8, 1, (byte) 0);
			slice.set(LmdbAdjacencyArena.U16_LE, 2, (short) 0);
			slice.set(LmdbAdjacencyArena.U32_LE, 4, chunkCount);
			slice.set(LmdbAdjacencyArena.U64_LE, 8, bytes);
			slice.set(LmdbAdjacencyArena.U64_LE, 16, chunkEdgeStart);
			for (int i = 0; i < chunkCount; i++) {
				long at = DIRECTORY_HEADER_BYTES + DIRECTORY_ENTRY_BYTES * (long) i;
				slice.set(LmdbAdjacencyArena.U64_LE, at, chunkFirstNeighbor[i]);
				slice.set(LmdbAdjacencyArena.U64_LE, at + 8, chunkFirstRawContext[i]);
				slice.set(LmdbAdjacencyArena.U64_LE, at + 16, chunkEdgeStarts[i]);
				slice.set(LmdbAdjacencyArena.U64_LE, at + 24, chunkEdgeCounts[i]);
				slice.set(LmdbAdjacencyArena.U8, at + 32, (byte) CHUNK_SLOT_SELF);
				LmdbAdjacencyArena.writeU40(slice, at + 33, chunkRefs[i]);
				slice.set(LmdbAdjacencyArena.U16_LE, at + 38, (short) 0);
			}
			return ref;
		}

		/**
		 * A sizing plan allocates without writing, so allocates() and writes() differ only for it.
		 */
		private boolean allocates() {
			return target != null || partitionTarget != null || sizingTarget != null || preparedTarget != null;
		}

		private boolean writes() {
			return target != null || partitionTarget != null || preparedTarget != null;
		}

		/**
		 * The checks follow the factories, which set at most one target; a prepared reference is a
		 * 1-based heap allocation index.
		 */
		private long allocateRef(long bytes) {
			if (target != null) {
				return target.allocateRef(bytes, 8);
			}
			if (partitionTarget != null) {
				return partitionTarget.allocateRef(bytes, 8);
			}
			return sizingTarget != null ? sizingTarget.allocate(bytes, 8) : preparedTarget.allocate(bytes);
		}

		/**
		 * Called only when writes() is true, so a sizing plan never reaches it.
		 */
		private MemorySegment slice(long ref, long bytes) {
			if (target != null) {
				return target.slice(ref, bytes);
			}
			return partitionTarget != null ? partitionTarget.slice(ref, bytes) : preparedTarget.slice(ref, bytes);
		}
	}

	// Reusable resolved view of a run. The lazily created child cursor is reused for nested lookups.
	static final class RunCursor {
		/**
		 * memory holds the arena view filled by resolve; csf holds the row cursor used when the
		 * codec is PAGED_CSF.
		 */
		private final LmdbAdjacencyArena.ReadCursor memory = new LmdbAdjacencyArena.ReadCursor();
		private final ImmutablePagedQuadCsfIndex.RowCursor csf = new ImmutablePagedQuadCsfIndex.RowCursor();
		private LmdbAdjacencyArenaCatalog catalog;
		/**
		 * Long.MIN_VALUE means no cached handle, so the resolve cache check never matches a fresh
		 * or registry-resolved cursor.
		 */
		private long runHandle = Long.MIN_VALUE;
		/**
		 * Raw context bound at resolve time, -1 for none; composite and persistent children
		 * inherit it, and the context-candidate searches read it.
		 */
		private long boundContext = -1L;
		/**
		 * True after resolveContextMetadata, after resolving a composite leaf and after any
		 * registry resolve. For CSF sources it makes resolve use resolveContextSlice and, with a
		 * bound context, routes lowerBound through the candidate search.
		 */
		private boolean sourceOrdinals;
		/**
		 * Exclusive end of the region last returned by nextContextCandidate.
		 */
		private long contextCandidateEnd;
		private int arenaSlot;
		private MemorySegment segment;
		private long baseOffset;
		private int tag;
		private int codec;
		private boolean contextsPresent;
		private long edgeCount;
		/**
		 * BLOCK_FOR block count, absolute segment offset of the payload and payload length.
		 */
		private long blockCount;
		private long blockPayloadStart;
		private long blockPayloadBytes;
		private long encodedBytes;
		/**
		 * Absolute end of the block most recently located by blockPayloadAt; validateBlockLayout
		 * checks against it, so blockPayloadAt must run first.
		 */
		private long currentBlockEnd;
		private LmdbAdjacencySourceRegistry registry;
		private int persistentSourceId;
		private int compositeVersion;
		private int persistentLevel;
		/**
		 * A single nested cursor, so a nested lookup stays valid only until the next lookup
		 * through the same parent.
		 */
		private RunCursor child;

		long edgeCount() {
			return edgeCount;
		}

		long contextCandidateEnd() {
			return contextCandidateEnd;
		}

		/**
		 * Binds the resolved run to one lane of the native batch. CSF rows pass their first page
		 * address and first local row; other runs pass the address of their encoded header with a
		 * zero start. The cursor must hold a resolved run with at least one pair.
		 */
		void borrow(long kernelHandle, BorrowedFactorBatch target, int lane) {
			if (edgeCount <= 0L) {
				throw new IllegalStateException("unresolved borrowed run");
			}
			if (codec == CODEC_PAGED_CSF) {
				long address = csf.firstPageAddress();
				target.bindNative(lane, csf.singlePageRow() ? (byte) 3 : (byte) 4, address, kernelHandle,
						csf.firstLocalRow(), edgeCount);
			} else {
				target.bindNative(lane, (byte) 4, segment.address() + baseOffset,
						kernelHandle, 0, edgeCount);
			}
		}

		/**
		 * For non-CSF runs, copies up to maximum neighbors from offset into scratch and collapses
		 * equal adjacent neighbors into one value with a weight; neighbors 5, 5 and 7 give values
		 * 5 and 7 with weights 2 and 1. Returns the number of values written.
		 */
		int copyBorrowedFibers(ContextCatalog contexts, long offset, int maximum, long[] values, long[] weights,
				long[] scratch) {
			if (codec == CODEC_PAGED_CSF) {
				return csf.copyFibers(offset, maximum, values, weights);
			}
			int got = copy(contexts, this, offset, (int) Math.min(maximum, edgeCount - offset),
					scratch, 0, null, 0);
			int out = 0;
			for (int i = 0; i < got;) {
				long value = scratch[i];
				int start = i++;
				while (i < got && scratch[i] == value) {
					i++;
				}
				values[out] = value;
				weights[out++] = i - start;
			}
			return out;
		}

		/**
		 * Identity comparison on catalog and handle; bound context and mode are compared
		 * separately in resolve.
		 */
		private boolean resolves(LmdbAdjacencyArenaCatalog catalog, long runHandle) {
			return this.catalog == catalog && this.runHandle == runHandle;
		}

		private RunCursor child() {
			if (child == null) {
				child = new RunCursor();
			}
			return child;
		}
	}

	/**
	 * Sequential reader for one run; reset must be called before next. BLOCK_FOR runs are decoded
	 * lane by lane with the current block's metadata cached, composite and CSF runs are
	 * bulk-copied 1024 pairs at a time, and SMALL_VARINT runs and chunk directories use random
	 * access per ordinal.
	 */
	static final class PairCursor {
		private static final int BULK_BUFFER_PAIRS = 1024;

		private final RunCursor run = new RunCursor();
		private final long[] bufferedNeighbors = new long[BULK_BUFFER_PAIRS];
		private final long[] bufferedContexts = new long[BULK_BUFFER_PAIRS];
		private ContextCatalog contexts;
		private long ordinal;
		private int bufferedIndex;
		private int bufferedCount;
		private long neighbor;
		private long context;

		/**
		 * -1 forces prepareBlock on the first BLOCK_FOR read after reset.
		 */
		private long currentBlockIndex = -1L;
		private int currentBlockLanes;
		private int currentNeighborWidth;
		private int currentContextWidth;
		private long currentNeighborBase;
		private long currentContextBase;
		private long currentNeighborLanesAt;
		private long currentContextLanesAt;

		void reset(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts, long runHandle) {
			resolve(catalog, runHandle, run);
			this.contexts = contexts;
			ordinal = 0L;
			bufferedIndex = 0;
			bufferedCount = 0;
			currentBlockIndex = -1L;
		}

		long edgeCount() {
			return run.edgeCount;
		}

		/**
		 * Returns false once all edgeCount pairs have been read; otherwise fills neighbor and
		 * context and advances by one.
		 */
		boolean next() {
			if (ordinal >= run.edgeCount) {
				return false;
			}
			if (run.codec == CODEC_BLOCK_FOR) {
				readBlockPair();
			} else if (run.codec == CODEC_COMPOSITE || run.codec == CODEC_PAGED_CSF) {
				if (bufferedIndex == bufferedCount) {
					bufferedCount = copy(contexts, run, ordinal,
							(int) Math.min(BULK_BUFFER_PAIRS, run.edgeCount - ordinal),
							bufferedNeighbors, 0, bufferedContexts, 0);
					bufferedIndex = 0;
					// A zero-length bulk copy would leave the cursor stuck at the same ordinal, so
					// it throws.
					if (bufferedCount == 0) {
						throw new IllegalStateException("bulk pair cursor made no progress");
					}
				}
				neighbor = bufferedNeighbors[bufferedIndex];
				context = bufferedContexts[bufferedIndex++];
			} else {
				neighbor = neighborAt(run, ordinal);
				context = contextAt(contexts, run, ordinal);
			}
			ordinal++;
			return true;
		}

		long neighbor() {
			return neighbor;
		}

		long context() {
			return context;
		}

		/**
		 * Ordinal 300 is block 300 >>> 7 = 2 and lane 300 & 127 = 44; the block header is read
		 * again only when the block changes.
		 */
		private void readBlockPair() {
			long blockIndex = ordinal >>> BLOCK_SHIFT;
			if (currentBlockIndex != blockIndex) {
				prepareBlock(blockIndex);
			}
			int lane = (int) (ordinal & (BLOCK_LANES - 1));
			if (lane >= currentBlockLanes) {
				throw new IllegalStateException("lane out of range: " + lane + " of " + currentBlockLanes);
			}
			neighbor = currentNeighborBase + readLane(run.segment, currentNeighborLanesAt, lane,
					currentNeighborWidth);
			if (!run.contextsPresent) {
				context = 0L;
				return;
			}
			long contextOrdinal = currentContextBase + readLane(run.segment, currentContextLanesAt, lane,
					currentContextWidth);
			// Ordinal 0 maps to raw context 0 without a catalog lookup.
			context = contextOrdinal == 0L ? 0L : contexts.rawForOrdinal(contextOrdinal);
		}

		/**
		 * blockPayloadAt runs first because it sets the block end that validateBlockLayout checks.
		 * Neighbor lanes start after the 12-byte prefix, or after 20 bytes when a context base is
		 * present; context lanes follow the neighbor lanes.
		 */
		private void prepareBlock(long blockIndex) {
			long blockAt = blockPayloadAt(run, blockIndex);
			validateBlockLayout(run, blockAt);
			currentBlockLanes = Byte.toUnsignedInt(run.segment.get(LmdbAdjacencyArena.U8, blockAt)) + 1;
			currentNeighborWidth = Byte.toUnsignedInt(run.segment.get(LmdbAdjacencyArena.U8, blockAt + 1));
			currentContextWidth = Byte.toUnsignedInt(run.segment.get(LmdbAdjacencyArena.U8, blockAt + 2));
			currentNeighborBase = run.segment.get(LmdbAdjacencyArena.U64_LE, blockAt + 4);
			currentNeighborLanesAt = blockAt + (run.contextsPresent ? 20 : 12);
			if (run.contextsPresent) {
				currentContextBase = run.segment.get(LmdbAdjacencyArena.U64_LE, blockAt + 12);
				currentContextLanesAt = currentNeighborLanesAt
						+ packedBytes(currentBlockLanes, currentNeighborWidth);
			}
			currentBlockIndex = blockIndex;
		}
	}

	/**
	 * -1 means no bound context.
	 */
	static void resolve(LmdbAdjacencyArenaCatalog catalog, long runHandle, RunCursor target) {
		resolve(catalog, runHandle, target, -1L);
	}

	static void resolve(LmdbAdjacencyArenaCatalog catalog, long runHandle, RunCursor target, long rawContext) {
		resolve(catalog, runHandle, target, rawContext, false);
	}

	/**
	 * Same as resolve, but with source ordinals on, which for CSF sources resolves the context
	 * slice instead of the plain row.
	 */
	static void resolveContextMetadata(LmdbAdjacencyArenaCatalog catalog, long runHandle, RunCursor target) {
		resolve(catalog, runHandle, target, -1L, true);
	}

	/**
	 * Reads the first 8 bytes to learn the codec, widens the view to that codec's header, checks
	 * the header, then widens once more to the whole encoded length so later reads stay inside the
	 * view.
	 */
	private static void resolve(LmdbAdjacencyArenaCatalog catalog, long runHandle, RunCursor target,
			long rawContext, boolean sourceOrdinals) {
		// The cache hit matters for chunk directories and composites, whose per-ordinal lookups
		// re-resolve the same child handle into the shared child cursor.
		if (target.resolves(catalog, runHandle) && target.boundContext == rawContext
				&& target.sourceOrdinals == sourceOrdinals) {
			return;
		}
		// Stored first so the cache key matches on the next call.
		target.boundContext = rawContext;
		target.sourceOrdinals = sourceOrdinals;
		int slot = catalog.unpackSlot(runHandle);
		// The low 40 bits of the handle are the local reference.
		long localRef = runHandle & 0xffffffffffL;
		// CSF slots have no arena bytes; the cursor takes its count and domain flag from the CSF
		// row cursor and always reports contexts present.
		if (catalog.isCsfSourceSlot(slot)) {
			if (sourceOrdinals) {
				catalog.csfSource(slot).resolveContextSlice(localRef, target.csf, rawContext);
			} else {
				catalog.csfSource(slot).resolve(localRef, target.csf, rawContext);
			}
			target.catalog = catalog;
			target.runHandle = runHandle;
			target.arenaSlot = slot;
			target.segment = null;
			target.baseOffset = 0L;
			target.tag = target.csf.orderedIntegerDomain() ? TAG_ORDERED_INTEGER : 0;
			target.codec = CODEC_PAGED_CSF;
			target.contextsPresent = true;
			target.edgeCount = target.csf.edgeCount();
			target.blockCount = 0L;
			target.blockPayloadStart = 0L;
			target.blockPayloadBytes = 0L;
			target.encodedBytes = 0L;
			target.currentBlockEnd = 0L;
			target.registry = catalog.sourceRegistry();
			target.persistentSourceId = catalog.sourceIdFor(runHandle, LEAF_CSF_SLICE);
			target.compositeVersion = 0;
			target.persistentLevel = 0;
			return;
		}
		LmdbAdjacencyArena arena = catalog.arena(slot);
		arena.resolve(localRef, 8L, target.memory);
		MemorySegment header = target.memory.segment();
		long headerAt = target.memory.baseOffset();
		int tag = Byte.toUnsignedInt(header.get(LmdbAdjacencyArena.U8, headerAt));
		int codec = tag & 3;
		// Only four tag bits are used: codec in bits 0 and 1, the context flag 4 and the
		// ordered-integer flag 8.
		if ((tag & ~15) != 0) {
			throw new IllegalStateException("malformed run tag: " + tag);
		}
		long edgeCount;
		long blockCount = 0L;
		long blockPayloadStart = 0L;
		long blockPayloadBytes = 0L;
		long totalLength;
		switch (codec) {
			case CODEC_SMALL_VARINT -> {
				edgeCount = Byte.toUnsignedInt(header.get(LmdbAdjacencyArena.U8, headerAt + 1));
				if (edgeCount < 1 || edgeCount > SMALL_MAX_EDGES) {
					throw new IllegalStateException("malformed SMALL_VARINT edge count: " + edgeCount);
				}
				int neighborByteLength = Short.toUnsignedInt(header.get(
						LmdbAdjacencyArena.U16_LE, headerAt + 2));
				int contextByteLength = Short.toUnsignedInt(header.get(
						LmdbAdjacencyArena.U16_LE, headerAt + 4));
				if (Short.toUnsignedInt(header.get(LmdbAdjacencyArena.U16_LE, headerAt + 6)) != 0) {
					throw new IllegalStateException("malformed SMALL_VARINT reserved field");
				}
				// Two varint sections plus the 8-byte header, rounded to 8 as the Encoder
				// allocated them.
				totalLength = alignUp(8L + neighborByteLength + contextByteLength, 8L);
			}
			case CODEC_BLOCK_FOR -> {
				arena.expand(localRef, BLOCK_HEADER_BYTES, target.memory);
				MemorySegment blockHeader = target.memory.segment();
				if (Byte.toUnsignedInt(blockHeader.get(LmdbAdjacencyArena.U8, headerAt + 1)) != BLOCK_SHIFT) {
					throw new IllegalStateException("malformed BLOCK_FOR block shift");
				}
				edgeCount = blockHeader.get(LmdbAdjacencyArena.U64_LE, headerAt + 8);
				blockCount = Integer.toUnsignedLong(blockHeader.get(LmdbAdjacencyArena.U32_LE,
						headerAt + 16));
				long payloadBytes = Integer.toUnsignedLong(blockHeader.get(LmdbAdjacencyArena.U32_LE,
						headerAt + 20));
				// The block count must equal the count rounded up to 128-lane blocks, so 129 pairs
				// need exactly 2 blocks.
				if (edgeCount < 1 || blockCount != ((edgeCount + BLOCK_LANES - 1) >>> BLOCK_SHIFT)) {
					throw new IllegalStateException("malformed BLOCK_FOR counts: " + edgeCount + "/" + blockCount);
				}
				// The offset table has blockCount + 1 u32 entries after the 24-byte header,
				// rounded up to 8, as emitBlockFor laid it out.
				blockPayloadStart = alignUp(BLOCK_HEADER_BYTES + 4L * (blockCount + 1), 8L);
				blockPayloadBytes = payloadBytes;
				totalLength = Math.addExact(blockPayloadStart, payloadBytes);
			}
			case CODEC_CHUNK_DIRECTORY -> {
				arena.expand(localRef, DIRECTORY_HEADER_BYTES, target.memory);
				MemorySegment directoryHeader = target.memory.segment();
				long chunkCount = Integer.toUnsignedLong(directoryHeader.get(
						LmdbAdjacencyArena.U32_LE, headerAt + 4));
				long directoryByteLength = directoryHeader.get(LmdbAdjacencyArena.U64_LE, headerAt + 8);
				// Directory length must be exactly 24 + 40 × chunks; 16 chunks give 664 bytes.
				if (chunkCount < 1 || directoryByteLength != DIRECTORY_HEADER_BYTES
						+ DIRECTORY_ENTRY_BYTES * chunkCount) {
					throw new IllegalStateException("malformed chunk directory length: " + directoryByteLength);
				}
				edgeCount = directoryHeader.get(LmdbAdjacencyArena.U64_LE, headerAt + 16);
				if (edgeCount < 1) {
					throw new IllegalStateException("malformed chunk directory edge count: " + edgeCount);
				}
				totalLength = directoryByteLength;
			}
			case CODEC_COMPOSITE -> {
				arena.expand(localRef, COMPOSITE_HEADER_BYTES, target.memory);
				MemorySegment compositeHeader = target.memory.segment();
				int version = Byte.toUnsignedInt(compositeHeader.get(LmdbAdjacencyArena.U8, headerAt + 1));
				// Only version 2 has a level byte; version 1 keeps two zero bytes in its place.
				int level = version == PERSISTENT_COMPOSITE_VERSION
						? Byte.toUnsignedInt(compositeHeader.get(LmdbAdjacencyArena.U8, headerAt + 2))
						: 0;
				if (version != COMPOSITE_VERSION && version != PERSISTENT_COMPOSITE_VERSION
						|| version == COMPOSITE_VERSION && Short.toUnsignedInt(compositeHeader.get(
								LmdbAdjacencyArena.U16_LE, headerAt + 2)) != 0
						|| version == PERSISTENT_COMPOSITE_VERSION && Byte.toUnsignedInt(compositeHeader.get(
								LmdbAdjacencyArena.U8, headerAt + 3)) != 0) {
					throw new IllegalStateException("malformed composite version or reserved field");
				}
				long leafCount = Integer.toUnsignedLong(compositeHeader.get(
						LmdbAdjacencyArena.U32_LE, headerAt + 4));
				long directoryByteLength = compositeHeader.get(LmdbAdjacencyArena.U64_LE, headerAt + 8);
				// Length must be 24 + 48 × leaves, and version 2 also caps leaves at 64.
				if (leafCount < 1
						|| version == PERSISTENT_COMPOSITE_VERSION && leafCount > PERSISTENT_FANOUT
						|| directoryByteLength != COMPOSITE_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * leafCount) {
					throw new IllegalStateException("malformed composite directory length: " + directoryByteLength);
				}
				edgeCount = compositeHeader.get(LmdbAdjacencyArena.U64_LE, headerAt + 16);
				if (edgeCount < 1) {
					throw new IllegalStateException("malformed composite edge count: " + edgeCount);
				}
				totalLength = directoryByteLength;
				// Version and level are set only here; other codecs clear them below, so values
				// from a previous resolve into the same cursor do not remain.
				target.compositeVersion = version;
				target.persistentLevel = level;
			}
			default -> throw new IllegalStateException("unknown run codec: " + codec);
		}
		arena.expand(localRef, totalLength, target.memory);
		target.catalog = catalog;
		target.runHandle = runHandle;
		target.arenaSlot = slot;
		target.segment = target.memory.segment();
		target.baseOffset = target.memory.baseOffset();
		target.tag = tag;
		target.codec = codec;
		target.contextsPresent = (tag & TAG_CONTEXT_PRESENT) != 0;
		target.edgeCount = edgeCount;
		target.blockCount = blockCount;
		// Stored as an absolute segment offset, unlike the relative value computed above.
		target.blockPayloadStart = target.baseOffset + blockPayloadStart;
		target.blockPayloadBytes = blockPayloadBytes;
		target.encodedBytes = totalLength;
		target.currentBlockEnd = 0L;
		target.registry = catalog.sourceRegistry();
		target.persistentSourceId = catalog.sourceIdFor(runHandle, LEAF_RUN_SLICE);
		if (codec != CODEC_COMPOSITE) {
			target.compositeVersion = 0;
			target.persistentLevel = 0;
		}
	}

	/**
	 * Each of these helpers resolves into a fresh cursor, so no cache is shared between calls.
	 */
	static long edgeCount(LmdbAdjacencyArenaCatalog catalog, long runHandle) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		return cursor.edgeCount;
	}

	/**
	 * True for chunk directories and composites of either version, whose pairs live in other
	 * allocations.
	 */
	static boolean structurallySliced(LmdbAdjacencyArenaCatalog catalog, long runHandle) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		return cursor.codec == CODEC_CHUNK_DIRECTORY || cursor.codec == CODEC_COMPOSITE;
	}

	/**
	 * CSF sources report the flag through their row cursor; arena runs through
	 * TAG_ORDERED_INTEGER.
	 */
	static boolean orderedIntegerDomain(LmdbAdjacencyArenaCatalog catalog, long runHandle) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		return cursor.codec == CODEC_PAGED_CSF ? cursor.csf.orderedIntegerDomain()
				: (cursor.tag & TAG_ORDERED_INTEGER) != 0;
	}

	static long neighborAt(LmdbAdjacencyArenaCatalog catalog, long runHandle, long ordinal) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		return neighborAt(cursor, ordinal);
	}

	static long contextAt(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts, long runHandle, long ordinal) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		return contextAt(contexts, cursor, ordinal);
	}

	/**
	 * Returns a raw context, 0 for none. CSF sources already hold raw IDs, composites descend into
	 * the covering child, and the other codecs hold catalog ordinals that are mapped back through
	 * the catalog.
	 */
	static long contextAt(ContextCatalog contexts, RunCursor cursor, long ordinal) {
		checkOrdinal(cursor, ordinal);

		if (cursor.codec == CODEC_PAGED_CSF) {
			return cursor.csf.contextAt(ordinal);
		}
		if (cursor.codec == CODEC_COMPOSITE) {
			return cursor.compositeVersion == PERSISTENT_COMPOSITE_VERSION
					? inPersistent(contexts, cursor, ordinal, true)
					: inComposite(contexts, cursor, ordinal, true);
		}

		long contextOrdinal = contextOrdinalAt(cursor, ordinal);
		return contextOrdinal == 0L ? 0L : contexts.rawForOrdinal(contextOrdinal);
	}

	/**
	 * Copies up to length pairs starting at fromOrdinal into the given targets and returns the number copied. Either
	 * target may be null.
	 */
	static int copy(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts, long runHandle, long fromOrdinal,
			int length, long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		return copy(contexts, cursor, fromOrdinal, length, neighborTarget, neighborOffset,
				contextTarget, contextOffset);
	}

	/**
	 * Copies pairs from a source slice, resolving persistent sources through their registry. Ordinals are source
	 * ordinals.
	 */
	static int copy(SourceSlice slice, ContextCatalog contexts, long fromOrdinal, int length, long[] neighborTarget,
			int neighborOffset, long[] contextTarget, int contextOffset) {
		// Catalog slices resolve by handle; persistent slices resolve by registry, id, reference
		// and kind into a fresh cursor.
		if (!slice.persistentSource()) {
			return copy(slice.catalog, contexts, slice.handle, fromOrdinal, length, neighborTarget, neighborOffset,
					contextTarget, contextOffset);
		}
		RunCursor cursor = new RunCursor();
		resolvePersistentSource(slice.registry, slice.sourceId, slice.sourceRef, slice.kind, cursor);
		return copy(contexts, cursor, fromOrdinal, length, neighborTarget, neighborOffset, contextTarget,
				contextOffset);
	}

	/**
	 * Stored facts answer without any resolve; otherwise the source is resolved just to read its
	 * flag.
	 */
	static boolean orderedIntegerDomain(SourceSlice slice) {
		if (slice.factsKnown) {
			return slice.orderedIntegerDomain;
		}
		if (!slice.persistentSource()) {
			return orderedIntegerDomain(slice.catalog, slice.handle);
		}
		RunCursor cursor = new RunCursor();
		resolvePersistentSource(slice.registry, slice.sourceId, slice.sourceRef, slice.kind, cursor);
		return cursor.codec == CODEC_PAGED_CSF ? cursor.csf.orderedIntegerDomain()
				: (cursor.tag & TAG_ORDERED_INTEGER) != 0;
	}

	/**
	 * A CSF source always reports contexts present once resolved.
	 */
	static boolean contextsPresent(SourceSlice slice) {
		if (slice.factsKnown) {
			return slice.contextsPresent;
		}
		RunCursor cursor = new RunCursor();
		if (slice.persistentSource()) {
			resolvePersistentSource(slice.registry, slice.sourceId, slice.sourceRef, slice.kind, cursor);
		} else {
			resolve(slice.catalog, slice.handle, cursor);
		}
		return cursor.contextsPresent;
	}

	/**
	 * Describes a whole run as a persistent source slice, descending through persistent nodes whose single child
	 * covers the entire node.
	 */
	static SourceSlice wholePersistentSource(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts,
			long runHandle) {
		// The run's own form decides the starting kind: CSF source, version-2 node or ordinary
		// run.
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		LmdbAdjacencySourceRegistry registry = catalog.sourceRegistry();
		int kind = cursor.codec == CODEC_PAGED_CSF ? LEAF_CSF_SLICE
				: cursor.codec == CODEC_COMPOSITE && cursor.compositeVersion == PERSISTENT_COMPOSITE_VERSION
						? PERSISTENT_CHILD_NODE : LEAF_RUN_SLICE;
		int sourceId = catalog.sourceIdFor(runHandle, kind);
		long sourceRef = catalog.unpackLocalRef(runHandle);
		long sourceOrdinal = 0L;
		long count = cursor.edgeCount;
		// While a node has exactly one child whose count equals the node's total, the description
		// moves to that child, taking its id, reference, source ordinal and kind. The walk stops
		// at a node with several children, at a sole child that does not cover the node, or at a
		// leaf; a level-1 node whose single run child covers it ends at that run.
		while (kind == PERSISTENT_CHILD_NODE
				&& cursor.segment.get(LmdbAdjacencyArena.U32_LE, cursor.baseOffset + 4) == 1) {
			PersistentChild only = persistentChild(cursor, 0);
			if (only.count != cursor.edgeCount) {
				break;
			}
			sourceId = only.sourceId;
			sourceRef = only.sourceRef;
			sourceOrdinal = only.sourceOrdinal;
			kind = only.kind;
			cursor = resolvePersistentChild(cursor, only);
		}
		// The final source is resolved again for its facts. When the walk ends on a node,
		// singletonLevel is that node's level plus one; for leaf sources it is 0.
		RunCursor whole = new RunCursor();
		resolvePersistentSource(registry, sourceId, sourceRef, kind, whole);
		int singletonLevel = kind == PERSISTENT_CHILD_NODE ? whole.persistentLevel + 1 : 0;
		boolean orderedIntegerDomain = whole.codec == CODEC_PAGED_CSF
				? whole.csf.orderedIntegerDomain() : (whole.tag & TAG_ORDERED_INTEGER) != 0;
		// The first pair is read from the last cursor of the walk at the final source ordinal.
		return new SourceSlice(registry, sourceId, sourceRef, sourceOrdinal, count,
				neighborAt(cursor, sourceOrdinal), contextAt(contexts, cursor, sourceOrdinal), kind,
				true, singletonLevel, whole.contextsPresent, orderedIntegerDomain);
	}

	/**
	 * Without stored facts a node kind is resolved to read its level; leaf kinds give 0.
	 */
	static int persistentSingletonLevel(SourceSlice slice) {
		if (slice.factsKnown) {
			return slice.singletonLevel;
		}
		return slice.kind == PERSISTENT_CHILD_NODE
				? persistentNode(slice.registry, slice.sourceId, slice.sourceRef).level() + 1 : 0;
	}

	/**
	 * Copies min(length, edgeCount - fromOrdinal) pairs; fromOrdinal equal to edgeCount is
	 * accepted and copies nothing. With edgeCount 10, from 8 and length 5, two pairs are copied.
	 */
	static int copy(ContextCatalog contexts, RunCursor cursor, long fromOrdinal, int length, long[] neighborTarget,
			int neighborOffset, long[] contextTarget, int contextOffset) {

		if (length < 0) {
			throw new IllegalArgumentException("length must not be negative: " + length);
		}
		if (fromOrdinal < 0 || fromOrdinal > cursor.edgeCount) {
			throw new IllegalArgumentException("fromOrdinal out of range: " + fromOrdinal);
		}
		int copied = (int) Math.min(length, cursor.edgeCount - fromOrdinal);
		if (cursor.codec == CODEC_PAGED_CSF) {
			return cursor.csf.copy(fromOrdinal, copied, neighborTarget, neighborOffset,
					contextTarget, contextOffset);
		}

		switch (cursor.codec) {
			case CODEC_SMALL_VARINT -> copySmall(contexts, cursor, fromOrdinal, copied,
					neighborTarget, neighborOffset, contextTarget, contextOffset);
			case CODEC_BLOCK_FOR -> copyBlocks(contexts, cursor, fromOrdinal, copied,
					neighborTarget, neighborOffset, contextTarget, contextOffset);
			case CODEC_CHUNK_DIRECTORY -> copyChunks(contexts, cursor, fromOrdinal, copied,
					neighborTarget, neighborOffset, contextTarget, contextOffset);
			case CODEC_COMPOSITE -> copyComposite(contexts, cursor, fromOrdinal, copied,
					neighborTarget, neighborOffset, contextTarget, contextOffset);
			default -> throw new IllegalStateException("unsupported copy codec: " + cursor.codec);
		}
		return copied;
	}

	static long lowerBound(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts, long runHandle,
			long fromOrdinal, long neighbor, long rawContext) {
		RunCursor cursor = new RunCursor();
		resolve(catalog, runHandle, cursor);
		return lowerBound(contexts, cursor, fromOrdinal, neighbor, rawContext);
	}

	/**
	 * Returns the first ordinal at or after fromOrdinal whose pair is not below (neighbor,
	 * rawContext) in unsigned order, or edgeCount when there is none.
	 */
	static long lowerBound(ContextCatalog contexts, RunCursor cursor, long fromOrdinal, long neighbor,
			long rawContext) {
		if (fromOrdinal < 0 || fromOrdinal > cursor.edgeCount) {
			throw new IllegalArgumentException("fromOrdinal out of range: " + fromOrdinal);
		}
		// With a bound context, composites and CSF context slices can hold regions without that
		// context, so the search is confined to candidate regions.
		if (cursor.boundContext >= 0L
				&& (cursor.codec == CODEC_COMPOSITE
						|| cursor.codec == CODEC_PAGED_CSF && cursor.sourceOrdinals)) {
			return lowerBoundContextCandidates(contexts, cursor, fromOrdinal, neighbor, rawContext);
		}
		if (cursor.codec == CODEC_PAGED_CSF) {
			return cursor.csf.lowerBound(fromOrdinal, neighbor, rawContext);
		}
		if (cursor.codec == CODEC_COMPOSITE) {
			return cursor.compositeVersion == PERSISTENT_COMPOSITE_VERSION
					? lowerBoundPersistent(contexts, cursor, fromOrdinal, neighbor, rawContext)
					: lowerBoundComposite(contexts, cursor, fromOrdinal, neighbor, rawContext);
		}
		// Plain binary search for leaf runs and chunk directories, comparing contexts as raw IDs,
		// the order the Encoder checked, after mapping stored ordinals back. With neighbors 3, 5,
		// 5, 9 and target neighbor 5 with raw context 0, mid 2 and mid 1 are not below and mid 0
		// is, giving 1.
		long low = fromOrdinal;
		long high = cursor.edgeCount;
		while (low < high) {
			long mid = (low + high) >>> 1;
			int cmp = Long.compareUnsigned(neighborAt(cursor, mid), neighbor);
			if (cmp == 0) {
				long midOrdinal = contextOrdinalAt(cursor, mid);
				long midRaw = midOrdinal == 0L ? 0L : contexts.rawForOrdinal(midOrdinal);
				cmp = Long.compareUnsigned(midRaw, rawContext);
			}
			if (cmp < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/**
	 * Returns the first ordinal at or after fromOrdinal in a region that may hold the bound context, and stores that
	 * region's exclusive end in the cursor.
	 */
	static long nextContextCandidate(RunCursor cursor, long fromOrdinal) {
		if (fromOrdinal < 0 || fromOrdinal > cursor.edgeCount) {
			throw new IllegalArgumentException("fromOrdinal out of range: " + fromOrdinal);
		}
		// The region end defaults to the whole run; without a bound context, at the end of the
		// run, or for leaf runs and chunk directories, every ordinal counts as a candidate.
		cursor.contextCandidateEnd = cursor.edgeCount;
		if (cursor.boundContext < 0L || fromOrdinal == cursor.edgeCount) {
			return fromOrdinal;
		}
		if (cursor.codec == CODEC_PAGED_CSF) {
			long candidate = cursor.csf.nextContextCandidate(fromOrdinal, cursor.boundContext);
			cursor.contextCandidateEnd = cursor.csf.contextCandidateEnd();
			return candidate;
		}
		if (cursor.codec != CODEC_COMPOSITE) {
			return fromOrdinal;
		}
		// Each step maps the ordinal into the covering child's source ordinals, asks the child,
		// and maps the answer back. With start 100, count 50 and source ordinal 1000, ordinal 120
		// becomes 1020; a child candidate 1030 with end 1200 becomes 130 with end 100 + min(50,
		// 200) = 150, while a candidate at or past 1050 moves the scan to ordinal 150.
		for (long ordinal = fromOrdinal; ordinal < cursor.edgeCount;) {
			long start;
			long sourceOrdinal;
			long count;
			RunCursor child;
			if (cursor.compositeVersion == PERSISTENT_COMPOSITE_VERSION) {
				int index = findPersistentChildByOrdinal(cursor, ordinal);
				start = persistentChildStart(cursor, index);
				PersistentChild entry = persistentChild(cursor, index);
				count = entry.count;
				sourceOrdinal = entry.sourceOrdinal;
				child = resolvePersistentChild(cursor, entry);
			} else {
				long leaf = findCompositeLeaf(cursor, ordinal);
				long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * leaf;
				start = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
				count = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
				sourceOrdinal = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 32);
				child = resolveCompositeChild(cursor, at);
			}
			long candidate = nextContextCandidate(child, sourceOrdinal + ordinal - start);
			if (candidate < sourceOrdinal + count) {
				cursor.contextCandidateEnd = start + Math.min(count, child.contextCandidateEnd - sourceOrdinal);
				return start + candidate - sourceOrdinal;
			}
			ordinal = start + count;
		}
		return cursor.edgeCount;
	}

	/**
	 * Fills target with the exclusive end of the span starting at fromOrdinal and its common raw
	 * context, or -1 when the span has none. Leaf runs and chunk directories form one span to the
	 * end, whose common context is 0 when they store no contexts; composites take the child's
	 * span, clipped to the child and mapped back.
	 */
	static void contextSpan(RunCursor cursor, long fromOrdinal,
			NativeLmdbQuerySource.RunView.ContextSpan target) {
		if (fromOrdinal < 0L || fromOrdinal > cursor.edgeCount) {
			throw new IllegalArgumentException("context span ordinal out of range: " + fromOrdinal);
		}
		// An empty span at the end of the run, with no common context.
		if (fromOrdinal == cursor.edgeCount) {
			target.set(cursor.edgeCount, -1L);
			return;
		}
		if (cursor.codec == CODEC_PAGED_CSF) {
			target.set(cursor.csf.contextSpanEnd(fromOrdinal),
					cursor.csf.contextSpanCommonContext(fromOrdinal));
			return;
		}
		if (cursor.codec != CODEC_COMPOSITE) {
			target.set(cursor.edgeCount, cursor.contextsPresent ? -1L : 0L);
			return;
		}
		long start;
		long sourceOrdinal;
		long count;
		RunCursor child;
		if (cursor.compositeVersion == PERSISTENT_COMPOSITE_VERSION) {
			int index = findPersistentChildByOrdinal(cursor, fromOrdinal);
			start = persistentChildStart(cursor, index);
			PersistentChild entry = persistentChild(cursor, index);
			count = entry.count;
			sourceOrdinal = entry.sourceOrdinal;
			child = resolvePersistentChild(cursor, entry);
		} else {
			long leaf = findCompositeLeaf(cursor, fromOrdinal);
			long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * leaf;
			start = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
			count = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
			sourceOrdinal = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 32);
			child = resolveCompositeChild(cursor, at);
		}
		contextSpan(child, sourceOrdinal + fromOrdinal - start, target);
		// The child's span end, less sourceOrdinal, is clipped to the child's count before being
		// shifted back to this run's ordinals.
		target.set(start + Math.min(count, target.end() - sourceOrdinal),
				target.hasCommonContext() ? target.commonContext() : -1L);
	}

	/**
	 * Counts the incidences whose raw context equals rawContext; a negative rawContext counts every incidence. With
	 * existenceOnly the result is at most one.
	 */
	static long countContext(ContextCatalog contexts, RunCursor cursor, long rawContext, boolean existenceOnly) {
		if (rawContext < 0L) {
			return existenceOnly ? Math.min(1L, cursor.edgeCount) : cursor.edgeCount;
		}
		// Spans with a common context are counted by their length without decoding; other spans
		// are copied 256 raw contexts at a time and compared one by one.
		NativeLmdbQuerySource.RunView.ContextSpan span = new NativeLmdbQuerySource.RunView.ContextSpan();
		long count = 0L;
		long[] graphIds = null;
		for (long from = 0; from < cursor.edgeCount; from = span.end()) {
			contextSpan(cursor, from, span);
			if (span.hasCommonContext()) {
				if (span.commonContext() == rawContext) {
					count = Math.addExact(count, span.end() - from);
				}
			} else {
				if (graphIds == null) {
					graphIds = new long[256];
				}
				for (long at = from; at < span.end();) {
					int length = (int) Math.min(graphIds.length, span.end() - at);
					int got = copy(contexts, cursor, at, length, null, 0, graphIds, 0);
					if (got != length) {
						throw new IllegalStateException("graph count returned a short context copy");
					}
					for (int i = 0; i < got; i++) {
						if (graphIds[i] == rawContext) {
							count++;
							if (existenceOnly) {
								return 1L;
							}
						}
					}
					at += got;
				}
			}
			if (existenceOnly && count > 0L) {
				return 1L;
			}
		}
		return count;
	}

	/**
	 * Binary searches each candidate region in turn and returns the first hit inside one; a miss
	 * moves past that region's end. Comparisons use contextAt, so contexts are compared in raw
	 * form.
	 */
	private static long lowerBoundContextCandidates(ContextCatalog contexts, RunCursor cursor, long fromOrdinal,
			long neighbor, long rawContext) {
		for (long from = fromOrdinal; (from = nextContextCandidate(cursor, from)) < cursor.edgeCount;) {
			long end = cursor.contextCandidateEnd;
			long low = from;
			long high = end;
			while (low < high) {
				long mid = (low + high) >>> 1;
				int cmp = Long.compareUnsigned(neighborAt(cursor, mid), neighbor);
				if (cmp == 0) {
					cmp = Long.compareUnsigned(contextAt(contexts, cursor, mid), rawContext);
				}
				if (cmp < 0) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			if (low < end) {
				return low;
			}
			from = end;
		}
		return cursor.edgeCount;
	}

	/**
	 * First finds the fence leaf, the last leaf whose first pair is not above the target; leaves
	 * are taken to be in ascending pair order, so earlier leaves cannot hold the answer. The scan
	 * starts at the later of that leaf and the leaf holding fromOrdinal, and asks each child for
	 * its lower bound until one lands inside the leaf's slice.
	 */
	private static long lowerBoundComposite(ContextCatalog contexts, RunCursor cursor, long fromOrdinal,
			long neighbor, long rawContext) {
		if (fromOrdinal == cursor.edgeCount) {
			return fromOrdinal;
		}
		int leafCount = cursor.segment.get(LmdbAdjacencyArena.U32_LE, cursor.baseOffset + 4);
		int low = 0;
		int high = leafCount - 1;
		int fenceLeaf = 0;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * mid;
			long firstNeighbor = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at);
			long firstContext = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 8);
			if (comparePairsUnsigned(firstNeighbor, firstContext, neighbor, rawContext) <= 0) {
				fenceLeaf = mid;
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		int fromLeaf = Math.toIntExact(findCompositeLeaf(cursor, fromOrdinal));
		for (int leaf = Math.max(fromLeaf, fenceLeaf); leaf < leafCount; leaf++) {
			long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * leaf;
			long edgeStart = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
			long edgeCount = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
			long sourceOrdinal = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 32);
			RunCursor child = resolveCompositeChild(cursor, at);
			// Only the leaf that holds fromOrdinal starts partway in; later leaves start at their
			// first source ordinal.
			long childFrom = sourceOrdinal + (leaf == fromLeaf
					? Math.max(0L, fromOrdinal - edgeStart) : 0L);
			long childResult = lowerBound(contexts, child, childFrom, neighbor, rawContext);
			long sourceEnd = sourceOrdinal + edgeCount;
			// A child result at or past the slice end means the answer lies in a later leaf.
			if (childResult < sourceEnd) {
				return edgeStart + childResult - sourceOrdinal;
			}
		}
		return cursor.edgeCount;
	}

	private static void checkOrdinal(RunCursor cursor, long ordinal) {
		if (ordinal < 0 || ordinal >= cursor.edgeCount) {
			throw new IllegalArgumentException(
					"run ordinal out of range: " + ordinal + " of " + cursor.edgeCount);
		}
	}

	/**
	 * Throws for ordinals outside 0 to edgeCount - 1. SMALL_VARINT decodes from the start because
	 * each neighbor is a delta from the one before; BLOCK_FOR jumps to the block and unpacks one
	 * lane; directories and composites descend into the child that holds the ordinal.
	 */
	static long neighborAt(RunCursor cursor, long ordinal) {
		checkOrdinal(cursor, ordinal);

		if (cursor.codec == CODEC_PAGED_CSF) {
			return cursor.csf.neighborAt(ordinal);
		}

		switch (cursor.codec) {
			case CODEC_SMALL_VARINT -> {
				int neighborByteLength = Short.toUnsignedInt(cursor.segment.get(
						LmdbAdjacencyArena.U16_LE, cursor.baseOffset + 2));
				long at = cursor.baseOffset + 8;
				long end = at + neighborByteLength;
				long value = 0;
				// Stored values 100, 3 and 7 give neighbors 100, 103 and 110, so ordinal 2 decodes
				// three varints and returns 110.
				for (long i = 0; i <= ordinal; i++) {
					int first = unsignedByte(cursor.segment, at);
					int bytes = checkedVarintBytes(first, at, end);
					long encoded = readUnsigned(cursor.segment, at, first);
					value = i == 0 ? encoded : value + encoded;
					at += bytes;
				}
				return value;
			}
			case CODEC_BLOCK_FOR -> {
				long blockAt = blockPayloadAt(cursor, ordinal >>> BLOCK_SHIFT);
				validateBlockLayout(cursor, blockAt);
				int lane = (int) (ordinal & (BLOCK_LANES - 1));
				checkLane(cursor, blockAt, lane);
				int width = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt + 1));
				long base = cursor.segment.get(LmdbAdjacencyArena.U64_LE, blockAt + 4);
				// Neighbor lanes start after the 12-byte block prefix, or after 20 bytes when the
				// block also holds a context base.
				long lanesAt = blockAt + (cursor.contextsPresent ? 20 : 12);
				return base + readLane(cursor.segment, lanesAt, lane, width);
			}
			case CODEC_CHUNK_DIRECTORY -> {
				return inChunk(cursor, ordinal, false);
			}
			case CODEC_COMPOSITE -> {
				return cursor.compositeVersion == PERSISTENT_COMPOSITE_VERSION
						? inPersistent(null, cursor, ordinal, false)
						: inComposite(null, cursor, ordinal, false);
			}
			default -> throw new IllegalStateException("unsupported neighbor codec: " + cursor.codec);
		}
	}

	/**
	 * Returns the catalog ordinal, not the raw ID; a run stored without contexts returns 0 for
	 * every ordinal.
	 */
	private static long contextOrdinalAt(RunCursor cursor, long ordinal) {
		if (cursor.codec == CODEC_PAGED_CSF) {
			throw new IllegalStateException("paged CSF stores raw context IDs, not context ordinals");
		}
		if (!cursor.contextsPresent) {
			return 0L;
		}
		switch (cursor.codec) {
			case CODEC_SMALL_VARINT -> {
				int neighborByteLength = Short.toUnsignedInt(cursor.segment.get(
						LmdbAdjacencyArena.U16_LE, cursor.baseOffset + 2));
				int contextByteLength = Short.toUnsignedInt(cursor.segment.get(
						LmdbAdjacencyArena.U16_LE, cursor.baseOffset + 4));
				long at = cursor.baseOffset + 8 + neighborByteLength;
				long end = at + contextByteLength;
				long value = 0;
				// Context ordinals are absolute, not deltas, but still vary in length, so earlier
				// entries must be stepped over one by one.
				for (long i = 0; i <= ordinal; i++) {
					int first = unsignedByte(cursor.segment, at);
					int bytes = checkedVarintBytes(first, at, end);
					value = readUnsigned(cursor.segment, at, first);
					at += bytes;
				}
				return value;
			}
			case CODEC_BLOCK_FOR -> {
				long blockAt = blockPayloadAt(cursor, ordinal >>> BLOCK_SHIFT);
				validateBlockLayout(cursor, blockAt);
				int lane = (int) (ordinal & (BLOCK_LANES - 1));
				checkLane(cursor, blockAt, lane);
				int lanes = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt)) + 1;
				int neighborWidth = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt + 1));
				int contextWidth = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt + 2));
				long contextBase = cursor.segment.get(LmdbAdjacencyArena.U64_LE, blockAt + 12);
				// Context lanes follow the neighbor lanes, whose packed size depends on the lane
				// count and neighbor width.
				long contextLanesAt = blockAt + 20 + packedBytes(lanes, neighborWidth);
				return contextBase + readLane(cursor.segment, contextLanesAt, lane, contextWidth);
			}
			// Any other codec here is treated as a chunk directory.
			default -> {
				return inChunk(cursor, ordinal, true);
			}
		}
	}

	/**
	 * Decodes every varint from the start up to the last requested pair and stores only those at
	 * or after fromOrdinal. Neighbors and contexts are decoded in separate passes, each skipped
	 * when its target is null.
	 */
	private static void copySmall(ContextCatalog contexts, RunCursor cursor, long fromOrdinal, int copied,
			long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
		long endOrdinal = fromOrdinal + copied;
		if (neighborTarget != null) {
			int neighborByteLength = Short.toUnsignedInt(cursor.segment.get(
					LmdbAdjacencyArena.U16_LE, cursor.baseOffset + 2));
			long at = cursor.baseOffset + 8;
			long end = at + neighborByteLength;
			long value = 0;
			for (long ordinal = 0; ordinal < endOrdinal; ordinal++) {
				int first = unsignedByte(cursor.segment, at);
				int bytes = checkedVarintBytes(first, at, end);
				long encoded = readUnsigned(cursor.segment, at, first);
				value = ordinal == 0 ? encoded : value + encoded;
				at += bytes;
				if (ordinal >= fromOrdinal) {
					neighborTarget[neighborOffset + (int) (ordinal - fromOrdinal)] = value;
				}
			}
		}
		if (contextTarget == null) {
			return;
		}
		if (!cursor.contextsPresent) {
			// A run without contexts yields raw context 0 for every copied pair.
			Arrays.fill(contextTarget, contextOffset, contextOffset + copied, 0L);
			return;
		}
		int neighborByteLength = Short.toUnsignedInt(cursor.segment.get(
				LmdbAdjacencyArena.U16_LE, cursor.baseOffset + 2));
		int contextByteLength = Short.toUnsignedInt(cursor.segment.get(
				LmdbAdjacencyArena.U16_LE, cursor.baseOffset + 4));
		long at = cursor.baseOffset + 8 + neighborByteLength;
		long end = at + contextByteLength;
		for (long ordinal = 0; ordinal < endOrdinal; ordinal++) {
			int first = unsignedByte(cursor.segment, at);
			int bytes = checkedVarintBytes(first, at, end);
			long contextOrdinal = readUnsigned(cursor.segment, at, first);
			at += bytes;
			if (ordinal >= fromOrdinal) {
				contextTarget[contextOffset + (int) (ordinal - fromOrdinal)] = contextOrdinal == 0L
						? 0L
						: contexts.rawForOrdinal(contextOrdinal);
			}
		}
	}

	/**
	 * Copies block by block, taking lanes up to the block end or the request end; from 120 for 20
	 * pairs it takes lanes 120 to 127 of block 0, then lanes 0 to 11 of block 1.
	 */
	private static void copyBlocks(ContextCatalog contexts, RunCursor cursor, long fromOrdinal, int copied,
			long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
		long ordinal = fromOrdinal;
		long endOrdinal = fromOrdinal + copied;
		int output = 0;
		while (ordinal < endOrdinal) {
			long blockIndex = ordinal >>> BLOCK_SHIFT;
			long blockAt = blockPayloadAt(cursor, blockIndex);
			validateBlockLayout(cursor, blockAt);
			int lanes = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt)) + 1;
			int lane = (int) (ordinal & (BLOCK_LANES - 1));
			if (lane >= lanes) {
				throw new IllegalStateException("lane out of range: " + lane + " of " + lanes);
			}
			int take = (int) Math.min(endOrdinal - ordinal, lanes - lane);
			int neighborWidth = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt + 1));
			int contextWidth = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt + 2));
			long neighborBase = cursor.segment.get(LmdbAdjacencyArena.U64_LE, blockAt + 4);
			long neighborLanesAt = blockAt + (cursor.contextsPresent ? 20 : 12);
			if (neighborTarget != null) {
				copyPackedLanes(cursor.segment, neighborLanesAt, lane, take, neighborWidth, neighborBase,
						neighborTarget, neighborOffset + output);
			}
			if (contextTarget != null) {
				if (!cursor.contextsPresent) {
					Arrays.fill(contextTarget, contextOffset + output, contextOffset + output + take, 0L);
				} else {
					long contextBase = cursor.segment.get(LmdbAdjacencyArena.U64_LE, blockAt + 12);
					long contextLanesAt = neighborLanesAt + packedBytes(lanes, neighborWidth);
					copyPackedLanes(cursor.segment, contextLanesAt, lane, take, contextWidth, contextBase,
							contextTarget, contextOffset + output);
					// The packed lanes decode to catalog ordinals in the target array, which are
					// then replaced in place by raw contexts.
					for (int i = 0; i < take; i++) {
						int target = contextOffset + output + i;
						long contextOrdinal = contextTarget[target];
						contextTarget[target] = contextOrdinal == 0L ? 0L : contexts.rawForOrdinal(contextOrdinal);
					}
				}
			}
			ordinal += take;
			output += take;
		}
	}

	/**
	 * Each chunk is resolved into the parent's single child cursor and asked for exactly the part
	 * overlapping the request; a shorter result throws. Target offsets advance by the pairs
	 * already copied.
	 */
	private static void copyChunks(ContextCatalog contexts, RunCursor cursor, long fromOrdinal, int copied,
			long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
		long ordinal = fromOrdinal;
		long endOrdinal = fromOrdinal + copied;
		int output = 0;
		while (ordinal < endOrdinal) {
			long chunk = findChunk(cursor, ordinal);
			long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + DIRECTORY_ENTRY_BYTES * chunk;
			long edgeStart = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
			long edgeCount = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
			int chunkSlot = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, at + 32));
			long chunkRef = LmdbAdjacencyArena.readU40(cursor.segment, at + 33);
			long childHandle = cursor.catalog.packHandle(
					chunkSlot == CHUNK_SLOT_SELF ? cursor.arenaSlot : chunkSlot, chunkRef);
			RunCursor child = cursor.child();
			resolve(cursor.catalog, childHandle, child);
			if (child.codec == CODEC_CHUNK_DIRECTORY) {
				throw new IllegalStateException("nested chunk directories are not valid at level 0");
			}
			long childOrdinal = ordinal - edgeStart;
			int take = (int) Math.min(endOrdinal - ordinal, edgeCount - childOrdinal);
			int childCopied = copy(contexts, child, childOrdinal, take, neighborTarget,
					neighborTarget == null ? 0 : neighborOffset + output, contextTarget,
					contextTarget == null ? 0 : contextOffset + output);
			if (childCopied != take) {
				throw new IllegalStateException("chunk copy returned " + childCopied + " of " + take);
			}
			ordinal += take;
			output += take;
		}
	}

	/**
	 * Like copyChunks, but a leaf is a slice of its source starting at sourceOrdinal, so the child
	 * is read from sourceOrdinal plus the offset into the leaf.
	 */
	private static void copyComposite(ContextCatalog contexts, RunCursor cursor, long fromOrdinal, int copied,
			long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
		if (cursor.compositeVersion == PERSISTENT_COMPOSITE_VERSION) {
			copyPersistent(contexts, cursor, fromOrdinal, copied, neighborTarget, neighborOffset,
					contextTarget, contextOffset);
			return;
		}
		long ordinal = fromOrdinal;
		long endOrdinal = fromOrdinal + copied;
		int output = 0;
		while (ordinal < endOrdinal) {
			long leaf = findCompositeLeaf(cursor, ordinal);
			long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * leaf;
			long edgeStart = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
			long edgeCount = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
			long sourceOrdinal = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 32);
			RunCursor child = resolveCompositeChild(cursor, at);
			long leafOrdinal = ordinal - edgeStart;
			int take = (int) Math.min(endOrdinal - ordinal, edgeCount - leafOrdinal);
			int childCopied = copy(contexts, child, sourceOrdinal + leafOrdinal, take, neighborTarget,
					neighborTarget == null ? 0 : neighborOffset + output, contextTarget,
					contextTarget == null ? 0 : contextOffset + output);
			if (childCopied != take) {
				throw new IllegalStateException("composite copy returned " + childCopied + " of " + take);
			}
			ordinal += take;
			output += take;
		}
	}

	/**
	 * Children have no stored start, so each step finds the child by summing counts. Node children
	 * recurse with child-local ordinals, their source ordinal being 0; leaves read from
	 * sourceOrdinal plus the local offset.
	 */
	private static void copyPersistent(ContextCatalog contexts, RunCursor node, long fromOrdinal, int copied,
			long[] neighborTarget, int neighborOffset, long[] contextTarget, int contextOffset) {
		long ordinal = fromOrdinal;
		long endOrdinal = fromOrdinal + copied;
		int output = 0;
		while (ordinal < endOrdinal) {
			int childIndex = findPersistentChildByOrdinal(node, ordinal);
			long childStart = persistentChildStart(node, childIndex);
			PersistentChild child = persistentChild(node, childIndex);
			RunCursor resolved = resolvePersistentChild(node, child);
			long localOrdinal = ordinal - childStart;
			int take = (int) Math.min(endOrdinal - ordinal, child.count - localOrdinal);
			int actual;
			if (child.kind == PERSISTENT_CHILD_NODE) {
				copyPersistent(contexts, resolved, localOrdinal, take, neighborTarget,
						neighborTarget == null ? 0 : neighborOffset + output, contextTarget,
						contextTarget == null ? 0 : contextOffset + output);
				actual = take;
			} else {
				actual = copy(contexts, resolved, child.sourceOrdinal + localOrdinal, take, neighborTarget,
						neighborTarget == null ? 0 : neighborOffset + output, contextTarget,
						contextTarget == null ? 0 : contextOffset + output);
			}
			if (actual != take) {
				throw new IllegalStateException("persistent copy returned " + actual + " of " + take);
			}
			ordinal += take;
			output += take;
		}
	}

	/**
	 * The composite ordinal maps to source ordinal sourceOrdinal + ordinal - edgeStart in the
	 * leaf's source.
	 */
	private static long inComposite(ContextCatalog contexts, RunCursor cursor, long ordinal, boolean context) {
		long leaf = findCompositeLeaf(cursor, ordinal);
		long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * leaf;
		long edgeStart = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
		long sourceOrdinal = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 32);
		RunCursor child = resolveCompositeChild(cursor, at);
		long childOrdinal = sourceOrdinal + ordinal - edgeStart;
		return context ? contextAt(contexts, child, childOrdinal) : neighborAt(child, childOrdinal);
	}

	/**
	 * Descends one node per level until a leaf child, then reads at that child's source ordinal
	 * plus the local offset.
	 */
	private static long inPersistent(ContextCatalog contexts, RunCursor node, long ordinal, boolean context) {
		int childIndex = findPersistentChildByOrdinal(node, ordinal);
		long childStart = persistentChildStart(node, childIndex);
		PersistentChild child = persistentChild(node, childIndex);
		RunCursor resolved = resolvePersistentChild(node, child);
		long childOrdinal = ordinal - childStart;
		if (child.kind == PERSISTENT_CHILD_NODE) {
			return inPersistent(contexts, resolved, childOrdinal, context);
		}
		long sourceOrdinal = child.sourceOrdinal + childOrdinal;
		return context ? contextAt(contexts, resolved, sourceOrdinal) : neighborAt(resolved, sourceOrdinal);
	}

	/**
	 * Binary search over the whole node; each probe descends from this node through inPersistent,
	 * once for the neighbor and once more for the context when neighbors tie.
	 */
	private static long lowerBoundPersistent(ContextCatalog contexts, RunCursor node, long fromOrdinal,
			long neighbor, long rawContext) {
		long low = fromOrdinal;
		long high = node.edgeCount;
		while (low < high) {
			long mid = (low + high) >>> 1;
			long midNeighbor = inPersistent(contexts, node, mid, false);
			int cmp = Long.compareUnsigned(midNeighbor, neighbor);
			if (cmp == 0) {
				cmp = Long.compareUnsigned(inPersistent(contexts, node, mid, true), rawContext);
			}
			if (cmp < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/**
	 * Linear scan over at most 64 children; counts 10, 5 and 20 place ordinal 12 in child 1, which
	 * starts at 10.
	 */
	private static int findPersistentChildByOrdinal(RunCursor node, long ordinal) {
		int children = node.segment.get(LmdbAdjacencyArena.U32_LE, node.baseOffset + 4);
		long start = 0L;
		for (int i = 0; i < children; i++) {
			long count = persistentChild(node, i).count;
			if (ordinal < start + count) {
				return i;
			}
			start = Math.addExact(start, count);
		}
		throw new IllegalStateException("persistent directory does not contain ordinal " + ordinal);
	}

	/**
	 * Sum of the counts before childIndex, with overflow checked.
	 */
	private static long persistentChildStart(RunCursor node, int childIndex) {
		long start = 0L;
		for (int i = 0; i < childIndex; i++) {
			start = Math.addExact(start, persistentChild(node, i).count);
		}
		return start;
	}

	/**
	 * Validates the leaf entry, resolves it into the parent's child cursor with the parent's bound
	 * context and source ordinals on, and checks that the codec matches the kind and that
	 * sourceOrdinal + count fits in the source. Run leaves must be SMALL_VARINT or BLOCK_FOR, so
	 * version-1 composites never nest.
	 */
	private static RunCursor resolveCompositeChild(RunCursor cursor, long at) {
		long edgeCount = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
		long sourceOrdinal = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 32);
		int sourceSlot = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, at + 40));
		long sourceRef = LmdbAdjacencyArena.readU40(cursor.segment, at + 41);
		int leafKind = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, at + 46));
		int reserved = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, at + 47));
		if (edgeCount < 1 || sourceRef == 0L || reserved != 0
				|| leafKind != LEAF_RUN_SLICE && leafKind != LEAF_CSF_SLICE) {
			throw new IllegalStateException("malformed composite leaf");
		}
		int resolvedSlot = sourceSlot == CHUNK_SLOT_SELF ? cursor.arenaSlot : sourceSlot;
		long childHandle;
		if (leafKind == LEAF_CSF_SLICE) {
			if (!cursor.catalog.isCsfSourceSlot(resolvedSlot)) {
				throw new IllegalStateException("composite CSF leaf selects non-CSF slot " + resolvedSlot);
			}
			childHandle = cursor.catalog.packCsfHandle(resolvedSlot, sourceRef);
		} else {
			if (cursor.catalog.isCsfSourceSlot(resolvedSlot)) {
				throw new IllegalStateException("composite run leaf selects CSF slot");
			}
			childHandle = cursor.catalog.packHandle(resolvedSlot, sourceRef);
		}
		RunCursor child = cursor.child();
		resolve(cursor.catalog, childHandle, child, cursor.boundContext, true);
		if (leafKind == LEAF_RUN_SLICE && child.codec != CODEC_SMALL_VARINT && child.codec != CODEC_BLOCK_FOR
				|| leafKind == LEAF_CSF_SLICE && child.codec != CODEC_PAGED_CSF) {
			throw new IllegalStateException("composite leaf selects a mismatched or nested source codec "
					+ child.codec);
		}
		// The bound is written as count > edges - sourceOrdinal so the sum is never formed and
		// cannot overflow.
		if (sourceOrdinal < 0L || sourceOrdinal > child.edgeCount
				|| edgeCount > child.edgeCount - sourceOrdinal) {
			throw new IllegalStateException("composite source slice is out of range");
		}
		return child;
	}

	/**
	 * Decodes and validates one entry: positive count, id and reference, a known kind, zero
	 * reserved bytes, source ordinal 0 for node children, and a CSF kind only for CSF sources.
	 * Entries after the first must also start at a pair strictly above the previous entry's.
	 */
	private static PersistentChild persistentChild(RunCursor cursor, int index) {
		if (cursor.codec != CODEC_COMPOSITE || cursor.compositeVersion != PERSISTENT_COMPOSITE_VERSION) {
			throw new IllegalArgumentException("cursor is not a persistent composite node");
		}
		int children = cursor.segment.get(LmdbAdjacencyArena.U32_LE, cursor.baseOffset + 4);
		if (index < 0 || index >= children) {
			throw new IllegalArgumentException("persistent child index out of range: " + index);
		}
		long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * (long) index;
		long firstNeighbor = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at);
		long firstContext = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 8);
		long count = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
		long sourceOrdinal = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
		int sourceId = cursor.segment.get(LmdbAdjacencyArena.U32_LE, at + 32);
		long sourceRef = LmdbAdjacencyArena.readU40(cursor.segment, at + 36);
		int kind = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, at + 41));
		if (count < 1 || sourceId <= 0 || sourceRef <= 0L
				|| kind < 0 || kind > PERSISTENT_CHILD_NODE
				|| Short.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U16_LE, at + 42)) != 0
				|| cursor.segment.get(LmdbAdjacencyArena.U32_LE, at + 44) != 0
				|| kind == PERSISTENT_CHILD_NODE && sourceOrdinal != 0
				|| kind == LEAF_CSF_SLICE != cursor.registry.isCsf(sourceId)) {
			throw new IllegalStateException("malformed persistent child at index " + index);
		}
		if (index > 0) {
			long previous = cursor.baseOffset + DIRECTORY_HEADER_BYTES
					+ COMPOSITE_ENTRY_BYTES * (long) (index - 1);
			long previousNeighbor = cursor.segment.get(LmdbAdjacencyArena.U64_LE, previous);
			long previousContext = cursor.segment.get(LmdbAdjacencyArena.U64_LE, previous + 8);
			if (comparePairsUnsigned(
					previousNeighbor, previousContext, firstNeighbor, firstContext) >= 0) {
				throw new IllegalStateException("persistent child fences are not strictly ordered");
			}
		}
		return new PersistentChild(firstNeighbor, firstContext, count, sourceOrdinal, sourceId, sourceRef, kind);
	}

	/**
	 * Node children must be version-2 nodes exactly one level below the parent with the entry's
	 * count; leaf children must have sourceOrdinal + count within the source.
	 */
	private static RunCursor resolvePersistentChild(RunCursor parent, PersistentChild child) {
		RunCursor resolved = parent.child();
		resolvePersistentSource(parent.registry, child.sourceId, child.sourceRef, child.kind, resolved,
				parent.boundContext);
		if (child.kind == PERSISTENT_CHILD_NODE) {
			if (resolved.codec != CODEC_COMPOSITE
					|| resolved.compositeVersion != PERSISTENT_COMPOSITE_VERSION
					|| resolved.persistentLevel + 1 != parent.persistentLevel
					|| resolved.edgeCount != child.count) {
				throw new IllegalStateException("persistent directory child has inconsistent level or count");
			}
		} else if (child.sourceOrdinal < 0 || child.sourceOrdinal > resolved.edgeCount
				|| child.count > resolved.edgeCount - child.sourceOrdinal) {
			throw new IllegalStateException("persistent leaf source slice is out of range");
		}
		return resolved;
	}

	/**
	 * Resolves with no bound context.
	 */
	private static void resolvePersistentSource(LmdbAdjacencySourceRegistry registry, int sourceId, long sourceRef,
			int kind, RunCursor target) {
		resolvePersistentSource(registry, sourceId, sourceRef, kind, target, -1L);
	}

	/**
	 * Unlike resolve, this has no cache and always reads the source again; it clears catalog and
	 * handle so a later resolve on the same cursor cannot match the cache. The kind, not the tag,
	 * decides how the source is read.
	 */
	private static void resolvePersistentSource(LmdbAdjacencySourceRegistry registry, int sourceId, long sourceRef,
			int kind, RunCursor target, long rawContext) {
		target.boundContext = rawContext;
		target.sourceOrdinals = true;
		if (kind == LEAF_CSF_SLICE) {
			registry.csf(sourceId).resolveContextSlice(sourceRef, target.csf, rawContext);
			target.catalog = null;
			target.runHandle = Long.MIN_VALUE;
			target.arenaSlot = -1;
			target.segment = null;
			target.baseOffset = 0L;
			target.tag = target.csf.orderedIntegerDomain() ? TAG_ORDERED_INTEGER : 0;
			target.codec = CODEC_PAGED_CSF;
			target.contextsPresent = true;
			target.edgeCount = target.csf.edgeCount();
			target.blockCount = 0L;
			target.blockPayloadStart = 0L;
			target.blockPayloadBytes = 0L;
			target.encodedBytes = 0L;
			target.currentBlockEnd = 0L;
			target.registry = registry;
			target.persistentSourceId = sourceId;
			target.compositeVersion = 0;
			target.persistentLevel = 0;
			return;
		}

		LmdbAdjacencyArena arena = registry.arena(sourceId);
		arena.resolve(sourceRef, 8L, target.memory);
		MemorySegment header = target.memory.segment();
		long headerAt = target.memory.baseOffset();
		int tag = Byte.toUnsignedInt(header.get(LmdbAdjacencyArena.U8, headerAt));
		int codec = tag & 3;
		if ((tag & ~15) != 0) {
			throw new IllegalStateException("malformed persistent source tag: " + tag);
		}

		long edgeCount;
		long blockCount = 0L;
		long blockPayloadStart = 0L;
		long blockPayloadBytes = 0L;
		long totalLength;
		int version = 0;
		int level = 0;
		// A node kind must name a version-2 composite with 1 to 64 children, a matching length and
		// a positive total.
		if (kind == PERSISTENT_CHILD_NODE) {
			if (codec != CODEC_COMPOSITE) {
				throw new IllegalStateException("persistent node selects non-composite codec " + codec);
			}
			arena.expand(sourceRef, DIRECTORY_HEADER_BYTES, target.memory);
			header = target.memory.segment();
			version = Byte.toUnsignedInt(header.get(LmdbAdjacencyArena.U8, headerAt + 1));
			level = Byte.toUnsignedInt(header.get(LmdbAdjacencyArena.U8, headerAt + 2));
			long children = Integer.toUnsignedLong(header.get(LmdbAdjacencyArena.U32_LE, headerAt + 4));
			totalLength = header.get(LmdbAdjacencyArena.U64_LE, headerAt + 8);
			edgeCount = header.get(LmdbAdjacencyArena.U64_LE, headerAt + 16);
			if (version != PERSISTENT_COMPOSITE_VERSION
					|| Byte.toUnsignedInt(header.get(LmdbAdjacencyArena.U8, headerAt + 3)) != 0
					|| children < 1 || children > PERSISTENT_FANOUT
					|| totalLength != DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * children
					|| edgeCount < 1) {
				throw new IllegalStateException("malformed persistent directory node");
			}
		} else if (codec == CODEC_SMALL_VARINT) {
			edgeCount = Byte.toUnsignedInt(header.get(LmdbAdjacencyArena.U8, headerAt + 1));
			int neighborBytes = Short.toUnsignedInt(header.get(LmdbAdjacencyArena.U16_LE, headerAt + 2));
			int contextBytes = Short.toUnsignedInt(header.get(LmdbAdjacencyArena.U16_LE, headerAt + 4));
			if (edgeCount < 1 || edgeCount > SMALL_MAX_EDGES
					|| Short.toUnsignedInt(header.get(LmdbAdjacencyArena.U16_LE, headerAt + 6)) != 0) {
				throw new IllegalStateException("malformed persistent SMALL_VARINT leaf");
			}
			totalLength = alignUp(8L + neighborBytes + contextBytes, 8L);
		} else if (codec == CODEC_BLOCK_FOR) {
			arena.expand(sourceRef, BLOCK_HEADER_BYTES, target.memory);
			header = target.memory.segment();
			edgeCount = header.get(LmdbAdjacencyArena.U64_LE, headerAt + 8);
			blockCount = Integer.toUnsignedLong(header.get(LmdbAdjacencyArena.U32_LE, headerAt + 16));
			blockPayloadBytes = Integer.toUnsignedLong(header.get(LmdbAdjacencyArena.U32_LE, headerAt + 20));
			blockPayloadStart = alignUp(BLOCK_HEADER_BYTES + 4L * (blockCount + 1L), 8L);
			totalLength = Math.addExact(blockPayloadStart, blockPayloadBytes);
			if (Byte.toUnsignedInt(header.get(LmdbAdjacencyArena.U8, headerAt + 1)) != BLOCK_SHIFT
					|| edgeCount < 1
					|| blockCount != ((edgeCount + BLOCK_LANES - 1) >>> BLOCK_SHIFT)) {
				throw new IllegalStateException("malformed persistent BLOCK_FOR leaf");
			}
		} else {
			throw new IllegalStateException("persistent leaf selects unsupported codec " + codec);
		}
		arena.expand(sourceRef, totalLength, target.memory);
		target.catalog = null;
		target.runHandle = Long.MIN_VALUE;
		target.arenaSlot = -1;
		target.segment = target.memory.segment();
		target.baseOffset = target.memory.baseOffset();
		target.tag = tag;
		target.codec = codec;
		target.contextsPresent = (tag & TAG_CONTEXT_PRESENT) != 0;
		target.edgeCount = edgeCount;
		target.blockCount = blockCount;
		target.blockPayloadStart = target.baseOffset + blockPayloadStart;
		target.blockPayloadBytes = blockPayloadBytes;
		target.encodedBytes = totalLength;
		target.currentBlockEnd = 0L;
		target.registry = registry;
		target.persistentSourceId = sourceId;
		target.compositeVersion = version;
		target.persistentLevel = level;
	}

	/**
	 * Binary search on edge ranges. Each probed entry must lie inside the run, and the found leaf
	 * must start at 0 when first, start where the previous leaf ends otherwise, and end at the
	 * run's end when last.
	 */
	private static long findCompositeLeaf(RunCursor cursor, long ordinal) {
		long leafCount = Integer.toUnsignedLong(cursor.segment.get(LmdbAdjacencyArena.U32_LE,
				cursor.baseOffset + 4));
		long low = 0;
		long high = leafCount - 1;
		while (low <= high) {
			long mid = (low + high) >>> 1;
			long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * mid;
			long edgeStart = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
			long edgeCount = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
			if (edgeCount < 1 || edgeStart > cursor.edgeCount
					|| edgeCount > cursor.edgeCount - edgeStart) {
				throw new IllegalStateException("malformed composite edge range");
			}
			if (ordinal < edgeStart) {
				high = mid - 1;
			} else if (ordinal >= edgeStart + edgeCount) {
				low = mid + 1;
			} else {
				if (mid == 0 && edgeStart != 0
						|| mid > 0 && previousCompositeEnd(cursor, mid) != edgeStart
						|| mid + 1 == leafCount && edgeStart + edgeCount != cursor.edgeCount) {
					throw new IllegalStateException("composite leaves are not contiguous");
				}
				return mid;
			}
		}
		throw new IllegalStateException("composite directory does not contain ordinal " + ordinal);
	}

	/**
	 * End of the previous leaf's edge range, with overflow checked.
	 */
	private static long previousCompositeEnd(RunCursor cursor, long leaf) {
		long previous = cursor.baseOffset + DIRECTORY_HEADER_BYTES + COMPOSITE_ENTRY_BYTES * (leaf - 1);
		long start = cursor.segment.get(LmdbAdjacencyArena.U64_LE, previous + 16);
		long count = cursor.segment.get(LmdbAdjacencyArena.U64_LE, previous + 24);
		return Math.addExact(start, count);
	}

	/**
	 * Entries with slot 255 use the directory's own slot; a chunk that is itself a chunk directory
	 * is refused.
	 */
	private static long inChunk(RunCursor cursor, long ordinal, boolean wantContextOrdinal) {
		long found = findChunk(cursor, ordinal);
		long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + DIRECTORY_ENTRY_BYTES * found;
		long edgeStart = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
		int chunkSlot = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, at + 32));
		long chunkRef = LmdbAdjacencyArena.readU40(cursor.segment, at + 33);
		long childHandle = cursor.catalog.packHandle(
				chunkSlot == CHUNK_SLOT_SELF ? cursor.arenaSlot : chunkSlot, chunkRef);
		RunCursor child = cursor.child();
		resolve(cursor.catalog, childHandle, child);
		if (child.codec == CODEC_CHUNK_DIRECTORY) {
			throw new IllegalStateException("nested chunk directories are not valid at level 0");
		}
		long childOrdinal = ordinal - edgeStart;
		checkOrdinal(child, childOrdinal);
		return wantContextOrdinal ? contextOrdinalAt(child, childOrdinal) : neighborAt(child, childOrdinal);
	}

	/**
	 * Binary search on chunk edge ranges; an ordinal no chunk covers throws.
	 */
	private static long findChunk(RunCursor cursor, long ordinal) {
		long chunkCount = Integer.toUnsignedLong(cursor.segment.get(LmdbAdjacencyArena.U32_LE,
				cursor.baseOffset + 4));
		long low = 0;
		long high = chunkCount - 1;
		long found = -1;
		while (low <= high) {
			long mid = (low + high) >>> 1;
			long at = cursor.baseOffset + DIRECTORY_HEADER_BYTES + DIRECTORY_ENTRY_BYTES * mid;
			long edgeStart = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 16);
			long edgeCount = cursor.segment.get(LmdbAdjacencyArena.U64_LE, at + 24);
			if (ordinal < edgeStart) {
				high = mid - 1;
			} else if (ordinal < edgeStart + edgeCount) {
				found = mid;
				break;
			} else {
				low = mid + 1;
			}
		}
		if (found < 0) {
			throw new IllegalStateException("chunk directory does not contain ordinal " + ordinal);
		}
		return found;
	}

	private static int unsignedByte(MemorySegment segment, long at) {
		return Byte.toUnsignedInt(segment.get(LmdbAdjacencyArena.U8, at));
	}

	/**
	 * The length comes from the lead byte through Varint.firstToLength, and the whole varint must
	 * end before the section end.
	 */
	private static int checkedVarintBytes(int first, long at, long end) {
		int bytes = Varint.firstToLength(first);
		if (at > end || bytes > end - at) {
			throw new IllegalStateException("truncated varint at offset " + at);
		}
		return bytes;
	}

	/**
	 * Inverse of writeUnsigned: lead 241 with next byte 60 gives 240 + 0 + 60 = 300, and lead 249
	 * with bytes 0 and 0 gives 2288. Leads above 249 are followed by lead - 247 big-endian bytes.
	 */
	private static long readUnsigned(MemorySegment segment, long at, int first) {
		if (first <= 240) {
			return first;
		}
		if (first <= 248) {
			return 240 + ((long) (first - 241) << 8) + unsignedByte(segment, at + 1);
		}
		if (first == 249) {
			return 2288 + ((long) unsignedByte(segment, at + 1) << 8) + unsignedByte(segment, at + 2);
		}
		int bytes = first - 247;
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			value = (value << 8) | unsignedByte(segment, at + 1 + i);
		}
		return value;
	}

	/**
	 * Reads offset-table entries blockIndex and blockIndex + 1, requires offsets to rise strictly,
	 * the first to be 0 and the last to equal the payload length, and records the block end for
	 * validateBlockLayout.
	 */
	private static long blockPayloadAt(RunCursor cursor, long blockIndex) {
		if (blockIndex < 0 || blockIndex >= cursor.blockCount) {
			throw new IllegalStateException("block index out of range: " + blockIndex);
		}
		long directoryAt = cursor.baseOffset + BLOCK_HEADER_BYTES + 4L * blockIndex;
		long offset = Integer.toUnsignedLong(cursor.segment.get(LmdbAdjacencyArena.U32_LE, directoryAt));
		long nextOffset = Integer.toUnsignedLong(cursor.segment.get(LmdbAdjacencyArena.U32_LE,
				directoryAt + 4));
		long previousOffset = blockIndex == 0L ? -1L : Integer.toUnsignedLong(cursor.segment.get(
				LmdbAdjacencyArena.U32_LE, directoryAt - 4));
		if (blockIndex == 0 && offset != 0 || blockIndex > 0 && previousOffset >= offset
				|| offset >= nextOffset || nextOffset > cursor.blockPayloadBytes
				|| blockIndex + 1 == cursor.blockCount && nextOffset != cursor.blockPayloadBytes) {
			throw new IllegalStateException("malformed BLOCK_FOR offsets at block " + blockIndex + ": "
					+ previousOffset + "/" + offset + "/" + nextOffset + " of " + cursor.blockPayloadBytes);
		}
		cursor.currentBlockEnd = cursor.blockPayloadStart + nextOffset;
		return cursor.blockPayloadStart + offset;
	}

	/**
	 * The block's own lane count and widths must give exactly the length the offset table assigns
	 * it; a width above 64 or a context width in a run without contexts throws.
	 */
	private static void validateBlockLayout(RunCursor cursor, long blockAt) {
		long fixedBytes = cursor.contextsPresent ? 20L : 12L;
		if (blockAt > cursor.currentBlockEnd || fixedBytes > cursor.currentBlockEnd - blockAt) {
			throw new IllegalStateException("truncated BLOCK_FOR block header");
		}
		int lanes = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt)) + 1;
		int neighborWidth = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt + 1));
		int contextWidth = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt + 2));
		int reserved = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt + 3));
		if (neighborWidth > 64 || contextWidth > 64 || reserved != 0
				|| !cursor.contextsPresent && contextWidth != 0) {
			throw new IllegalStateException("malformed BLOCK_FOR block metadata");
		}
		long bytes = Math.addExact(fixedBytes, packedBytes(lanes, neighborWidth));
		if (cursor.contextsPresent) {
			bytes = Math.addExact(bytes, packedBytes(lanes, contextWidth));
		}
		long expectedEnd = Math.addExact(blockAt, alignUp(bytes, 8L));
		if (expectedEnd != cursor.currentBlockEnd) {
			throw new IllegalStateException("BLOCK_FOR block length ends at " + expectedEnd
					+ ", expected " + cursor.currentBlockEnd);
		}
	}

	/**
	 * The last block may hold fewer than 128 lanes, so the lane taken from the ordinal is checked
	 * against the stored count.
	 */
	private static void checkLane(RunCursor cursor, long blockAt, int lane) {
		int lanes = Byte.toUnsignedInt(cursor.segment.get(LmdbAdjacencyArena.U8, blockAt)) + 1;
		if (lane >= lanes) {
			throw new IllegalStateException("lane out of range: " + lane + " of " + lanes);
		}
	}

	/**
	 * With width 15 and lane 4 the bit position is 60, so the value takes 4 bits from word 0
	 * shifted right by 60 and 11 more from word 1 shifted left by 4, then is masked to 15 bits.
	 */
	private static long readLane(MemorySegment slice, long lanesAt, int lane, int width) {
		if (width == 0) {
			return 0L;
		}
		long bitPos = (long) lane * width;
		long wordIndex = bitPos >>> 6;
		int bitOffset = (int) (bitPos & 63);
		long value = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + wordIndex * 8L) >>> bitOffset;
		if (bitOffset + width > 64) {
			value |= slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + (wordIndex + 1) * 8L)
					<< (64 - bitOffset);
		}
		// Width 64 skips the mask because 1L << 64 equals 1L in Java, which would clear every bit.
		return width == 64 ? value : value & ((1L << width) - 1L);
	}

	// Copies a contiguous lane range from FOR-packed storage. 8-bit lanes are byte-aligned and read from each loaded
	// word directly; aligned runs of 64 15-bit lanes use an unrolled decoder. Other widths load each storage word once
	// and track a bit offset instead of recomputing the position for every lane.
	private static void copyPackedLanes(MemorySegment slice, long lanesAt, int fromLane, int count,
			int width, long base, long[] target, int targetOffset) {
		// Width 0 means every lane equals the base.
		if (width == 0) {
			Arrays.fill(target, targetOffset, targetOffset + count, base);
			return;
		}
		if (width == 8) {
			copyByteLanes(slice, lanesAt, fromLane, count, base, target, targetOffset);
			return;
		}
		// 64 lanes of 15 bits are 960 bits, exactly 15 words, so a group starting at a multiple of
		// 64 lanes starts on a word boundary at byte fromLane × 15 / 8, such as byte 120 for lane
		// 64.
		while (width == 15 && (fromLane & 63) == 0 && count >= 64) {
			copyFifteenBitLanes(slice, lanesAt + (long) fromLane * 15 / 8, base, target, targetOffset);
			fromLane += 64;
			count -= 64;
			targetOffset += 64;
		}
		if (count == 0) {
			return;
		}
		// The general path keeps one loaded word and advances the bit offset; a lane ending
		// exactly at bit 64 moves to the next word without reading past the last requested lane.
		long bitPosition = (long) fromLane * width;
		long wordIndex = bitPosition >>> 6;
		int bitOffset = (int) (bitPosition & 63);
		long word = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + wordIndex * 8L);
		long mask = width == 64 ? -1L : (1L << width) - 1L;
		for (int i = 0; i < count; i++) {
			long value = word >>> bitOffset;
			int nextOffset = bitOffset + width;
			if (nextOffset > 64) {
				word = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + ++wordIndex * 8L);
				value |= word << (64 - bitOffset);
				bitOffset = nextOffset - 64;
			} else if (nextOffset == 64) {
				bitOffset = 0;
				if (i + 1 < count) {
					word = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + ++wordIndex * 8L);
				}
			} else {
				bitOffset = nextOffset;
			}
			target[targetOffset + i] = base + (value & mask);
		}
	}

	/**
	 * Loads the 15 words of one 64-lane group once and extracts each lane with fixed shifts; a
	 * lane crossing two words joins the high bits of one with the low bits of the next, as lane 4
	 * takes 4 bits from word 0 and 11 from word 1.
	 */
	private static void copyFifteenBitLanes(MemorySegment slice, long lanesAt, long base,
			long[] target, int targetOffset) {
		final int width = 15;
		long word0 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt);
		long word1 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 8);
		long word2 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 16);
		long word3 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 24);
		long word4 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 32);
		long word5 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 40);
		long word6 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 48);
		long word7 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 56);
		long word8 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 64);
		long word9 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 72);
		long word10 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 80);
		long word11 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 88);
		long word12 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 96);
		long word13 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 104);
		long word14 = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + 112);
		long mask = (1L << width) - 1L;
		int index = 0;

		target[targetOffset + index++] = base + (word0 & mask);
		target[targetOffset + index++] = base + ((word0 >>> 15) & mask);
		target[targetOffset + index++] = base + ((word0 >>> 30) & mask);
		target[targetOffset + index++] = base + ((word0 >>> 45) & mask);
		target[targetOffset + index++] = base + (((word0 >>> 60) | (word1 << 4)) & mask);
		target[targetOffset + index++] = base + ((word1 >>> 11) & mask);
		target[targetOffset + index++] = base + ((word1 >>> 26) & mask);
		target[targetOffset + index++] = base + ((word1 >>> 41) & mask);
		target[targetOffset + index++] = base + (((word1 >>> 56) | (word2 << 8)) & mask);
		target[targetOffset + index++] = base + ((word2 >>> 7) & mask);
		target[targetOffset + index++] = base + ((word2 >>> 22) & mask);
		target[targetOffset + index++] = base + ((word2 >>> 37) & mask);
		target[targetOffset + index++] = base + (((word2 >>> 52) | (word3 << 12)) & mask);
		target[targetOffset + index++] = base + ((word3 >>> 3) & mask);
		target[targetOffset + index++] = base + ((word3 >>> 18) & mask);
		target[targetOffset + index++] = base + ((word3 >>> 33) & mask);
		target[targetOffset + index++] = base + ((word3 >>> 48) & mask);
		target[targetOffset + index++] = base + (((word3 >>> 63) | (word4 << 1)) & mask);
		target[targetOffset + index++] = base + ((word4 >>> 14) & mask);
		target[targetOffset + index++] = base + ((word4 >>> 29) & mask);
		target[targetOffset + index++] = base + ((word4 >>> 44) & mask);
		target[targetOffset + index++] = base + (((word4 >>> 59) | (word5 << 5)) & mask);
		target[targetOffset + index++] = base + ((word5 >>> 10) & mask);
		target[targetOffset + index++] = base + ((word5 >>> 25) & mask);
		target[targetOffset + index++] = base + ((word5 >>> 40) & mask);
		target[targetOffset + index++] = base + (((word5 >>> 55) | (word6 << 9)) & mask);
		target[targetOffset + index++] = base + ((word6 >>> 6) & mask);
		target[targetOffset + index++] = base + ((word6 >>> 21) & mask);
		target[targetOffset + index++] = base + ((word6 >>> 36) & mask);
		target[targetOffset + index++] = base + (((word6 >>> 51) | (word7 << 13)) & mask);
		target[targetOffset + index++] = base + ((word7 >>> 2) & mask);
		target[targetOffset + index++] = base + ((word7 >>> 17) & mask);
		target[targetOffset + index++] = base + ((word7 >>> 32) & mask);
		target[targetOffset + index++] = base + ((word7 >>> 47) & mask);
		target[targetOffset + index++] = base + (((word7 >>> 62) | (word8 << 2)) & mask);
		target[targetOffset + index++] = base + ((word8 >>> 13) & mask);
		target[targetOffset + index++] = base + ((word8 >>> 28) & mask);
		target[targetOffset + index++] = base + ((word8 >>> 43) & mask);
		target[targetOffset + index++] = base + (((word8 >>> 58) | (word9 << 6)) & mask);
		target[targetOffset + index++] = base + ((word9 >>> 9) & mask);
		target[targetOffset + index++] = base + ((word9 >>> 24) & mask);
		target[targetOffset + index++] = base + ((word9 >>> 39) & mask);
		target[targetOffset + index++] = base + (((word9 >>> 54) | (word10 << 10)) & mask);
		target[targetOffset + index++] = base + ((word10 >>> 5) & mask);
		target[targetOffset + index++] = base + ((word10 >>> 20) & mask);
		target[targetOffset + index++] = base + ((word10 >>> 35) & mask);
		target[targetOffset + index++] = base + (((word10 >>> 50) | (word11 << 14)) & mask);
		target[targetOffset + index++] = base + ((word11 >>> 1) & mask);
		target[targetOffset + index++] = base + ((word11 >>> 16) & mask);
		target[targetOffset + index++] = base + ((word11 >>> 31) & mask);
		target[targetOffset + index++] = base + ((word11 >>> 46) & mask);
		target[targetOffset + index++] = base + (((word11 >>> 61) | (word12 << 3)) & mask);
		target[targetOffset + index++] = base + ((word12 >>> 12) & mask);
		target[targetOffset + index++] = base + ((word12 >>> 27) & mask);
		target[targetOffset + index++] = base + ((word12 >>> 42) & mask);
		target[targetOffset + index++] = base + (((word12 >>> 57) | (word13 << 7)) & mask);
		target[targetOffset + index++] = base + ((word13 >>> 8) & mask);
		target[targetOffset + index++] = base + ((word13 >>> 23) & mask);
		target[targetOffset + index++] = base + ((word13 >>> 38) & mask);
		target[targetOffset + index++] = base + (((word13 >>> 53) | (word14 << 11)) & mask);
		target[targetOffset + index++] = base + ((word14 >>> 4) & mask);
		target[targetOffset + index++] = base + ((word14 >>> 19) & mask);
		target[targetOffset + index++] = base + ((word14 >>> 34) & mask);
		target[targetOffset + index] = base + ((word14 >>> 49) & mask);
	}

	/**
	 * Each word holds 8 byte-wide lanes; whole aligned words are unrolled, while partial words at
	 * the start or end of the range are read lane by lane.
	 */
	private static void copyByteLanes(MemorySegment slice, long lanesAt, int fromLane, int count,
			long base, long[] target, int targetOffset) {
		int lane = fromLane;
		int output = targetOffset;
		for (int remaining = count; remaining > 0;) {
			int wordLane = lane & 7;
			long word = slice.get(LmdbAdjacencyArena.U64_LE, lanesAt + (lane >>> 3) * 8L);
			int take = Math.min(remaining, 8 - wordLane);
			if (wordLane == 0 && take == 8) {
				target[output] = base + (word & 0xffL);
				target[output + 1] = base + ((word >>> 8) & 0xffL);
				target[output + 2] = base + ((word >>> 16) & 0xffL);
				target[output + 3] = base + ((word >>> 24) & 0xffL);
				target[output + 4] = base + ((word >>> 32) & 0xffL);
				target[output + 5] = base + ((word >>> 40) & 0xffL);
				target[output + 6] = base + ((word >>> 48) & 0xffL);
				target[output + 7] = base + (word >>> 56);
			} else {
				for (int i = 0; i < take; i++) {
					target[output + i] = base + ((word >>> ((wordLane + i) << 3)) & 0xffL);
				}
			}
			lane += take;
			output += take;
			remaining -= take;
		}
	}

	/**
	 * Rounds the bit count up to whole 64-bit words; 44 lanes of 9 bits are 396 bits, 7 words, 56
	 * bytes.
	 */
	private static long packedBytes(int lanes, int width) {
		long bits = (long) lanes * width;
		return ((bits + 63) >>> 6) * 8L;
	}

	/**
	 * Position of the highest set bit; 0 gives width 0, and 300 needs 9 bits.
	 */
	private static int bitsFor(long maxUnsignedDelta) {
		return 64 - Long.numberOfLeadingZeros(maxUnsignedDelta);
	}

	/**
	 * Minimum under unsigned order over the given lanes.
	 */
	private static long unsignedMin(long[] values, int from, int lanes) {
		long min = values[from];
		for (int i = 1; i < lanes; i++) {
			if (Long.compareUnsigned(values[from + i], min) < 0) {
				min = values[from + i];
			}
		}
		return min;
	}

	/**
	 * The single pair order used throughout: neighbor first, then context, both unsigned, so IDs
	 * with the top bit set sort last.
	 */
	static int comparePairsUnsigned(long leftNeighbor, long leftContext, long rightNeighbor,
			long rightContext) {
		int cmp = Long.compareUnsigned(leftNeighbor, rightNeighbor);
		if (cmp != 0) {
			return cmp;
		}
		return Long.compareUnsigned(leftContext, rightContext);
	}

	/**
	 * Rounds up to a multiple of a power-of-two alignment with overflow checked; alignUp(41, 8) is
	 * 48.
	 */
	private static long alignUp(long value, long alignment) {
		return Math.addExact(value, alignment - 1) & -alignment;
	}
}
