/*
 * Describes one traversal: either a prefix run over an existing LMDB triple index, or a
 * direct-adjacency plan with no index whose field order and kind are fixed by a static factory.
 * Instances never change; asWholePlaneCount, withContextFilter, withKeyRange and withConstraintsOf
 * each build a new plan through the private constructor, and arrays are copied both when stored
 * and when returned. The static AtomicLong counters are shared by the whole process. The
 * constructor bumps PLANNED; other code and the record methods add to the rest, and resetMetrics
 * zeroes every counter.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.estimate.LmdbPageCardinalityEstimator;

/**
 * Describes one index traversal that can be served either as a prefix-run view or as a direct adjacency source.
 */
@Experimental
@InternalUseOnly
public final class LmdbPrefixRunPlan {

	/** System property that disables prefix runs when set to {@code false}. */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.prefixRun.enabled";
	/**
	 * Process-wide atomic counters with no other locking. PLANNED counts every constructor call,
	 * including the copies made by the with and asWholePlaneCount methods.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	static final AtomicLong OPENED = new AtomicLong();
	static final AtomicLong PREFIXES_EMITTED = new AtomicLong();
	static final AtomicLong ROWS_SCANNED = new AtomicLong();
	static final AtomicLong RUN_ROWS_COUNTED = new AtomicLong();

	static final AtomicLong ADJACENCY_OPENED = new AtomicLong();
	static final AtomicLong ADJACENCY_PREFIXES_EMITTED = new AtomicLong();
	static final AtomicLong OUTGOING_ADJACENCY_OPENED = new AtomicLong();
	static final AtomicLong INCOMING_ADJACENCY_OPENED = new AtomicLong();
	static final AtomicLong ROOTS_VISITED = new AtomicLong();
	static final AtomicLong RUNS_VISITED = new AtomicLong();
	static final AtomicLong METADATA_COUNTS = new AtomicLong();
	static final AtomicLong OUTGOING_METADATA_COUNTS = new AtomicLong();
	static final AtomicLong INCOMING_METADATA_COUNTS = new AtomicLong();
	static final AtomicLong NEIGHBOR_VALUES_DECODED = new AtomicLong();
	static final AtomicLong CONTEXT_VALUES_DECODED = new AtomicLong();
	/**
	 * Holds a running maximum rather than a sum; it is raised only through recordMergeWidth.
	 */
	static final AtomicLong MERGE_WIDTH_PEAK = new AtomicLong();
	static final AtomicLong RANGE_BOUNDED_EXECUTIONS = new AtomicLong();
	static final AtomicLong INDEX_EXACT_COUNTS = new AtomicLong();
	static final AtomicLong INDEX_BRANCH_PAGES_READ = new AtomicLong();
	static final AtomicLong INDEX_LEAF_PAGES_READ = new AtomicLong();
	static final AtomicLong INDEX_LEAF_HEADERS_READ = new AtomicLong();
	static final AtomicLong INDEX_KEY_PREFIXES_READ = new AtomicLong();
	static final AtomicLong INDEX_PAGE_CACHE_HITS = new AtomicLong();

	/**
	 * Null for every direct-adjacency plan, where index() throws instead of returning it.
	 */
	private final TripleIndex index;
	/**
	 * Field numbers as the factories check them: 0 pairs with 's', 1 with 'p' and 2 with 'o' in
	 * their field sequences.
	 */
	private final int[] prefixFields;
	/**
	 * The factories set this to prefixFields.length; the index-backed constructor takes it as
	 * given, without comparing it to the array.
	 */
	private final int prefixLength;
	private final char[] fieldSequence;
	private final String indexName;
	private final AdjacencyKind adjacencyKind;
	/**
	 * Set to true only by asWholePlaneCount; the context and key-range copies reset it to false.
	 */
	private final boolean wholePlaneCount;
	/** Accepted context ids. {@code null} means no allow-list; empty rejects every context. */
	private final long[] acceptedContexts;
	private final boolean namedContextsOnly;
	/**
	 * Null means unconstrained. withKeyRange refuses predicate plans, so such plans never carry a
	 * range.
	 */
	private final LmdbKeyRange keyRange;

	/**
	 * NONE marks an index-backed plan. A ROOT or NEIGHBOR kind is picked by whether the
	 * directional prefix has one field or two.
	 */
	enum AdjacencyKind {
		NONE,
		OUTGOING_ROOT,
		OUTGOING_NEIGHBOR,
		INCOMING_ROOT,
		INCOMING_NEIGHBOR,
		PREDICATE
	}

