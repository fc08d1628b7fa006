/*
 * Bundles the runtime inputs a compiled kernel reads: adjacency arrays, constant and entry slots,
 * key domains with per-domain slices, hooks, scanner and plans. Every shorter constructor chains
 * down to the one taking explicit slices and wildcard adjacencies. That constructor replaces null
 * optional arrays with shared empty arrays, checks that each slice fits its domain, and raises the
 * distinct estimate to at least 2. After construction, the fluent with* methods set optional
 * settings on the same instance and return it, so calls can be chained. The memory ledger is
 * either installed directly or pulled once from a supplier when groupMemoryLedger is first called.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentBinding;

/**
 * Runtime inputs of a compiled kernel: the adjacencies, the constant and entry slots, the key domains with their
 * slices, the hooks, scanner and plans, and the optional ledger, cancellation and aggregation settings.
 */
@Experimental
@InternalUseOnly
public final class KernelContext {

	/**
	 * Shared zero-length defaults keep the optional array fields non-null without allocating per
	 * instance.
	 */
	private static final FragmentBinding[] NO_FRAGMENT_BINDINGS = new FragmentBinding[0];

	private static final NativeLmdbQuerySource.NodePredicates[] NO_NODE_PREDICATES = new NativeLmdbQuerySource.NodePredicates[0];
	private static final NativeLmdbQuerySource.DynamicAdjacency[] NO_DYNAMIC_ADJACENCIES = new NativeLmdbQuerySource.DynamicAdjacency[0];
	private static final NativeLmdbQuerySource.WildcardAdjacency[] NO_WILDCARD_ADJACENCIES = new NativeLmdbQuerySource.WildcardAdjacency[0];
	private static final NativeLmdbQuerySource.NodeDomainIntersection[] NO_NODE_DOMAIN_INTERSECTIONS = new NativeLmdbQuerySource.NodeDomainIntersection[0];
	private static final TypeMatrixContext[] NO_TYPE_MATRICES = new TypeMatrixContext[0];
	/**
	 * Stands in for a null keyDomains argument so the slice checks and later loops see zero
	 * domains.
	 */
	private static final long[][] NO_KEY_DOMAINS = new long[0][];

	public final NativeLmdbQuerySource.NativeAdjacency[] adjacencies;
	public final long[] constants;
	public final long[] entrySlots;
	public final long[][] keyDomains;
	/**
	 * Together with keyDomainLengths, selects the range offset to offset+length of each
	 * keyDomains[i]; the constructor checks this range for every index.
	 */
	public final int[] keyDomainOffsets;
	public final int[] keyDomainLengths;
	public final KernelHooks hooks;
	public final KernelScanner scanner;
	public final KernelPlan[] plans;
	/**
	 * Never below 2 after construction; the shorter constructors pass 16.
	 */
	public final int distinctExpected;
	public final NativeLmdbQuerySource.NodePredicates[] nodePredicates;
	public final NativeLmdbQuerySource.DynamicAdjacency[] dynamicAdjacencies;
	public final NativeLmdbQuerySource.WildcardAdjacency[] wildcardAdjacencies;
	/**
	 * Mutable after construction; withNodeDomainIntersections maps null back to the shared empty
	 * array.
	 */
	public NativeLmdbQuerySource.NodeDomainIntersection[] nodeDomainIntersections = NO_NODE_DOMAIN_INTERSECTIONS;
	public TypeMatrixContext[] typeMatrices = NO_TYPE_MATRICES;
	public boolean typeMatrixAccumulation;
	public PackedFtreeContext packedFtree;
	public FragmentBinding[] fragmentBindings = NO_FRAGMENT_BINDINGS;
	/**
	 * May stay null, because withCancellation accepts null.
	 */
	public KernelCancellation cancellation;

	/**
	 * Lazily supplies the ledger when none has been installed.
	 */
	private java.util.function.Supplier<LmdbQueryMemoryManager.QueryLedger> memoryLedgerSupplier;

	/**
	 * The supplier is used only while memoryLedger is null, so an installed ledger always takes
	 * priority over it.
	 */
	public KernelContext withMemoryLedgerSupplier(
			final java.util.function.Supplier<LmdbQueryMemoryManager.QueryLedger> supplier) {
		this.memoryLedgerSupplier = java.util.Objects.requireNonNull(supplier, "supplier");
		return this;
	}

	/**
	 * Returns the installed ledger, resolving it from the supplier on first use; may be null when neither is set.
	 */
	public LmdbQueryMemoryManager.QueryLedger groupMemoryLedger() {
		// If the supplier returns null, memoryLedger stays null and the supplier is called again
		// on the next call.
		if (memoryLedger == null && memoryLedgerSupplier != null) {
			memoryLedger = memoryLedgerSupplier.get();
		}
		return memoryLedger;
	}

	/** Installs the query ledger. */
	public KernelContext withMemoryLedger(final LmdbQueryMemoryManager.QueryLedger ledger) {
		// Rejects null, so this method cannot clear a ledger, though the public field can still be
		// written directly.
		this.memoryLedger = java.util.Objects.requireNonNull(ledger, "ledger");
		return this;
	}

