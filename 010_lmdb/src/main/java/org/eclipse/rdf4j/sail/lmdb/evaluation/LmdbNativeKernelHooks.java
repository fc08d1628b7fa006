/*
 * Adapts kernel callbacks to full RDF value semantics by running filter, bind, residual and
 * aggregate expressions against a private scratch copy of the live row. Each callback writes the
 * kernel's raw ids into scratch slots, evaluates, then restores the displaced values in reverse
 * order, so calls can repeat row after row. Term identity, hashing, ordering and numeric tests use
 * the term authority when one exists, then codec fast paths, and otherwise materialized values.
 * Per-group aggregate state lives in arrays indexed by aggregate and group ordinal that double on
 * demand. Every allocation is charged to one memory reservation, which closeState releases last.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.util.MathUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ValueComparator;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentBinding;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.FragmentTelemetry;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.LongPredicateFragment;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.NumericAggregateEscape;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.PredicateStatus;

/**
 * Connects generated KernelHooks delegates to RowState value semantics.
 */
@Experimental
final class LmdbNativeKernelHooks implements KernelHooks {

	/**
	 * Source of the live row; supplies lazy values, id lookup and the canonical-id check used when
	 * the scratch row has no term authority.
	 */
	private final NativeLmdbQuerySource source;

	/**
	 * Private copy of the live row; hook methods overwrite its slots with kernel arguments and put
	 * them back, so the live row itself is never written here.
	 */
	private final RowState scratch;

	/**
	 * Either this object or a NativeGeneratedKeyHooks wrapper, chosen once in the constructor;
	 * returned by keySemantics and given to every DISTINCT hash set.
	 */
	private final KernelHooks keyHooks;

	private final LmdbNativeValueCodec codec;

	private final LmdbNativeKernelBindings.FilterHook[] filters;

	private final LmdbNativeKernelBindings.BindHook[] binds;

	/**
	 * Per bind hook, arguments staged by setBindInput until computeBindRow installs them; each row
	 * is as long as that hook's argument slots.
	 */
	private final long[][] bindInputs;

	/**
	 * Per bind hook, the slot values that computeBindRow displaces, reused on every row so
	 * restoring needs no allocation.
	 */
	private final long[][] bindPrevious;

	private final MaskedFilter[] residuals;

	private final ValueComparator comparator;

	private final HookMemory memory;

	/**
	 * Non-null only at SUM or AVG positions; requireNumericAccumulator rejects any aggregate id
	 * whose entry here is null.
	 */
	private final AggKind[] numericKinds;

	/**
	 * Running exact sum per aggregate and group, null until the group receives a value or a
	 * partial.
	 */
	private final Literal[][] numericSums;

	/**
	 * Bytes currently reserved for each stored sum, so replacing a sum reserves or releases only
	 * the difference.
	 */
	private final long[][] numericSumBytes;

	/**
	 * Allocated only for AVG aggregates; SUM positions stay null.
	 */
	private final long[][] numericCounts;

	/**
	 * Sticky per-group flag: once a value cannot be read as a number the group ignores later input
	 * and numericResult returns null.
	 */
	private final boolean[][] numericErrors;

	/**
	 * Null when no SUM or AVG aggregate exists.
	 */
	private final AggContext numericContext;

	private final LmdbNativeKernelBindings.KernelGroupLayout groupLayout;

	/**
	 * Maps a kernel column to an engine slot; negative entries mean the column has no slot.
	 */
	private final int[] columnSlots;

	private final int[] outputSlots;

	// Row-reduce helpers: per aggregate, per group, a one-spec AggState (hash channel).
	private final AggState[][] rowStates;

	/**
	 * Stack of engine slots overwritten by installScratchInput, paired with the values they
	 * displaced; both arrays start at 8 entries and double together.
	 */
	private int[] scratchWriteSlots;
	private long[] scratchWritePrevious;
	private int scratchWriteCount;
	/**
	 * Stack height where inputs for the next testResidual or accumulateRow begin; inputs pushed
	 * above it belong to that call.
	 */
	private int pendingScratchStart;

	private final AggContext rowAggregateContext;

	// Per aggregate, per group, a raw-id DISTINCT channel.
	private final KernelRuntime.LongHashSet[][] distinctSets;

	private final int distinctExpected;

	/**
	 * Run by DISTINCT hash sets to check cancellation while they work.
	 */
	private final Runnable cancellationPoll;

	/**
	 * Per filter id, a fragment recognized from that filter and tried on raw ids first; null when
	 * fragments are disabled or there are no filters, with null entries for filters that were not
	 * recognized.
	 */
	private final LongPredicateFragment[] fragmentFastPaths;

	private final FragmentBinding[] fragmentFastBindings;

	/**
	 * Sites read by testFragment by canonical index; empty until bindFragmentSites supplies them.
	 */
	private FragmentBinding[] fragmentSites = NO_FRAGMENT_SITES;

	private static final FragmentBinding[] NO_FRAGMENT_SITES = new FragmentBinding[0];

	/**
	 * Fragments are on unless the system property is set to "false" in any case; an absent
	 * property enables them.
	 */
	static boolean fragmentsEnabled() {
		return !"false".equalsIgnoreCase(System.getProperty("rdf4j.lmdb.fragments.enabled"));
	}

	/**
	 * Creates hooks backed by the shared live row used for scope and base-row identity.
	 */
	LmdbNativeKernelHooks(RowState liveRow, LmdbNativeKernelBindings bindings) {
		this(liveRow, bindings, bindings.filterHooks);
	}

	LmdbNativeKernelHooks(RowState liveRow, LmdbNativeKernelBindings bindings,
			LmdbNativeKernelBindings.FilterHook[] filterHooks) {
		this(liveRow, bindings, filterHooks, bindings.bindHooks);
	}

	LmdbNativeKernelHooks(RowState liveRow, LmdbNativeKernelBindings bindings,
			LmdbNativeKernelBindings.FilterHook[] filterHooks,
			LmdbNativeKernelBindings.BindHook[] bindHooks) {
		this(liveRow, bindings, filterHooks, bindHooks, bindings.distinctExpected);
	}

	LmdbNativeKernelHooks(RowState liveRow, LmdbNativeKernelBindings bindings,
			LmdbNativeKernelBindings.FilterHook[] filterHooks,
			LmdbNativeKernelBindings.BindHook[] bindHooks, int distinctExpected) {
		// Default cancellation poll: checks the live row's cancellation, then the probe deadline.
		this(liveRow, bindings, filterHooks, bindHooks, distinctExpected,
				() -> {
					liveRow.cancellation.check();
					LmdbNativeProbeDeadline.poll(0);
				});
	}