	/**
	 * The index supplies the field sequence and name; the result has no adjacency, no context
	 * filter and no key range.
	 */
	LmdbPrefixRunPlan(TripleIndex index, int[] prefixFields, int prefixLength) {
		this(index, prefixFields, prefixLength, index.getFieldSeq(), index.getName(false), AdjacencyKind.NONE,
				false, null, false, null);
	}

	/**
	 * Copies the arrays so later changes by the caller cannot reach the plan; keyRange is kept as
	 * the same reference.
	 */
	private LmdbPrefixRunPlan(TripleIndex index, int[] prefixFields, int prefixLength, char[] fieldSequence,
			String indexName, AdjacencyKind adjacencyKind, boolean wholePlaneCount,
			long[] acceptedContexts, boolean namedContextsOnly, LmdbKeyRange keyRange) {
		this.index = index;
		this.prefixFields = Arrays.copyOf(prefixFields, prefixFields.length);
		this.prefixLength = prefixLength;
		this.fieldSequence = Arrays.copyOf(fieldSequence, fieldSequence.length);
		this.indexName = indexName;
		this.adjacencyKind = adjacencyKind;
		this.wholePlaneCount = wholePlaneCount;
		this.acceptedContexts = acceptedContexts == null ? null
				: Arrays.copyOf(acceptedContexts, acceptedContexts.length);
		this.namedContextsOnly = namedContextsOnly;
		this.keyRange = keyRange;
		PLANNED.incrementAndGet();
	}

	/** Creates an outgoing adjacency plan rooted at the subject, optionally with the object as neighbor. */
	static LmdbPrefixRunPlan adjacencyOutgoing(final int[] prefixFields) {
		return adjacencyDirectional(prefixFields, 0, 2, new char[] { 's', 'o', 'c' },
				AdjacencyKind.OUTGOING_ROOT, AdjacencyKind.OUTGOING_NEIGHBOR);
	}

	/**
	 * Same plan as adjacencyOutgoing.
	 */
	static LmdbPrefixRunPlan adjacencySubject(final int[] prefixFields) {
		return adjacencyOutgoing(prefixFields);
	}

	/** Creates an incoming adjacency plan rooted at the object, optionally with the subject as neighbor. */
	static LmdbPrefixRunPlan adjacencyIncoming(final int[] prefixFields) {
		return adjacencyDirectional(prefixFields, 2, 0, new char[] { 'o', 's', 'c' },
				AdjacencyKind.INCOMING_ROOT, AdjacencyKind.INCOMING_NEIGHBOR);
	}

	/**
	 * Accepts only [root] or [root, neighbor]. For outgoing, [0] gives OUTGOING_ROOT with prefix
	 * length 1, and [0, 2] gives OUTGOING_NEIGHBOR with length 2. [2], [0, 1] and [0, 2, 3] all
	 * throw.
	 */
	private static LmdbPrefixRunPlan adjacencyDirectional(final int[] prefixFields, final int rootField,
			final int neighborField, final char[] fieldSequence, final AdjacencyKind rootKind,
			final AdjacencyKind neighborKind) {
		if (prefixFields == null || prefixFields.length < 1 || prefixFields.length > 2
				|| prefixFields[0] != rootField || (prefixFields.length == 2 && prefixFields[1] != neighborField)) {
			throw new IllegalArgumentException(
					"directional adjacency runs require [root] or [root, neighbor]");
		}
		return new LmdbPrefixRunPlan(null, prefixFields, prefixFields.length, fieldSequence,
				"direct-adjacency", prefixFields.length == 1 ? rootKind : neighborKind, false, null, false,
				null);
	}

	/** Creates an adjacency plan whose only prefix field is the predicate. */
	static LmdbPrefixRunPlan adjacencyPredicate(final int[] prefixFields) {
		// Only the exact array [1] passes; null, an empty array and [1, 0] are all rejected.
		if (prefixFields == null || prefixFields.length != 1 || prefixFields[0] != 1) {
			throw new IllegalArgumentException(
					"adjacency predicate runs require the predicate as their only prefix field");
		}
		return new LmdbPrefixRunPlan(null, prefixFields, 1, new char[] { 'p', 's', 'o', 'c' },
				"direct-adjacency", AdjacencyKind.PREDICATE, false, null, false, null);
	}