	/**
	 * The query-scoped memory ledger; null when query memory is not accounted.
	 */
	public LmdbQueryMemoryManager.QueryLedger memoryLedger;

	public KernelContext(final NativeLmdbQuerySource.NativeAdjacency[] adjacencies, final long[] constants,
			final long[] entrySlots, final long[][] keyDomains) {
		// Defaults: no hooks, no scanner, a distinct estimate of 16, and slices covering each
		// whole domain.
		this(adjacencies, constants, entrySlots, keyDomains, null, null, 16);
	}

	public KernelContext(final NativeLmdbQuerySource.NativeAdjacency[] adjacencies, final long[] constants,
			final long[] entrySlots, final long[][] keyDomains, final KernelHooks hooks) {
		this(adjacencies, constants, entrySlots, keyDomains, hooks, null, 16);
	}

	public KernelContext(final NativeLmdbQuerySource.NativeAdjacency[] adjacencies, final long[] constants,
			final long[] entrySlots, final long[][] keyDomains, final KernelHooks hooks, final KernelScanner scanner) {
		this(adjacencies, constants, entrySlots, keyDomains, hooks, scanner, 16);
	}

	public KernelContext(final NativeLmdbQuerySource.NativeAdjacency[] adjacencies, final long[] constants,
			final long[] entrySlots, final long[][] keyDomains, final KernelHooks hooks, final KernelScanner scanner,
			final int distinctExpected) {
		// Each call allocates a fresh empty plans array, and all three optional adjacency and
		// predicate arrays start empty.
		this(adjacencies, constants, entrySlots, keyDomains, hooks, scanner, new KernelPlan[0],
				distinctExpected, NO_NODE_PREDICATES, NO_DYNAMIC_ADJACENCIES, NO_WILDCARD_ADJACENCIES);
	}

	public KernelContext(final NativeLmdbQuerySource.NativeAdjacency[] adjacencies, final long[] constants,
			final long[] entrySlots, final long[][] keyDomains, final KernelHooks hooks, final KernelScanner scanner,
			final KernelPlan[] plans, final int distinctExpected) {
		this(adjacencies, constants, entrySlots, keyDomains, hooks, scanner, plans,
				distinctExpected, NO_NODE_PREDICATES, NO_DYNAMIC_ADJACENCIES, NO_WILDCARD_ADJACENCIES);
	}

	public KernelContext(final NativeLmdbQuerySource.NativeAdjacency[] adjacencies, final long[] constants,
			final long[] entrySlots, final long[][] keyDomains, final KernelHooks hooks, final KernelScanner scanner,
			final KernelPlan[] plans, final int distinctExpected,
			final NativeLmdbQuerySource.NodePredicates[] nodePredicates,
			final NativeLmdbQuerySource.DynamicAdjacency[] dynamicAdjacencies) {
		this(adjacencies, constants, entrySlots, keyDomains, hooks, scanner, plans, distinctExpected,
				nodePredicates, dynamicAdjacencies, NO_WILDCARD_ADJACENCIES);
	}

	public KernelContext(final NativeLmdbQuerySource.NativeAdjacency[] adjacencies, final long[] constants,
			final long[] entrySlots, final long[][] keyDomains, final KernelHooks hooks, final KernelScanner scanner,
			final KernelPlan[] plans, final int distinctExpected,
			final NativeLmdbQuerySource.NodePredicates[] nodePredicates,
			final NativeLmdbQuerySource.DynamicAdjacency[] dynamicAdjacencies,
			final NativeLmdbQuerySource.WildcardAdjacency[] wildcardAdjacencies) {
		// Derives whole-domain slices. For example, a domain of 5 longs gets offset 0 and length
		// 5. A null keyDomains gives two empty arrays, which match the empty domains used below.
		this(adjacencies, constants, entrySlots, keyDomains, wholeOffsets(keyDomains),
				wholeLengths(keyDomains),
				hooks, scanner, plans, distinctExpected, nodePredicates, dynamicAdjacencies,
				wildcardAdjacencies);
	}

	public KernelContext(final NativeLmdbQuerySource.NativeAdjacency[] adjacencies, final long[] constants,
			final long[] entrySlots, final long[][] keyDomains, final int[] keyDomainOffsets,
			final int[] keyDomainLengths, final KernelHooks hooks, final KernelScanner scanner,
			final KernelPlan[] plans, final int distinctExpected,
			final NativeLmdbQuerySource.NodePredicates[] nodePredicates,
			final NativeLmdbQuerySource.DynamicAdjacency[] dynamicAdjacencies) {
		this(adjacencies, constants, entrySlots, keyDomains, keyDomainOffsets, keyDomainLengths,
				hooks, scanner, plans, distinctExpected, nodePredicates, dynamicAdjacencies,
				NO_WILDCARD_ADJACENCIES);
	}