	LmdbNativeKernelHooks(RowState liveRow, LmdbNativeKernelBindings bindings,
			LmdbNativeKernelBindings.FilterHook[] filterHooks,
			LmdbNativeKernelBindings.BindHook[] bindHooks, int distinctExpected,
			Runnable cancellationPoll) {
		this.source = liveRow.source;
		this.cancellationPoll = cancellationPoll;
		SyntheticValueSource evaluationScope = liveRow.evaluationScope();
		this.comparator = new ValueComparator(evaluationScope == null
				? QueryExecutionPolicy.DEFAULT
				: evaluationScope.queryExecutionPolicy);
		// The fixed footprint is reserved before any sized array is built; the catch at the end
		// closes this account, so a failed construction leaves nothing reserved.
		this.memory = new HookMemory(
				liveRow.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
		try {
			this.memory.reserveOrThrow(fixedMemoryBytes(liveRow, bindings, filterHooks,
					bindHooks), "kernel-hook-memory");
			this.scratchWriteSlots = new int[8];
			this.scratchWritePrevious = new long[8];
			// The scratch row shares the live row's source, layout, base, telemetry and
			// cancellation but has its own slots.
			this.scratch = new RowState(liveRow.source, liveRow.layout, liveRow.base,
					liveRow.telemetryTarget, liveRow.exactValuesMetrics,
					liveRow.cancellation);
			// When the scratch row's key authority is a NativeGeneratedKeyAuthority, key semantics
			// go through a NativeGeneratedKeyHooks wrapper; otherwise this object answers them.
			this.keyHooks = scratch.keyAuthority()
					instanceof NativeGeneratedKeyAuthority generated
							? new NativeGeneratedKeyHooks(this, generated)
							:
							this;
			scratch.inheritDecodedInputAccounting(liveRow);
			scratch.runtimePlan = liveRow.runtimePlan;
			scratch.lexicalInputMask = liveRow.lexicalInputMask;
			scratch.lexicalScopeDepth = liveRow.lexicalScopeDepth;
			scratch.encounterOrderRequired = liveRow.encounterOrderRequired;
			// Starts the scratch row with the live bindings and rebuilds its bound mask, so
			// expressions see outer bindings plus whatever a hook installs.
			System.arraycopy(liveRow.slots, 0, scratch.slots, 0, liveRow.slots.length);
			scratch.recomputeBoundMask();
			this.codec = liveRow.source.nativeValueCodec();
			this.filters = filterHooks;
			this.binds = bindHooks;
			this.bindInputs = new long[binds.length][];
			this.bindPrevious = new long[binds.length][];
			for (int i = 0; i < binds.length; i++) {
				bindInputs[i] = new long[binds[i].argSlots.length];
				bindPrevious[i] = new long[binds[i].argSlots.length];
			}
			this.residuals = bindings.kernelResiduals;
			this.groupLayout = bindings.groupLayout;
			this.columnSlots = bindings.kernelColumnEngineSlots;
			this.outputSlots = bindings.columnEngineSlots;
			// With no group layout there are no aggregates, and every per-aggregate table below is
			// empty.
			int aggregateCount = bindings.groupLayout == null
					? 0
					: bindings.groupLayout.outs.length;
			this.rowStates = new AggState[aggregateCount][];
			this.rowAggregateContext = new AggContext(source, false, false, false,
					memory);
			for (int i = 0; i < aggregateCount; i++) {
				// Only row-state aggregates get a 16-group AggState table; other positions stay
				// null and closeState skips them.
				if (bindings.groupLayout.outs[i].encoding == LmdbNativeKernelBindings.ENC_ROW_STATE) {
					rowStates[i] = new AggState[16];
				}
			}
			this.numericKinds = new AggKind[aggregateCount];
			this.numericSums = new Literal[aggregateCount][];
			this.numericSumBytes = new long[aggregateCount][];
			this.numericCounts = new long[aggregateCount][];
			this.numericErrors = new boolean[aggregateCount][];
			this.distinctSets =
					new KernelRuntime.LongHashSet[aggregateCount][];
			this.distinctExpected = distinctExpected;
			boolean hasNumericAggregate = false;
			for (int i = 0; i < aggregateCount; i++) {
				AggregateSpec spec = bindings.groupLayout.outs[i].spec;
				AggKind k = spec.kind;
				// SUM and AVG get 16-group sum, byte and error tables; AVG alone also gets a count
				// table, which is how later code tells the two apart.
				if (k == AggKind.SUM || k == AggKind.AVG) {
					hasNumericAggregate = true;
					numericKinds[i] = k;
					numericSums[i] = new Literal[16];
					numericSumBytes[i] = new long[16];
					numericErrors[i] = new boolean[16];
					if (k == AggKind.AVG) {
						numericCounts[i] = new long[16];
					}
				}
				if (spec.distinct) {
					distinctSets[i] = new KernelRuntime.LongHashSet[16];
				}
			}
			this.numericContext = hasNumericAggregate
					? new AggContext(source, false, true, false, memory)
					:
					null;
			// Each filter is offered to the recognizer once here; per row, testFilter then
			// consults only the arrays.
			if (fragmentsEnabled() && filterHooks.length > 0) {
				this.fragmentFastPaths = new LongPredicateFragment[filterHooks.length];
				this.fragmentFastBindings = new FragmentBinding[filterHooks.length];
				for (int i = 0; i < filterHooks.length; i++) {
					LmdbNativeFragmentRecognizer.Recognized recognized =
							LmdbNativeFragmentRecognizer.recognize(filterHooks[i]);
					if (recognized != null) {
						fragmentFastPaths[i] = recognized.fragment();
						fragmentFastBindings[i] = recognized.binding();
					}
				}
			} else {
				this.fragmentFastPaths = null;
				this.fragmentFastBindings = null;
			}
		} catch (RuntimeException | Error problem) {
			memory.close();
			throw problem;
		}
	}

	@Override
	public KernelHooks keySemantics() {
		return keyHooks;
	}

	/**
	 * Equal ids are always the same term; otherwise the term authority decides when present.
	 */
	@Override
	public boolean sameRdfTerm(long left, long right) {
		if (left == right) {
			return true;
		}
		NativeTermAuthority authority = scratch.termAuthority();
		if (authority != null) {
			return authority.sameRdfTerm(left, right);
		}
		// Without canonical ids two different ids may still name one term, so bound ids are
		// compared by materialized value; with canonical ids, or when either id is unbound,
		// different ids mean different terms.
		if (isBoundValue(left) && isBoundValue(right) && !source.hasCanonicalIds()) {
			Value leftValue = source.lazyValue(left);
			return leftValue != null && leftValue.equals(source.lazyValue(right));
		}
		return false;
	}

	@Override
	public long rdfTermHash(long id) {
		NativeTermAuthority authority = scratch.termAuthority();
		if (authority != null) {
			return authority.rdfTermHash(id);
		}
		// Hashes the materialized value when ids are not canonical, so ids that sameRdfTerm treats
		// as equal hash alike; with canonical ids, or when unbound, the id is its own hash.
		return isBoundValue(id) && !source.hasCanonicalIds() ? source.lazyValue(id).hashCode() : id;
	}

	@Override
	public boolean supportsCanonicalTermKeys() {
		NativeTermAuthority authority = scratch.termAuthority();
		return authority == null ? source.hasCanonicalIds() : authority.supportsCanonicalTermKeys();
	}

	/**
	 * Without an authority, the id itself is the key, but only when the source proves ids are
	 * canonical; otherwise this throws.
	 */
	@Override
	public long canonicalTermKey(long id) {
		NativeTermAuthority authority = scratch.termAuthority();
		if (authority != null) {
			return authority.canonicalTermKey(id);
		}
		if (!source.hasCanonicalIds()) {
			throw new UnsupportedOperationException(
					"source does not prove canonical RDF term IDs");
		}
		return id;
	}

	@Override
	public long termHashKey(long id) {
		NativeTermAuthority authority = scratch.termAuthority();
		return authority == null ? rdfTermHash(id) : authority.termHashKey(id);
	}

	/**
	 * Translates an id from another hooks object into this one's id space. Same hooks, hooks of
	 * another type, and unbound ids pass through unchanged.
	 */
	@Override
	public long importRdfTerm(KernelHooks sourceHooks, long sourceId) {
		if (sourceHooks == this) {
			return sourceId;
		}
		if (!(sourceHooks instanceof LmdbNativeKernelHooks other)) {
			return sourceId;
		}
		if (!isBoundValue(sourceId)) {
			return sourceId;
		}
		NativeTermAuthority target = scratch.termAuthority();
		NativeTermAuthority origin = other.scratch.termAuthority();
		// Both sides have authorities: the target maps the id from the origin directly.
		if (target != null && origin != null) {
			return target.importId(origin, sourceId);
		}
		Object space = source.idSpace();
		// Neither side has an authority and both sources report the same non-null id space, so the
		// id already means the same term here.
		if (target == null && origin == null && space != null && space == other.source.idSpace()) {
			return sourceId;
		}
		// Otherwise the term is materialized from the origin and looked up or interned on this
		// side; a raw source that has no id for it makes the import fail.
		Value value = origin == null
				? other.source.lazyValue(sourceId)
				:
				origin.valueOf(sourceId);
		if (target != null) {
			return target.idOfOrIntern(value);
		}
		long imported = source.idOf(value);
		if (!isBoundValue(imported)) {
			throw new QueryEvaluationException("raw source cannot represent the imported RDF term");
		}
		return imported;
	}

	@Override
	public boolean testFilter(int filterId, long value0, long value1, long value2) {
		// Tries the recognized fragment on raw ids first. TRUE and FALSE both count as fast
		// decisions and FALSE also as a rejection; only ESCAPE falls through to the full filter
		// below.
		if (fragmentFastPaths != null) {
			LongPredicateFragment fragment = fragmentFastPaths[filterId];
			if (fragment != null) {
				PredicateStatus status = fragment.test(value0, value1, value2, fragmentFastBindings[filterId]);
				if (status != PredicateStatus.ESCAPE) {
					FragmentTelemetry.FAST_PATH_DECISIONS.increment();
					if (status != PredicateStatus.TRUE) {
						FragmentTelemetry.PHYSICAL_REJECTIONS.increment();
					}
					return status == PredicateStatus.TRUE;
				}
				FragmentTelemetry.ESCAPES.increment();
			}
		}
		// Full path: install up to three arguments into their slots, run the filter on the scratch
		// row, then restore.
		LmdbNativeKernelBindings.FilterHook hook = filters[filterId];
		int[] argSlots = hook.argSlots;
		long previous0 = -1L;
		long previous1 = -1L;
		long previous2 = -1L;
		// Counts slots actually replaced, so if replaceSlot fails part way only those slots are
		// restored.
		int installed = 0;
		// Marks evaluation as inside a kernel subplan; the flag returned is handed back on leave
		// so nesting unwinds correctly.
		boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
		try {
			if (argSlots.length > 0) {
				previous0 = scratch.replaceSlot(argSlots[0], value0);
				installed = 1;
			}
			if (argSlots.length > 1) {
				previous1 = scratch.replaceSlot(argSlots[1], value1);
				installed = 2;
			}
			if (argSlots.length > 2) {
				previous2 = scratch.replaceSlot(argSlots[2], value2);
				installed = 3;
			}
			return hook.source.filter.accept(scratch);
		} finally {
			LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			// Restores in reverse order, so if two arguments share a slot the value displaced
			// first, the original, is written last.
			if (installed > 2) {
				scratch.replaceSlot(argSlots[2], previous2);
			}
			if (installed > 1) {
				scratch.replaceSlot(argSlots[1], previous1);
			}
			if (installed > 0) {
				scratch.replaceSlot(argSlots[0], previous0);
			}
		}
	}

	/**
	 * Computes a bind expression from up to two argument ids. A solution-starting hook opens a new
	 * logical solution before arguments are installed.
	 */
	@Override
	public long computeBind(int bindId, long value0, long value1) {
		LmdbNativeKernelBindings.BindHook hook = binds[bindId];
		if (hook.startsSolution) {
			scratch.beginLogicalSolution();
		}
		int[] argSlots = hook.argSlots;
		long previous0 = -1L;
		long previous1 = -1L;
		int installed = 0;
		boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
		try {
			if (argSlots.length > 0) {
				previous0 = scratch.replaceSlot(argSlots[0], value0);
				installed = 1;
			}
			if (argSlots.length > 1) {
				previous1 = scratch.replaceSlot(argSlots[1], value1);
				installed = 2;
			}
			// Three forms, tried in order: a copy binding, a computed value that is interned, or
			// an expression that yields an id directly.
			if (hook.copy != null) {
				return bindResult(hook.copy, hook.copy.value(scratch));
			}
			if (hook.computedValue != null) {
				return computeInternedBind(hook.computedValue);
			}
			return hook.computed.id(scratch);
		} finally {
			LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			if (installed > 1) {
				scratch.replaceSlot(argSlots[1], previous1);
			}
			if (installed > 0) {
				scratch.replaceSlot(argSlots[0], previous0);
			}
		}
	}

	/**
	 * Stages one argument for computeBindRow; it has no effect until that call installs it.
	 */
	@Override
	public void setBindInput(int bindId, int argument, long value) {
		bindInputs[bindId][argument] = value;
	}

	/**
	 * Like computeBind but for any number of arguments, taken from bindInputs and displaced values
	 * kept in bindPrevious.
	 */
	@Override
	public long computeBindRow(int bindId) {
		LmdbNativeKernelBindings.BindHook hook = binds[bindId];
		if (hook.startsSolution) {
			scratch.beginLogicalSolution();
		}
		long[] previous = bindPrevious[bindId];
		int installed = 0;
		boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
		try {
			while (installed < hook.argSlots.length) {
				previous[installed] = scratch.replaceSlot(hook.argSlots[installed], bindInputs[bindId][installed]);
				installed++;
			}
			if (hook.copy != null) {
				return bindResult(hook.copy, hook.copy.value(scratch));
			}
			return hook.computedValue != null
					? computeInternedBind(hook.computedValue)
					:
					hook.computed.id(scratch);
		} finally {
			LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			// Undoes installations last-first, covering exactly the slots installed before any
			// failure.
			while (installed > 0) {
				installed--;
				scratch.replaceSlot(hook.argSlots[installed], previous[installed]);
			}
		}
	}

	/**
	 * -1 from a copy binding becomes 0 when the binding asks for null on error; any other value
	 * passes through.
	 */
	private static long bindResult(CopyBinding copy, long value) {
		return value == -1L && copy.setNullOnError
				? 0L
				:
				value;
	}

	/**
	 * Returns -1 when the value cannot be computed or when the row's source is not a
	 * SyntheticValueSource; otherwise the value is interned there and its id returned.
	 */
	private long computeInternedBind(LmdbNativeCompiledValue computedValue) {
		RowState scratchRow = scratch;
		LmdbNativeValueCodec.DecodedValue decoded = computedValue.value(scratchRow);
		if (decoded == null || decoded.error()) {
			return -1L;
		}
		return scratchRow.source instanceof SyntheticValueSource
				? ((SyntheticValueSource) scratchRow.source).internComputedValue(decoded)
				: -1L;
	}

	void orderComparatorStrict(boolean strict) {
		comparator.setStrict(strict);
	}

	/**
	 * A null argument becomes the shared empty array, so testFragment never reads a null array.
	 */
	void bindFragmentSites(FragmentBinding[] fragmentSites) {
		this.fragmentSites = fragmentSites == null ? NO_FRAGMENT_SITES : fragmentSites;
	}

	/**
	 * Always counted as an escape, since it defers to the site's exact evaluation.
	 */
	@Override
	public boolean testFragment(int canonicalSite, long value0, long value1, long value2) {
		FragmentTelemetry.ESCAPES.increment();
		return fragmentSites[canonicalSite].escapeToExact(value0, value1, value2);
	}

	@Override
	public void residualSlot(int engineSlot, long id) {
		installScratchInput(engineSlot, id);
	}

	/**
	 * Pushes one slot write onto the scratch stack. On a full stack both arrays double: reserve
	 * the new size first, release it if copying fails, release the old size only after the swap.
	 * From 8 to 16 entries the old footprint is 24 + 80 bytes and the new is 80 + 144.
	 */
	private void installScratchInput(int engineSlot, long id) {
		if (scratchWriteCount == scratchWriteSlots.length) {
			int capacity = Math.multiplyExact(scratchWriteCount, 2);
			long oldBytes = arrayBytes(scratchWriteSlots.length, Integer.BYTES) +
					arrayBytes(scratchWritePrevious.length, Long.BYTES);
			long replacementBytes = arrayBytes(capacity, Integer.BYTES) + arrayBytes(capacity, Long.BYTES);
			memory.reserveOrThrow(replacementBytes, "kernel-scratch-memory");
			int[] replacementSlots;
			long[] replacementPrevious;
			try {
				replacementSlots = Arrays.copyOf(scratchWriteSlots, capacity);
				replacementPrevious = Arrays.copyOf(scratchWritePrevious, capacity);
			} catch (RuntimeException | Error problem) {
				memory.release(replacementBytes);
				throw problem;
			}
			scratchWriteSlots = replacementSlots;
			scratchWritePrevious = replacementPrevious;
			memory.release(oldBytes);
		}
		scratchWriteSlots[scratchWriteCount] = engineSlot;
		scratchWritePrevious[scratchWriteCount++] = scratch.replaceSlot(engineSlot, id);
	}

	/**
	 * Pops every write above start, restoring displaced values newest first, and resets the
	 * pending start to that height.
	 */
	private void restoreScratchInputs(int start) {
		while (scratchWriteCount > start) {
			int index = --scratchWriteCount;
			scratch.replaceSlot(scratchWriteSlots[index], scratchWritePrevious[index]);
		}
		pendingScratchStart = start;
	}

	/**
	 * Consumes the inputs pushed since the last consume. With the pending start at 0 and two
	 * residualSlot calls, the count is 2: this call evaluates, then pops both and leaves both
	 * markers at 0.
	 */
	@Override
	public boolean testResidual(int residualId) {
		int start = pendingScratchStart;
		pendingScratchStart = scratchWriteCount;
		boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
		try {
			return residuals[residualId].filter.accept(scratch);
		} finally {
			LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			restoreScratchInputs(start);
		}
	}

	@Override
	public boolean replacesWinner(long candidate, long incumbent, boolean min) {
		return replacesWinner(candidate, incumbent, min, 0);
	}

	/**
	 * Picks a new MIN or MAX winner. A zero comparison between distinct terms cannot be settled
	 * here and raises the encounter-order fallback instead; with min true, a comparison of -1
	 * replaces the incumbent.
	 */
	@Override
	public boolean replacesWinner(long candidate, long incumbent,
			boolean min, int positionMask) {
		int comparison = compareValues(candidate, positionMask,
				incumbent, positionMask);
		if (comparison == 0 && candidate != incumbent
				&& !sameRdfTerm(candidate, incumbent)) {
			throw EncounterOrderFallback.distinctTermExtremaTie();
		}
		return min ? comparison < 0 : comparison > 0;
	}

	@Override
	public int compareValues(long left, long right) {
		return compareValues(left, 0, right, 0);
	}

	/**
	 * Negative, out-of-range or slotless columns give mask 0, which callers also pass as the
	 * default.
	 */
	@Override
	public int positionMask(int column) {
		return column >= 0 && column < columnSlots.length && columnSlots[column] >= 0
				? scratch.layout.positionMask(columnSlots[column])
				: 0;
	}

	@Override
	public int outputPositionMask(int column) {
		if (groupLayout == null) {
			return column >= 0 && column < outputSlots.length && outputSlots[column] >= 0
					? scratch.layout.positionMask(outputSlots[column])
					: 0;
		}
		if (column < 0) {
			return 0;
		}
		if (column < groupLayout.groupEngineSlots.length) {
			return scratch.layout.positionMask(groupLayout.groupEngineSlots[column]);
		}
		int aggregate = column - groupLayout.groupEngineSlots.length;
		return aggregate < groupLayout.outs.length
				? scratch.layout.positionMask(groupLayout.outs[aggregate].spec.name)
				: 0;
	}

	@Override
	public int aggregatePositionMask(int aggregate) {
		return groupLayout != null && aggregate >= 0 && aggregate < groupLayout.outs.length
				? groupLayout.outs[aggregate].spec.positionMask
				: 0;
	}

	/**
	 * Store ids that are both bound use codec fast paths: ordered integers compare directly, then
	 * decoded values. A null from compareDecoded, or any other id kind, falls back to
	 * ValueComparator on materialized values, with unbound ids passed as null.
	 */
	@Override
	public int compareValues(long left, int leftPositionMask,
			long right, int rightPositionMask) {
		NativeTermAuthority authority = scratch.termAuthority();
		NativeIdKind leftKind = idKind(authority, left);
		NativeIdKind rightKind = idKind(authority, right);
		if (codec != null
				&& leftKind == NativeIdKind.STORE
				&& rightKind == NativeIdKind.STORE
				&& left != -1L && left != 0L
				&& right != -1L && right != 0L) {
			if (ValueIds.isOrderedInteger(left) && ValueIds.isOrderedInteger(right)) {
				return ValueIds.compareOrderedIntegers(left, right);
			}
			Integer decoded = LmdbNativeExpressionCompiler.compareDecoded(
					codec.decode(left, leftPositionMask),
					codec.decode(right, rightPositionMask));
			if (decoded != null) {
				return decoded;
			}
		}
		Value leftValue = valueForComparison(left, authority, leftKind, leftPositionMask);
		Value rightValue = valueForComparison(right, authority, rightKind, rightPositionMask);
		return comparator.compare(leftValue, rightValue);
	}

	/**
	 * -1 and 0 are the two unbound markers throughout this class.
	 */
	@Override
	public boolean isBoundValue(long id) {
		return id != -1L && id != 0L;
	}

	@Override
	public boolean isNumeric(long id) {
		return isNumeric(id, 0);
	}

	/**
	 * Unbound ids are never numeric. Ids that are not store ids are judged on the authority's
	 * value; store ids need the codec, where ordered integers are numeric without decoding.
	 */
	@Override
	public boolean isNumeric(long id, int positionMask) {
		if (id == -1L || id == 0L) {
			return false;
		}
		NativeTermAuthority authority = scratch.termAuthority();
		NativeIdKind kind = idKind(authority, id);
		if (kind != NativeIdKind.STORE) {
			LmdbNativeValueCodec.DecodedValue decoded = decodeAuthoritative(id, authority);
			return !decoded.error() && decoded.numeric();
		}
		if (codec == null) {
			return false;
		}
		if (ValueIds.isOrderedInteger(id)) {
			return true;
		}
		LmdbNativeValueCodec.DecodedValue decoded = codec.decode(id, positionMask);
		return !decoded.error() && decoded.numeric();
	}

	@Override
	public double doubleValue(long id) {
		return doubleValue(id, 0);
	}

	/**
	 * Ordered-integer store ids convert directly; otherwise the decoded floating value is used
	 * when present, else the decimal value.
	 */
	@Override
	public double doubleValue(long id, int positionMask) {
		NativeTermAuthority authority = scratch.termAuthority();
		NativeIdKind kind = idKind(authority, id);
		if (kind == NativeIdKind.STORE && ValueIds.isOrderedInteger(id)) {
			return ValueIds.orderedIntegerValue(id);
		}
		LmdbNativeValueCodec.DecodedValue decoded = kind == NativeIdKind.STORE
				? codec.decode(id, positionMask)
				: decodeAuthoritative(id, authority);
		if (decoded.floatingValue() != null) {
			return decoded.floatingValue();
		}
		return decoded.decimalValue().doubleValue();
	}

	/**
	 * Without an authority every bound id counts as a store id.
	 */
	private static NativeIdKind idKind(NativeTermAuthority authority, long id) {
		if (id == -1L) {
			return NativeIdKind.UNKNOWN;
		}
		if (id == 0L) {
			return NativeIdKind.NULL_CONTEXT;
		}
		return authority == null ? NativeIdKind.STORE : authority.kind(id);
	}

	/**
	 * Authority-owned ids come from the authority; store ids are read lazily from the source using
	 * the position mask.
	 */
	private Value valueForComparison(long id, NativeTermAuthority authority, NativeIdKind kind, int positionMask) {
		if (id == -1L || id == 0L) {
			return null;
		}
		return authority != null && kind != NativeIdKind.STORE
				? authority.valueOf(id)
				: source.lazyValue(id, positionMask);
	}

	/**
	 * An id the authority cannot resolve decodes as the error value.
	 */
	private static LmdbNativeValueCodec.DecodedValue decodeAuthoritative(long id, NativeTermAuthority authority) {
		Value value = authority == null ? null : authority.valueOf(id);
		return value == null
				? LmdbNativeValueCodec.DecodedValue.ERROR
				:
				LmdbNativeValueCodec.fromValue(value);
	}

	/**
	 * Pushes an aggregate input onto the scratch stack; accumulateRow consumes and undoes it.
	 */
	@Override
	public void setAggregateInput(int column, long value) {
		assert columnSlots[column] >= 0 : "row-state aggregate inputs must map to engine slots";
		installScratchInput(columnSlots[column], value);
	}

	/**
	 * Consumes inputs pushed since the last consume, feeds the scratch row to the aggregate, then
	 * restores them.
	 */
	@Override
	public void accumulateRow(int aggregateId, int groupId) {
		int start = pendingScratchStart;
		pendingScratchStart = scratchWriteCount;
		boolean nested = LmdbNativeEvaluationStrategy.enterKernelSubplan();
		try {
			AggregateSpec spec = groupLayout.outs[aggregateId].spec;
			// Sample aggregates keep only the first input value seen for a group; later rows leave
			// it unchanged.
			if (spec.reducer.mergeLaw == NativeReducerCapabilities.MergeLaw.ELIGIBLE_SAMPLE) {
				if (spec.hasInput(scratch) && sampleAt(aggregateId, groupId) == null) {
					installSample(aggregateId, groupId, rowAggregateContext.value(
							spec.value(scratch), spec.positionMask));
				}
			} else {
				rowState(aggregateId, groupId).add(scratch);
			}
		} finally {
			LmdbNativeEvaluationStrategy.leaveKernelSubplan(nested);
			restoreScratchInputs(start);
		}
	}

	/**
	 * Returns the group's AggState, growing the table to the larger of groupId + 1 and twice its
	 * length: length 16 with groupId 40 gives 41. Each new state is charged a flat 512 bytes and
	 * created with hash DISTINCT channels.
	 */
	private AggState rowState(int aggregateId, int groupId) {
		AggState[] states = rowStates[aggregateId];
		if (groupId >= states.length) {
			int capacity = Math.max(Math.addExact(groupId, 1), Math.multiplyExact(states.length, 2));
			long oldBytes = arrayBytes(states.length, 8L);
			long replacementBytes = arrayBytes(capacity, 8L);
			memory.reserveOrThrow(replacementBytes, "kernel-row-state-memory");
			AggState[] replacement;
			try {
				replacement = Arrays.copyOf(states, capacity);
			} catch (RuntimeException | Error problem) {
				memory.release(replacementBytes);
				throw problem;
			}
			states = replacement;
			rowStates[aggregateId] = replacement;
			memory.release(oldBytes);
		}
		if (states[groupId] == null) {
			AggregateSpec[] specs = { groupLayout.outs[aggregateId].spec };
			memory.reserveOrThrow(512L, "kernel-row-state-memory");
			states[groupId] = AggState.bounded(specs, distinctExpected,
					rowAggregateContext, AggregateDistinctChannels.allHash(specs),
					scratch.cancellation,
					scratch.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
		}
		return states[groupId];
	}

	/**
	 * Only for sample aggregates; a group with no state yet gives null.
	 */
	Value sampleAt(int aggregateId, int groupId) {
		if (groupLayout.outs[aggregateId].spec.reducer.mergeLaw
				!= NativeReducerCapabilities.MergeLaw.ELIGIBLE_SAMPLE) {
			throw new IllegalArgumentException(
					"Aggregate has no eligible-sample merge law");
		}
		AggState[] states = rowStates[aggregateId];
		return groupId < states.length && states[groupId] != null
				? states[groupId].extremeValue(0) : null;
	}

	/**
	 * The first non-null sample wins; later installs for the same group are ignored.
	 */
	void installSample(int aggregateId, int groupId, Value value) {
		if (sampleAt(aggregateId, groupId) == null && value != null) {
			rowState(aggregateId, groupId).setExtremeValue(0, value);
		}
	}

	/**
	 * Builds the final value from the group's state, creating the state if absent. A CUSTOM
	 * collector that fails to evaluate yields null; SUM, AVG and other kinds are rejected here.
	 */
	Value rowAggregateResult(int aggregateId, int groupId) {
		AggState state = rowState(aggregateId, groupId);
		return switch (state.specs[0].kind) {
		case COUNT -> AggContext.integerLiteral(state.count(0));
		case SAMPLE -> state.extremeValue(0);
		case GROUP_CONCAT -> SimpleValueFactory.getInstance().createLiteral(
				state.concatValue(0));
		case CUSTOM -> {
			try {
				yield state.customCollectors[0].getFinalValue();
			} catch (ValueExprEvaluationException ignored) {
				yield null;
			}
		}
		default -> throw new IllegalStateException(
				"unsupported row aggregate: " + state.specs[0].kind);
		};
	}

	/**
	 * Adds one value to a SUM or AVG group. An errored group is left as it is; a value that is not
	 * numeric marks the group as errored instead of being added.
	 */
	@Override
	public void accumulateNumeric(int aggregateId, int groupId, long valueId) {
		requireNumericAccumulator(aggregateId, groupId);
		ensureNumericCapacity(aggregateId, groupId);
		if (numericErrors[aggregateId][groupId]) {
			return;
		}
		Literal literal = AggState.numericLiteral(numericContext, valueId,
				aggregatePositionMask(aggregateId));
		if (literal == null) {
			numericErrors[aggregateId][groupId] = true;
			return;
		}
		Literal sum = AggState.addNumeric(numericSums[aggregateId][groupId], literal);
		replaceNumericSum(aggregateId, groupId, sum);
		if (numericKinds[aggregateId] == AggKind.AVG) {
			numericCounts[aggregateId][groupId] += 1L;
		}
	}

	/**
	 * Always true, so callers may pass row multiplicities to accumulateNumericWeighted.
	 */
	@Override
	public boolean supportsWeightedNumericAggregates() {
		return true;
	}

	/**
	 * Weights must be at least 1.
	 */
	@Override
	public void accumulateNumericWeighted(int aggregateId, int groupId,
			long valueId, long weight) {
		if (weight <= 0L) {
			throw new IllegalArgumentException("nonpositive aggregate weight");
		}
		requireNumericAccumulator(aggregateId, groupId);
		ensureNumericCapacity(aggregateId, groupId);
		if (numericErrors[aggregateId][groupId]) {
			return;
		}
		Literal literal = AggState.numericLiteral(numericContext, valueId,
				aggregatePositionMask(aggregateId));
		if (literal == null) {
			numericErrors[aggregateId][groupId] = true;
			return;
		}

		// A weighted value contributes value * weight to the sum.
		Literal term = weight == 1L
				? literal
				: MathUtil.compute(
						literal, AggContext.integerLiteral(weight), MathExpr.MathOp.MULTIPLY);
		Literal sum = AggState.addNumeric(numericSums[aggregateId][groupId], term);
		replaceNumericSum(aggregateId, groupId, sum);
		// AVG counts grow by the weight, so value 2.5 with weight 3 adds 7.5 to the sum and 3 to
		// the count; overflow of the count throws.
		if (numericKinds[aggregateId] == AggKind.AVG) {
			numericCounts[aggregateId][groupId] =
					Math.addExact(numericCounts[aggregateId][groupId], weight);
		}
	}

	/**
	 * Returns whether the id was new for this group. A group's set is created on first use and
	 * stored only after its first add succeeds; a failing add closes it so its memory is returned.
	 */
	@Override
	public boolean accumulateDistinct(int aggregateId, int groupId, long valueId) {
		requireDistinctChannel(aggregateId, groupId);
		ensureDistinctCapacity(aggregateId, groupId);
		KernelRuntime.LongHashSet[] sets = distinctSets[aggregateId];
		KernelRuntime.LongHashSet set = sets[groupId];
		if (set == null) {
			KernelRuntime.LongHashSet created =
					new KernelRuntime.LongHashSet(distinctExpected, keyHooks, memory,
							cancellationPoll);
			try {
				boolean added = created.add(valueId);
				sets[groupId] = created;
				return added;
			} catch (RuntimeException | Error problem) {
				created.close();
				throw problem;
			}
		}
		return set.add(valueId);
	}

	/**
	 * Null when the group never received a value.
	 */
	KernelRuntime.LongHashSet distinctIdsAt(int aggregateId, int groupId) {
		requireDistinctChannel(aggregateId, groupId);
		KernelRuntime.LongHashSet[] sets = distinctSets[aggregateId];
		return groupId < sets.length ? sets[groupId] : null;
	}

	private void requireDistinctChannel(int aggregateId, int groupId) {
		if (aggregateId < 0 || aggregateId >= distinctSets.length || distinctSets[aggregateId] == null) {
			throw new IllegalArgumentException(
					"aggregate " + aggregateId + " is not a DISTINCT channel");
		}
		if (groupId < 0) {
			throw new IllegalArgumentException("negative aggregate group ordinal: " + groupId);
		}
	}

	/**
	 * Doubles until the group fits: length 16 with groupId 40 grows 32 then 64. Memory is reserved
	 * before copying and the old array released after.
	 */
	private void ensureDistinctCapacity(int aggregateId, int groupId) {
		KernelRuntime.LongHashSet[] sets = distinctSets[aggregateId];
		if (groupId < sets.length) {
			return;
		}
		int capacity = sets.length;
		while (capacity <= groupId) {
			capacity = Math.multiplyExact(capacity, 2);
		}
		long oldBytes = arrayBytes(sets.length, 8L);
		long replacementBytes = arrayBytes(capacity, 8L);
		memory.reserveOrThrow(replacementBytes, "kernel-distinct-groups-memory");
		KernelRuntime.LongHashSet[] replacement;
		try {
			replacement = Arrays.copyOf(sets, capacity);
		} catch (RuntimeException | Error problem) {
			memory.release(replacementBytes);
			throw problem;
		}
		distinctSets[aggregateId] = replacement;
		memory.release(oldBytes);
	}

	/**
	 * Errored groups give null. An empty SUM is integer zero, an empty AVG also zero, otherwise
	 * sum divided by count: sum 10 with count 4 gives 2.5.
	 */
	Literal numericResult(int aggregateId, int groupId) {
		requireNumericAccumulator(aggregateId, groupId);
		if (groupId < numericErrors[aggregateId].length && numericErrors[aggregateId][groupId]) {
			return null;
		}
		Literal sum = groupId < numericSums[aggregateId].length
				? numericSums[aggregateId][groupId]
				:
				null;
		if (numericKinds[aggregateId] == AggKind.SUM) {
			return sum == null ? AggContext.INTEGER_ZERO : sum;
		}
		long count = groupId < numericCounts[aggregateId].length
				? numericCounts[aggregateId][groupId]
				: 0L;
		if (count == 0L) {
			return AggContext.INTEGER_ZERO;
		}
		Literal size = SimpleValueFactory.getInstance().createLiteral(count);
		return MathUtil
				.compute(sum == null ? AggContext.INTEGER_ZERO : sum, size, MathExpr.MathOp.DIVIDE);
	}

	/**
	 * Closes the filter and residual resources, then the hook state.
	 */
	void closeFilters() {
		// Every filter, residual and the hook state is closed even if some fail; the first failure
		// is rethrown with later ones suppressed.
		Throwable failure = null;
		for (LmdbNativeKernelBindings.FilterHook hook : filters) {
			try {
				hook.source.filter.close();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		for (MaskedFilter residual : residuals) {
			try {
				residual.filter.close();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		try {
			closeState();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else if (failure != problem) {
				failure.addSuppressed(problem);
			}
		}
		if (failure instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		if (failure != null) {
			throw (Error) failure;
		}
	}

	/**
	 * Estimates the constructor's fixed allocations with a 512-byte base. The trail is max(8, 4 ×
	 * slots) int and long entries, so 10 slots give a trail of 40.
	 */
	private static long fixedMemoryBytes(RowState liveRow, LmdbNativeKernelBindings bindings,
			LmdbNativeKernelBindings.FilterHook[] filterHooks,
			LmdbNativeKernelBindings.BindHook[] bindHooks) {
		long bytes = 512L;
		int slots = liveRow.layout.slotNames().length;
		int trail = Math.max(8, Math.multiplyExact(slots, 4));
		bytes = addBytes(bytes, arrayBytes(slots, 8L));
		bytes = addBytes(bytes, arrayBytes(trail, Integer.BYTES));
		bytes = addBytes(bytes, arrayBytes(trail, Long.BYTES));
		bytes = addBytes(bytes, arrayBytes(bindHooks.length, 8L));
		bytes = addBytes(bytes, arrayBytes(bindHooks.length, 8L));
		for (LmdbNativeKernelBindings.BindHook bind : bindHooks) {
			int arguments = bind.argSlots.length;
			bytes = addBytes(bytes, arrayBytes(arguments, 8L));
			bytes = addBytes(bytes, arrayBytes(arguments, 8L));
		}
		int aggregates = bindings.groupLayout == null ? 0 : bindings.groupLayout.outs.length;
		// Seven aggregate-length outer tables: row states, kinds, sums, sum bytes, counts, errors
		// and distinct sets.
		bytes = addBytes(bytes, arrayBytes(aggregates, 8L));
		bytes = addBytes(bytes, arrayBytes(aggregates, 8L));
		bytes = addBytes(bytes, arrayBytes(aggregates, 8L));
		bytes = addBytes(bytes, arrayBytes(aggregates, 8L));
		bytes = addBytes(bytes, arrayBytes(aggregates, 8L));
		bytes = addBytes(bytes, arrayBytes(aggregates, 8L));
		bytes = addBytes(bytes, arrayBytes(aggregates, 8L));
		if (bindings.groupLayout != null) {
			// Adds the initial 16-group tables each aggregate gets, matching the constructor's
			// allocations.
			for (LmdbNativeKernelBindings.AggOut out : bindings.groupLayout.outs) {
				if (out.encoding == LmdbNativeKernelBindings.ENC_ROW_STATE) {
					bytes = addBytes(bytes, arrayBytes(16L, 8L));
				}
				if (out.spec.kind == AggKind.SUM || out.spec.kind == AggKind.AVG) {
					bytes = addBytes(bytes, arrayBytes(16L, 8L));
					bytes = addBytes(bytes, arrayBytes(16L, 8L));
					bytes = addBytes(bytes, arrayBytes(16L, 1L));
					if (out.spec.kind == AggKind.AVG) {
						bytes = addBytes(bytes, arrayBytes(16L, 8L));
					}
				}
				if (out.spec.distinct) {
					bytes = addBytes(bytes, arrayBytes(16L, 8L));
				}
			}
		}
		// The initial 8-entry scratch stack arrays.
		bytes = addBytes(bytes, arrayBytes(8L, Integer.BYTES));
		bytes = addBytes(bytes, arrayBytes(8L, 8L));
		if (fragmentsEnabled() && filterHooks.length > 0) {
			bytes = addBytes(bytes, arrayBytes(filterHooks.length, 8L));
			bytes = addBytes(bytes, arrayBytes(filterHooks.length, 8L));
		}
		return bytes;
	}

	private static long addBytes(long left, long right) {
		return Math.addExact(left, right);
	}

	/**
	 * 16 bytes of header plus length times element size: 16 longs count as 144 bytes.
	 */
	private static long arrayBytes(long length, long elementBytes) {
		return Math.addExact(16L,
				Math.multiplyExact(length, elementBytes));
	}

	/**
	 * Keeps the first failure and suppresses the later one, skipping self-suppression.
	 */
	private static Throwable retainCloseFailure(Throwable failure, Throwable cleanup) {
		if (failure == null) {
			return cleanup;
		}
		if (cleanup != failure) {
			failure.addSuppressed(cleanup);
		}
		return failure;
	}

	/**
	 * Memory account backed by one lazily opened ledger reservation that grows with each request.
	 */
	private static final class HookMemory implements KernelRuntime.MemoryAccount {

		private final LmdbQueryMemoryManager.QueryLedger ledger;
		private LmdbQueryMemoryManager.Reservation reservation;
		private boolean closed;

		private HookMemory(LmdbQueryMemoryManager.QueryLedger ledger) {
			this.ledger = ledger;
		}

		/**
		 * Zero bytes always succeed; after close every nonzero request fails; the first request
		 * opens the reservation and later ones grow it.
		 */
		@Override
		public boolean tryReserve(long bytes) {
			if (bytes < 0L) {
				throw new IllegalArgumentException("allocation size must not be negative");
			}
			if (bytes == 0L) {
				return true;
			}
			if (closed) {
				return false;
			}
			if (reservation == null) {
				reservation = ledger.reserve(bytes, null);
				return reservation != null;
			}
			return reservation.tryGrow(bytes);
		}

		@Override
		public void reserve(long bytes) {
			if (!tryReserve(bytes)) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline(
						"kernel-hook-memory");
			}
		}

		/**
		 * Ignored before the first reservation and after close, since the closed reservation
		 * already returned everything.
		 */
		@Override
		public void release(long bytes) {
			if (bytes < 0L) {
				throw new IllegalArgumentException("released size must not be negative");
			}
			if (bytes > 0L && reservation != null && !closed) {
				reservation.release(bytes);
			}
		}

		private void reserveOrThrow(long bytes, String reason) {
			if (!tryReserve(bytes)) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline(reason);
			}
		}

		/**
		 * Idempotent; closing the reservation returns all bytes still held.
		 */
		private void close() {
			if (closed) {
				return;
			}
			closed = true;
			if (reservation != null) {
				reservation.close();
				reservation = null;
			}
		}
	}

	/**
	 * Closes decoded inputs, row states, distinct sets and both contexts, then clears stored sums
	 * and byte counts, and closes memory last, after every structure that was given it. Each step
	 * runs even if an earlier one failed.
	 */
	void closeState() {
		Throwable failure = null;
		try {
			scratch.closeDecodedInputs();
		} catch (RuntimeException | Error problem) {
			failure = problem;
		}
		for (AggState[] states : rowStates) {
			if (states == null) {
				continue;
			}
			for (AggState state : states) {
				if (state != null) {
					failure = KernelRuntime.closeResource(state::closeExternal, failure);
				}
			}
			// Clears the table so closed states cannot be reached again.
			Arrays.fill(states, null);
		}
		for (KernelRuntime.LongHashSet[] sets : distinctSets) {
			if (sets == null) {
				continue;
			}
			for (KernelRuntime.LongHashSet set : sets) {
				if (set != null) {
					try {
						set.close();
					} catch (RuntimeException | Error problem) {
						failure = retainCloseFailure(failure, problem);
					}
				}
			}
		}
		try {
			if (numericContext != null) {
				numericContext.close();
			}
		} catch (RuntimeException | Error problem) {
			failure = retainCloseFailure(failure, problem);
		}
		try {
			rowAggregateContext.close();
		} catch (RuntimeException | Error problem) {
			failure = retainCloseFailure(failure, problem);
		}
		for (int aggregate = 0; aggregate < numericSums.length; aggregate++) {
			if (numericSums[aggregate] != null) {
				Arrays.fill(numericSums[aggregate], null);
			}
			if (numericSumBytes[aggregate] != null) {
				Arrays.fill(numericSumBytes[aggregate], 0L);
			}
		}
		try {
			memory.close();
		} catch (RuntimeException | Error problem) {
			failure = retainCloseFailure(failure, problem);
		}
		if (failure instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		if (failure != null) {
			throw (Error) failure;
		}
	}

	/**
	 * Accessors for a group's partial state; groups beyond the table give null, 0 or false.
	 */
	Literal numericSumAt(int aggregateId, int groupId) {
		requireNumericAccumulator(aggregateId, groupId);
		return groupId < numericSums[aggregateId].length ? numericSums[aggregateId][groupId] : null;
	}

	long numericCountAt(int aggregateId, int groupId) {
		requireNumericAccumulator(aggregateId, groupId);
		long[] counts = numericCounts[aggregateId];
		return counts != null && groupId < counts.length
				? counts[groupId]
				:
				0L;
	}

	boolean numericErrorAt(int aggregateId, int groupId) {
		requireNumericAccumulator(aggregateId, groupId);
		return groupId < numericErrors[aggregateId].length && numericErrors[aggregateId][groupId];
	}

	/**
	 * Bridge through which a fragment hands numeric work back. promoteScaledLong replaces a
	 * group's partial with a scaled long: count 0 gives no sum, scale 0 an integer, and 12345 with
	 * scale 2 the decimal 123.45. accumulateExact adds one value through the exact path.
	 */
	NumericAggregateEscape numericEscapeBridge() {
		return new NumericAggregateEscape() {
			@Override
			public void promoteScaledLong(int aggregateSite, int group,
					long unscaledSum, int scale, long count) {
				Literal sum;
				if (count == 0L) {
					sum = null;
				} else if (scale == 0) {
					sum = SimpleValueFactory.getInstance().createLiteral(
							BigInteger.valueOf(unscaledSum));
				} else {
					sum = SimpleValueFactory.getInstance().createLiteral(
							BigDecimal.valueOf(unscaledSum, scale));
				}
				installNumericPartial(aggregateSite, group, sum, count, false);
			}

			@Override
			public void accumulateExact(int aggregateSite, int group, long valueId) {
				LmdbNativeKernelHooks.this.accumulateNumeric(aggregateSite, group,
						valueId);
			}
		};
	}

	/**
	 * Overwrites the group's sum and error flag, and its count when the aggregate is AVG.
	 */
	void installNumericPartial(int aggregateId, int groupId, Literal sum, long count,
			boolean error) {
		requireNumericAccumulator(aggregateId, groupId);
		ensureNumericCapacity(aggregateId, groupId);
		replaceNumericSum(aggregateId, groupId, sum);
		numericErrors[aggregateId][groupId] = error;
		if (numericCounts[aggregateId] != null) {
			numericCounts[aggregateId][groupId] = count;
		}
	}

	/**
	 * Accepts only SUM or AVG aggregate ids and non-negative groups.
	 */
	private void requireNumericAccumulator(int aggregateId, int groupId) {
		if (aggregateId < 0 || aggregateId >= numericKinds.length || numericKinds[aggregateId] == null) {
			throw new IllegalArgumentException(
					"aggregate " + aggregateId + " is not an exact numeric aggregate");
		}
		if (groupId < 0) {
			throw new IllegalArgumentException("negative aggregate group ordinal: " + groupId);
		}
	}

	/**
	 * Grows all of an aggregate's parallel tables together by doubling, reserving their combined
	 * size first and releasing the old size after the swap.
	 */
	private void ensureNumericCapacity(int aggregateId, int groupId) {
		if (groupId < numericSums[aggregateId].length) {
			return;
		}
		int capacity = numericSums[aggregateId].length;
		while (capacity <= groupId) {
			capacity = Math.multiplyExact(capacity, 2);
		}
		long oldBytes = numericArrayBytes(numericSums[aggregateId].length, numericCounts[aggregateId] != null);
		long replacementBytes = numericArrayBytes(capacity, numericCounts[aggregateId] != null);
		memory.reserveOrThrow(replacementBytes, "kernel-numeric-groups-memory");
		Literal[] sums;
		long[] sumBytes;
		long[] counts = null;
		boolean[] errors;
		try {
			sums = Arrays.copyOf(numericSums[aggregateId], capacity);
			sumBytes = Arrays.copyOf(numericSumBytes[aggregateId], capacity);
			errors = Arrays.copyOf(numericErrors[aggregateId], capacity);
			if (numericCounts[aggregateId] != null) {
				counts = Arrays.copyOf(numericCounts[aggregateId], capacity);
			}
		} catch (RuntimeException | Error problem) {
			memory.release(replacementBytes);
			throw problem;
		}
		numericSums[aggregateId] = sums;
		numericSumBytes[aggregateId] = sumBytes;
		numericErrors[aggregateId] = errors;
		if (counts != null) {
			numericCounts[aggregateId] = counts;
		}
		memory.release(oldBytes);
	}

	/**
	 * Charges only the change in owned bytes: going from 40 to 56 reserves 16, from 40 to 32
	 * releases 8. A negative size estimate declines the kernel.
	 */
	private void replaceNumericSum(int aggregateId, int groupId, Literal sum) {
		Literal previous = numericSums[aggregateId][groupId];
		if (previous == sum) {
			return;
		}
		long previousBytes = numericSumBytes[aggregateId][groupId];
		long replacementBytes = AggContext.ownedValueBytes(sum);
		if (replacementBytes < 0L) {
			throw new LmdbNativeKernelPartitions.ParallelKernelDecline(
					"kernel-numeric-value-memory");
		}
		long additionalBytes = replacementBytes > previousBytes
				? replacementBytes - previousBytes
				:
				0L;
		if (additionalBytes > 0L) {
			memory.reserveOrThrow(additionalBytes, "kernel-numeric-value-memory");
		}
		long releasedBytes;
		try {
			numericSums[aggregateId][groupId] = sum;
			numericSumBytes[aggregateId][groupId] = replacementBytes;
			releasedBytes = previousBytes > replacementBytes
					? previousBytes - replacementBytes
					:
					0L;
		} catch (RuntimeException | Error problem) {
			if (additionalBytes > 0L) {
				memory.release(additionalBytes);
			}
			throw problem;
		}
		if (releasedBytes > 0L) {
			memory.release(releasedBytes);
		}
	}

	/**
	 * Sums, sum bytes, errors and optionally counts: capacity 16 with counts gives 144 + 32 + 144
	 * + 144 = 464 bytes.
	 */
	private static long numericArrayBytes(int capacity, boolean hasCounts) {
		long bytes = arrayBytes(capacity, 8L);
		bytes = Math.addExact(bytes, arrayBytes(capacity, 1L));
		bytes = Math.addExact(bytes, arrayBytes(capacity, 8L));
		return hasCounts ? Math.addExact(bytes, arrayBytes(capacity, 8L)) : bytes;
	}
}