	/**
	 * Returns a copy of this direct-adjacency plan marked as a whole-plane count. This plan itself is not changed.
	 */
	@InternalUseOnly
	public LmdbPrefixRunPlan asWholePlaneCount() {
		// Index-backed plans (kind NONE) cannot be counted this way.
		if (!usesAdjacency()) {
			throw new IllegalStateException(
					"whole-plane counts require a direct-adjacency prefix plan");
		}
		return new LmdbPrefixRunPlan(index, prefixFields, prefixLength, fieldSequence, indexName,
				adjacencyKind, true, acceptedContexts, namedContextsOnly, keyRange);
	}

	/**
	 * Returns a copy of this direct-adjacency plan restricted to the given contexts. The input is copied; the copy is
	 * not a whole-plane count.
	 */
	@InternalUseOnly
	public LmdbPrefixRunPlan withContextFilter(final long[] contexts, final boolean namedOnly) {
		if (!usesAdjacency()) {
			throw new IllegalStateException("context-filtered prefix runs require direct adjacency");
		}
		// Replaces any existing filter rather than narrowing it. Passing null with namedOnly false
		// therefore removes the filter, and the whole-plane flag is dropped.
		return new LmdbPrefixRunPlan(index, prefixFields, prefixLength, fieldSequence, indexName,
				adjacencyKind, false, contexts, namedOnly, keyRange);
	}

	/**
	 * Returns a copy of this directional adjacency plan restricted to the given key range; the copy is not a
	 * whole-plane count.
	 */
	@InternalUseOnly
	public LmdbPrefixRunPlan withKeyRange(final LmdbKeyRange range) {
		// Predicate plans are rejected here, even though withContextFilter accepts them.
		if (!usesAdjacency() || adjacencyKind == AdjacencyKind.PREDICATE) {
			throw new IllegalStateException(
					"key-ranged prefix runs require a directional adjacency plan");
		}
		return new LmdbPrefixRunPlan(index, prefixFields, prefixLength, fieldSequence, indexName,
				adjacencyKind, false, acceptedContexts, namedContextsOnly, range);
	}

	/**
	 * Applies the source's context filter first and its key range second; withKeyRange keeps the
	 * contexts just set. If the source has neither, this same instance is returned. If the source
	 * has constraints and this plan is index-backed, or this is a predicate plan and the source
	 * has a range, the call throws.
	 */
	@InternalUseOnly
	public LmdbPrefixRunPlan withConstraintsOf(final LmdbPrefixRunPlan source) {
		LmdbPrefixRunPlan constrained = this;
		if (source.acceptedContexts != null || source.namedContextsOnly) {
			constrained = constrained.withContextFilter(source.acceptedContexts, source.namedContextsOnly);
		}
		if (source.keyRange != null) {
			constrained = constrained.withKeyRange(source.keyRange);
		}
		return constrained;
	}

	/**
	 * Enabled unless the property is exactly "false"; an unset property or "FALSE" leaves it on.
	 */
	static boolean isEnabled() {
		return !"false".equals(System.getProperty(ENABLED_PROPERTY));
	}

	/**
	 * Zeroes every counter, including the peak; each counter is set on its own, so the reset is
	 * not atomic as a group.
	 */
	static void resetMetrics() {
		PLANNED.set(0);
		OPENED.set(0);
		PREFIXES_EMITTED.set(0);
		ROWS_SCANNED.set(0);
		RUN_ROWS_COUNTED.set(0);
		ADJACENCY_OPENED.set(0);
		ADJACENCY_PREFIXES_EMITTED.set(0);
		OUTGOING_ADJACENCY_OPENED.set(0);
		INCOMING_ADJACENCY_OPENED.set(0);
		ROOTS_VISITED.set(0);
		RUNS_VISITED.set(0);
		METADATA_COUNTS.set(0);
		OUTGOING_METADATA_COUNTS.set(0);
		INCOMING_METADATA_COUNTS.set(0);
		NEIGHBOR_VALUES_DECODED.set(0);
		CONTEXT_VALUES_DECODED.set(0);
		MERGE_WIDTH_PEAK.set(0);
		RANGE_BOUNDED_EXECUTIONS.set(0);
		INDEX_EXACT_COUNTS.set(0);
		INDEX_BRANCH_PAGES_READ.set(0);
		INDEX_LEAF_PAGES_READ.set(0);
		INDEX_LEAF_HEADERS_READ.set(0);
		INDEX_KEY_PREFIXES_READ.set(0);
		INDEX_PAGE_CACHE_HITS.set(0);
	}