	public KernelContext(final NativeLmdbQuerySource.NativeAdjacency[] adjacencies, final long[] constants,
			final long[] entrySlots, final long[][] keyDomains, final int[] keyDomainOffsets,
			final int[] keyDomainLengths, final KernelHooks hooks, final KernelScanner scanner,
			final KernelPlan[] plans, final int distinctExpected,
			final NativeLmdbQuerySource.NodePredicates[] nodePredicates,
			final NativeLmdbQuerySource.DynamicAdjacency[] dynamicAdjacencies,
			final NativeLmdbQuerySource.WildcardAdjacency[] wildcardAdjacencies) {
		// Only these optional arrays and keyDomains are replaced when null. Adjacencies,
		// constants, entrySlots, hooks, scanner and plans are stored exactly as passed, including
		// null.
		this.nodePredicates = nodePredicates == null ? NO_NODE_PREDICATES : nodePredicates;
		this.dynamicAdjacencies = dynamicAdjacencies == null ? NO_DYNAMIC_ADJACENCIES : dynamicAdjacencies;
		this.wildcardAdjacencies = wildcardAdjacencies == null ? NO_WILDCARD_ADJACENCIES : wildcardAdjacencies;
		this.adjacencies = adjacencies;
		this.constants = constants;
		this.entrySlots = entrySlots;
		this.keyDomains = keyDomains == null ? NO_KEY_DOMAINS : keyDomains;
		// The slice arrays must be non-null even when keyDomains is null; in that case both must
		// be empty to pass the length check.
		this.keyDomainOffsets = java.util.Objects.requireNonNull(keyDomainOffsets, "keyDomainOffsets");
		this.keyDomainLengths = java.util.Objects.requireNonNull(keyDomainLengths, "keyDomainLengths");
		// One slice per domain is required, so all three arrays must have the same length.
		if (this.keyDomains.length != keyDomainOffsets.length
				|| this.keyDomains.length != keyDomainLengths.length) {
			throw new IllegalArgumentException("kernel domain slice arrays have different lengths");
		}
		for (int i = 0; i < this.keyDomains.length; i++) {
			final long[] domain = java.util.Objects.requireNonNull(this.keyDomains[i], "keyDomain " + i);
			final int offset = keyDomainOffsets[i];
			final int length = keyDomainLengths[i];
			// Comparing offset with domain.length - length avoids computing offset + length, which
			// could overflow. Because length is already known to be non-negative, the subtraction
			// cannot overflow either. Example: with a domain of length 10, offset 7 and length 4
			// fails because 7 > 6, while offset 6 and length 4 passes and ends exactly at 10.
			if (offset < 0 || length < 0 || offset > domain.length - length) {
				throw new IllegalArgumentException("invalid kernel domain slice " + i);
			}
		}
		this.hooks = hooks;
		this.scanner = scanner;
		this.plans = plans;
		// Zero, one or negative estimates all become 2.
		this.distinctExpected = Math.max(2, distinctExpected);
	}

	private static int[] wholeOffsets(final long[][] keyDomains) {
		// A new int array is zero-filled, so every slice starts at offset 0.
		return new int[keyDomains == null ? 0 : keyDomains.length];
	}

	private static int[] wholeLengths(final long[][] keyDomains) {
		if (keyDomains == null) {
			return new int[0];
		}
		final int[] lengths = new int[keyDomains.length];
		for (int i = 0; i < keyDomains.length; i++) {
			// A null domain element fails here, naming its index, before the main constructor runs
			// its own check.
			lengths[i] = java.util.Objects.requireNonNull(keyDomains[i], "keyDomain " + i).length;
		}
		return lengths;
	}

	/** Installs the packed-ftree context. */
	public KernelContext withPackedFtree(final PackedFtreeContext packedFtree) {
		this.packedFtree = java.util.Objects.requireNonNull(packedFtree, "packedFtree");
		return this;
	}

	/**
	 * Unlike withNodeDomainIntersections and withTypeMatrices, a null argument here throws instead
	 * of resetting to the empty default.
	 */
	public KernelContext withFragmentBindings(final FragmentBinding[] fragmentBindings) {
		this.fragmentBindings = java.util.Objects.requireNonNull(fragmentBindings, "fragmentBindings");
		return this;
	}

	/**
	 * Passing null clears any previously installed cancellation.
	 */
	public KernelContext withCancellation(final KernelCancellation cancellation) {
		this.cancellation = cancellation;
		return this;
	}

	/**
	 * Passing null restores the shared empty array, so the field stays non-null.
	 */
	public KernelContext withNodeDomainIntersections(
			final NativeLmdbQuerySource.NodeDomainIntersection[] nodeDomainIntersections) {
		this.nodeDomainIntersections = nodeDomainIntersections == null ? NO_NODE_DOMAIN_INTERSECTIONS
				: nodeDomainIntersections;
		return this;
	}

	/**
	 * Null resets to the shared empty array, as in withNodeDomainIntersections.
	 */
	public KernelContext withTypeMatrices(final TypeMatrixContext[] typeMatrices) {
		this.typeMatrices = typeMatrices == null ? NO_TYPE_MATRICES : typeMatrices;
		return this;
	}

	/**
	 * Enables type-matrix accumulation for this execution.
	 */
	public KernelContext withTypeMatrixAccumulation() {
		// Only switches the flag on; no method here turns it off, although the public field can be
		// assigned directly.
		this.typeMatrixAccumulation = true;
		return this;
	}

}