	/**
	 * Adds each page and key count from one exact index measurement to its cumulative counter.
	 */
	static void recordExactIndexWork(final LmdbPageCardinalityEstimator.ExactWork work) {
		INDEX_BRANCH_PAGES_READ.addAndGet(work.branchPagesRead());
		INDEX_LEAF_PAGES_READ.addAndGet(work.leafPagesRead());
		INDEX_LEAF_HEADERS_READ.addAndGet(work.leafHeadersRead());
		INDEX_KEY_PREFIXES_READ.addAndGet(work.keyPrefixesRead());
		INDEX_PAGE_CACHE_HITS.addAndGet(work.pageCacheHits());
	}

	@InternalUseOnly
	public static void recordMergeWidth(final long width) {
		// Keeps the larger of the stored peak and the new width. With a peak of 5, recording 3
		// leaves 5 and recording 8 sets 8.
		MERGE_WIDTH_PEAK.accumulateAndGet(width, Math::max);
	}

	@InternalUseOnly
	public static void recordMetadataCount() {
		METADATA_COUNTS.incrementAndGet();
	}

	/**
	 * Raises the total metadata count as well as one directional counter, so the total equals at
	 * least the sum of the two directional counts.
	 */
	@InternalUseOnly
	public static void recordDirectionalMetadataCount(final boolean outgoing) {
		recordMetadataCount();
		(outgoing ? OUTGOING_METADATA_COUNTS : INCOMING_METADATA_COUNTS).incrementAndGet();
	}

	@InternalUseOnly
	public TripleIndex index() {
		if (index == null) {
			throw new IllegalStateException("direct-adjacency prefix plans do not own an LMDB index");
		}
		return index;
	}

	@InternalUseOnly
	public char[] fieldSequence() {
		return Arrays.copyOf(fieldSequence, fieldSequence.length);
	}

	@InternalUseOnly
	public String indexName() {
		return indexName;
	}

	@InternalUseOnly
	public boolean usesAdjacency() {
		return adjacencyKind != AdjacencyKind.NONE;
	}

	AdjacencyKind adjacencyKind() {
		return adjacencyKind;
	}

	@InternalUseOnly
	public boolean wholePlaneCount() {
		return wholePlaneCount;
	}

	/**
	 * An empty allow-list also counts as a filter, as does the named-only flag on its own.
	 */
	boolean hasContextFilter() {
		return acceptedContexts != null || namedContextsOnly;
	}

	/**
	 * True only for an empty allow-list; the named-only flag alone does not reject everything.
	 */
	boolean rejectsEveryContext() {
		return acceptedContexts != null && acceptedContexts.length == 0;
	}

	/** Linear check; the default context (0) is rejected when only named contexts are accepted. */
	boolean acceptsContext(final long context) {
		if (namedContextsOnly && context == 0) {
			return false;
		}
		if (acceptedContexts == null) {
			return true;
		}
		// Linear scan of the list. With accepted contexts {4, 7}, context 7 returns true and 5
		// returns false. With the named-only flag set, context 0 is refused before the list is
		// read, even if 0 is in it.
		for (final long accepted : acceptedContexts) {
			if (accepted == context) {
				return true;
			}
		}
		return false;
	}

	@InternalUseOnly
	public boolean hasKeyRange() {
		return keyRange != null;
	}

	/** Returns true when the key range constrains the given field. */
	boolean rangeUsesField(final int field) {
		return keyRange != null && keyRange.usesField(field);
	}

	/** Returns true when there is no key range or the quad lies within it. */
	boolean acceptsQuad(final long[] quad) {
		return keyRange == null || keyRange.includes(quad);
	}

	/**
	 * With no key range this yields NONE; otherwise the range works out the bounds for the given
	 * predicate and direction.
	 */
	LmdbKeyRange.DirectionalBounds directionalBounds(final long predicate, final boolean outgoing) {
		return keyRange == null ? LmdbKeyRange.DirectionalBounds.NONE
				: keyRange.directionalBounds(predicate, outgoing);
	}

	@InternalUseOnly
	public long[] acceptedContexts() {
		// Null stays null, so callers can still tell "no allow-list" apart from an empty one.
		return acceptedContexts == null ? null
				: Arrays.copyOf(acceptedContexts, acceptedContexts.length);
	}

	@InternalUseOnly
	public boolean namedContextsOnly() {
		return namedContextsOnly;
	}

	@InternalUseOnly
	public int[] prefixFields() {
		return Arrays.copyOf(prefixFields, prefixFields.length);
	}

	@InternalUseOnly
	public int prefixLength() {
		return prefixLength;
	}
}
