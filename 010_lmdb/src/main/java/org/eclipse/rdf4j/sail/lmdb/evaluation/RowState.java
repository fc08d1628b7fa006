/*
 * Holds one mutable solution row for native LMDB query evaluation: a long id per layout slot,
 * where -1 marks an unbound slot, plus an optional lane of lexical summary cells. Operators call
 * bind, bindSummary or bindOrCheckTerm; each records the slot and its old value on a trail, so
 * that mark() followed later by rollback(mark) undoes only those writes and keeps boundMask and
 * the binding-set view in step. fork, invocationInput and projectConditionInput derive child rows
 * that share the memory scope and carry over telemetry and lexical state. Decoded values are
 * cached per slot and, when accounting is on, charged to a memory reservation.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;

/**
 * Mutable row context that lets operators undo only the slots they changed.
 */
@Experimental
final class RowState implements LmdbNativeSlotReader {
	/**
	 * How a row is owned under parallel execution; the default is QUERY, and fork, invocationInput
	 * and copyConditionInput carry the parent's value over.
	 */
	enum ParallelOwnership {
		QUERY,
		OUTER_PIPELINE,
		WILDCARD_HELPER
	}

	/**
	 * Process-wide counter for solution identities, used only when the source has no execution
	 * context; it starts at 1, so the first fallback identity is 1.
	 */
	private static final AtomicLong FALLBACK_SOLUTION_IDENTITIES = new AtomicLong(1L);

	final NativeLmdbQuerySource source;
	final NativeSlotLayout layout;
	/**
	 * Bindings fixed for the row's whole lifetime; every slot whose name this set binds gets a bit
	 * in baseBindingMask.
	 */
	final BindingSet base;
	final TupleExpr telemetryTarget;
	final long[] slots;
	final long baseBindingMask;
	final RowBindingSetView view;
	final ExactValuesRuntimeMetrics exactValuesMetrics;
	final NativeCancellationToken cancellation;
	/**
	 * Undo trail: parallel arrays of slot index and previous id, filled by bind and bindSummary
	 * and drained in reverse by rollback.
	 */
	final int[] trailSlots;
	final long[] trailOldValues;
	/**
	 * Lexical summary lane, allocated only on first use; a slot holding a summary is rejected by
	 * every RDF term accessor through requireRdfTerm.
	 */
	private NativeResultCell[] summaryCells;
	/**
	 * Previous summary cell for each trail entry, restored by rollback; it is null whenever the
	 * summary lane is absent.
	 */
	private NativeResultCell[] trailOldCells;
	LmdbNativeRuntimePlan.Invocation runtimePlan;
	boolean scalarFilterTelemetryEnabled;
	NativeScalarFilterAttempt scalarFilterAttempt;
	Runnable scalarFilterAcceptanceGuard;
	NativeLmdbQuerySource.AdjacencyAccessObserver probeWorkObserver;
	boolean directLmdbSweep;
	PathResultMemo pathEstimateMemos;
	boolean encounterOrderRequired;
	int trailSize;
	/**
	 * Bit i is set when slot i holds an id other than -1 or a summary cell in state BOUND.
	 */
	long boundMask;
	/**
	 * Slots treated as lexical inputs; it starts as the base mask and is swapped by
	 * enterLexicalScope and restoreLexicalScope.
	 */
	long lexicalInputMask;
	int lexicalScopeDepth;
	private LateralOccurrence lateralOccurrence;
	long logicalSolutionIdentity;
	LmdbNativeQueryMemoryScope memoryScope = new LmdbNativeQueryMemoryScope();
	ParallelOwnership parallelOwnership = ParallelOwnership.QUERY;

	/**
	 * Per-slot cache of decoded values, valid only while decodedCodec and decodedAuthority match
	 * the caller's and decodedIds[slot] equals the slot's current id.
	 */
	private long[] decodedIds;
	private LmdbNativeValueCodec.DecodedValue[] decodedValues;
	private LmdbNativeValueCodec decodedCodec;
	private NativeTermAuthority decodedAuthority;
	private boolean decodedInputAccounting;
	private LmdbQueryMemoryManager.Reservation decodedInputReservation;
	private long decodedInputValueBytes;
	private NativeExpressionDomain.Scope expressionDomains;
	private LmdbNativeProbeDeadline expressionDomainAttempt;
	RowCursor expressionProducer;
	boolean hashedExpressionDomains;

	/**
	 * Convenience constructors: they fill in the telemetry target, the metrics and the
	 * cancellation token taken from the source.
	 */
	RowState(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base) {
		this(source, layout, base, null, null, NativeCancellationToken.forSource(source));
	}

	RowState(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base,
			TupleExpr telemetryTarget) {
		this(source, layout, base, telemetryTarget, ExactValuesRuntimeMetrics.create(telemetryTarget),
				NativeCancellationToken.forSource(source));
	}

	RowState(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base,
			ExactValuesRuntimeMetrics exactValuesMetrics) {
		this(source, layout, base, null, exactValuesMetrics, NativeCancellationToken.forSource(source));
	}

	RowState(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base,
			TupleExpr telemetryTarget, NativeCancellationToken cancellation) {
		this(source, layout, base, telemetryTarget, ExactValuesRuntimeMetrics.create(telemetryTarget), cancellation);
	}

	RowState(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base,
			ExactValuesRuntimeMetrics exactValuesMetrics, NativeCancellationToken cancellation) {
		this(source, layout, base, null, exactValuesMetrics, cancellation);
	}

	RowState(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base,
			TupleExpr telemetryTarget, ExactValuesRuntimeMetrics exactValuesMetrics,
			NativeCancellationToken cancellation) {
		this.source = source;
		// Rows evaluated inside an execution context share its memory scope, so their reservations
		// land on the same query ledger; other rows keep the fresh scope created in the field
		// initializer.
		if (source instanceof SyntheticValueSource synthetic && synthetic.executionContext() != null) {
			memoryScope = synthetic.executionContext().memoryScope();
		}
		this.layout = layout;
		this.base = base;
		this.telemetryTarget = telemetryTarget;
		NativeExpressionDomain.initializeMetrics(telemetryTarget);
		slots = new long[layout.slotNames().length];
		long baseMask = 0L;
		// Builds the base mask from the names the base binds, e.g. slots [s, p, o] with only p
		// bound in base gives 0b010 = 2.
		for (int slot = 0; slot < layout.slotNames().length; slot++) {
			if (base.hasBinding(layout.slotName(slot))) {
				baseMask |= 1L << slot;
			}
		}
		this.baseBindingMask = baseMask;
		this.lexicalInputMask = baseMask;
		view = new RowBindingSetView(source, layout, base, slots, false, this);
		this.exactValuesMetrics = exactValuesMetrics;
		this.cancellation = cancellation;
		// Fixes the trail capacity at four entries per slot with a floor of 8, e.g. 3 slots give
		// 12 entries and 1 slot gives 8; the trail never grows later.
		this.trailSlots = new int[Math.max(8, slots.length * 4)];
		this.trailOldValues = new long[trailSlots.length];
	}

	@Override
	public long id(int slot) {
		requireRdfTerm(slot);
		return slots[slot];
	}

	@Override
	public NativeResultCell summaryCell(int slot) {
		// Returns null both when the lane was never allocated and when the slot holds no summary.
		return summaryCells == null ? null : summaryCells[slot];
	}

	void requireRdfTerm(int slot) {
		if (summaryCell(slot) != null) {
			throw new IllegalStateException("Unconsumed lexical summary at RDF term boundary: " + layout.slotName(slot));
		}
	}

	void requireRdfTerms() {
		if (summaryCells != null) {
			for (int slot = 0; slot < summaryCells.length; slot++) {
				requireRdfTerm(slot);
			}
		}
	}

	/**
	 * Puts a lexical summary into an empty slot, meaning no summary is present and the id is -1;
	 * the trail entry saves the old id and a null cell, so rollback clears the summary again. The
	 * slot counts as bound only if the cell's state is BOUND.
	 */
	boolean bindSummary(int slot, NativeResultCell cell) {
		if (cell.kind() != NativeResultCell.Kind.LEXICAL_SUMMARY) {
			throw new IllegalArgumentException("Only lexical summaries belong in the typed summary lane");
		}
		if (summaryCell(slot) != null || slots[slot] != -1L) {
			throw new IllegalStateException("Summary reached a term compatibility boundary: " + layout.slotName(slot));
		}
		// Both arrays are created together, so trailOldCells exists whenever summaryCells does.
		if (summaryCells == null) {
			summaryCells = new NativeResultCell[slots.length];
			trailOldCells = new NativeResultCell[trailSlots.length];
		}
		trailSlots[trailSize] = slot;
		trailOldValues[trailSize] = slots[slot];
		trailOldCells[trailSize++] = null;
		summaryCells[slot] = cell;
		if (cell.state() == NativeResultCell.State.BOUND) {
			boundMask |= 1L << slot;
			view.slotBound();
		}
		return true;
	}

	@Override
	public int positionMask(int slot) {
		return layout.positionMask(slot);
	}

	@Override
	public LmdbNativeValueCodec.DecodedValue decodedValue(int slot, LmdbNativeValueCodec codec, boolean assured) {
		requireRdfTerm(slot);
		long id = slots[slot];
		NativeTermAuthority authority = termAuthority();
		SyntheticValueSource scope = evaluationScope();
		NativeExecutionContext context = scope == null ? null : scope.executionContext();
		// Once the execution context is closed, the cache is emptied and decoding goes through the
		// interface default, bypassing caching entirely.
		if (context != null && context.isClosed()) {
			clearDecodedValues();
			return LmdbNativeSlotReader.super.decodedValue(slot, codec, assured);
		}
		NativeIdKind kind = authority == null ? NativeIdKind.STORE : authority.kind(id);
		boolean sameAuthority = decodedCodec == codec && decodedAuthority == authority;
		if (sameAuthority && decodedValues != null && decodedIds[slot] == id && decodedValues[slot] != null) {
			return decodedValues[slot];
		}
		if (!sameAuthority) {
			clearDecodedValues();
			decodedCodec = codec;
			decodedAuthority = authority;
		}
		LmdbNativeValueCodec.DecodedValue value = LmdbNativeSlotReader.resolveValue(id, codec, assured, authority,
				kind, positionMask(slot));
		// Null or error results are never cached, and any stale entry for the slot is dropped
		// along with its accounted bytes.
		if (value == null || value.error()) {
			clearDecodedEntry(slot);
			return value;
		}
		if (decodedInputAccounting) {
			// When the memory reservation cannot cover the value, it is still returned, just
			// without being cached.
			if (!cacheDecodedValue(slot, id, value)) {
				return value;
			}
		} else {
			ensureDecodedArrays();
			decodedIds[slot] = id;
			decodedValues[slot] = value;
		}
		return value;
	}

	/**
	 * Finds the store id whose cached decoded value is this exact object, so callers can reuse the
	 * id without re-encoding. It returns -1 when the authority lacks canonical keys, when the
	 * scope is missing or closed, when the codec cannot decode the delegate's id space, for
	 * triples and language-tagged values, or when two slots cache the object under different ids.
	 */
	long unchangedStoredInputId(LmdbNativeValueCodec.DecodedValue value) {
		NativeTermAuthority authority = termAuthority();
		SyntheticValueSource scope = evaluationScope();
		if (decodedValues == null || decodedAuthority != authority || authority == null
				|| !authority.supportsCanonicalTermKeys() || scope == null || scope.executionContext().isClosed()
				|| decodedCodec == null || !decodedCodec.decodesIdSpace(scope.delegate.idSpace()) || value.triple()
				|| value.language().isPresent()) {
			return -1L;
		}
		long result = -1L;
		for (int slot = 0; slot < decodedValues.length; slot++) {
			if (decodedValues[slot] == value && decodedIds[slot] == slots[slot]
					&& authority.kind(slots[slot]) == NativeIdKind.STORE) {
				if (result != -1L && result != slots[slot]) {
					return -1L;
				}
				result = slots[slot];
			}
		}
		return result;
	}

	/**
	 * Fixed overhead charged for a row's decode cache: 64 bytes plus 16 per slot, e.g. 4 slots
	 * give 64 + 64 = 128. Exact arithmetic throws ArithmeticException on overflow.
	 */
	static long decodedInputMemoryBytes(int slots) {
		return Math.addExact(64L, Math.multiplyExact(slots, 16L));
	}

	/**
	 * Entries cached before accounting began were never charged, so they are dropped first; after
	 * this, every cached byte is counted.
	 */
	void enableDecodedInputAccounting() {
		if (!decodedInputAccounting) {
			clearDecodedValues();
			decodedInputAccounting = true;
		}
	}

	/**
	 * Shares the parent's memory scope and accounting flag but not its reservation, so this row
	 * opens its own reservation on the same ledger when it first caches a value.
	 */
	void inheritDecodedInputAccounting(RowState parent) {
		Objects.requireNonNull(parent, "parent");
		if (parent == this) {
			throw new IllegalArgumentException("a row cannot inherit its own decoded-input accounting");
		}
		closeDecodedInputs();
		memoryScope = parent.memoryScope;
		decodedInputAccounting = parent.decodedInputAccounting;
	}

	/**
	 * Unlike clearDecodedValues, this also closes the reservation, which gives back the fixed
	 * overhead, and drops the cache arrays and keys.
	 */
	void closeDecodedInputs() {
		clearDecodedValues();
		if (decodedInputReservation != null) {
			decodedInputReservation.close();
			decodedInputReservation = null;
		}
		decodedInputValueBytes = 0L;
		decodedIds = null;
		decodedValues = null;
		decodedCodec = null;
		decodedAuthority = null;
	}

	private void ensureDecodedArrays() {
		if (decodedValues == null) {
			decodedIds = new long[slots.length];
			decodedValues = new LmdbNativeValueCodec.DecodedValue[slots.length];
		}
	}

	/**
	 * Charges the change in owned bytes against the reservation; it returns false, leaving the
	 * slot unchanged, on a negative size or a failed reserve or grow. The first call reserves the
	 * overhead plus the value, e.g. 128 + 40. Replacing a 40-byte entry with a 100-byte one grows
	 * by 60, and replacing it with a 10-byte one releases 30.
	 */
	private boolean cacheDecodedValue(int slot, long id, LmdbNativeValueCodec.DecodedValue value) {
		long valueBytes = value.ownedBytes();
		if (valueBytes < 0L) {
			return false;
		}
		LmdbNativeValueCodec.DecodedValue previous = decodedValues == null ? null : decodedValues[slot];
		long previousBytes = previous == null ? 0L : previous.ownedBytes();
		long delta = Math.subtractExact(valueBytes, previousBytes);
		if (decodedInputReservation == null) {
			long initial = Math.addExact(decodedInputMemoryBytes(slots.length), valueBytes);
			LmdbQueryMemoryManager.QueryLedger ledger = memoryScope.ledger(LmdbNativeHashJoin.queryMemory());
			decodedInputReservation = ledger.reserve(initial, null);
			if (decodedInputReservation == null) {
				return false;
			}
			decodedInputValueBytes = valueBytes;
		} else if (delta > 0L) {
			if (!decodedInputReservation.tryGrow(delta)) {
				return false;
			}
			decodedInputValueBytes = Math.addExact(decodedInputValueBytes, delta);
		} else if (delta < 0L) {
			decodedInputReservation.release(-delta);
			decodedInputValueBytes = Math.addExact(decodedInputValueBytes, delta);
		} else {
			decodedInputValueBytes = Math.addExact(decodedInputValueBytes, delta);
		}
		ensureDecodedArrays();
		decodedIds[slot] = id;
		decodedValues[slot] = value;
		return true;
	}

	/**
	 * Releases only this entry's bytes; the reservation and its fixed overhead stay open for later
	 * entries.
	 */
	private void clearDecodedEntry(int slot) {
		if (decodedValues == null || decodedValues[slot] == null) {
			return;
		}
		if (decodedInputAccounting && decodedInputReservation != null) {
			long bytes = decodedValues[slot].ownedBytes();
			if (bytes >= 0L) {
				decodedInputReservation.release(bytes);
				decodedInputValueBytes = Math.subtractExact(decodedInputValueBytes, bytes);
			}
		}
		decodedValues[slot] = null;
		decodedIds[slot] = 0L;
	}

	/**
	 * Releases the summed value bytes and keeps the reservation open with only its fixed overhead.
	 */
	private void clearDecodedValues() {
		if (decodedValues == null) {
			return;
		}
		if (decodedInputAccounting && decodedInputReservation != null && decodedInputValueBytes > 0L) {
			decodedInputReservation.release(decodedInputValueBytes);
		}
		Arrays.fill(decodedValues, null);
		Arrays.fill(decodedIds, 0L);
		decodedInputValueBytes = 0L;
	}

	/**
	 * The copy gets the same slot values and a shallow copy of the summary lane, but an empty
	 * trail, so rolling back the copy can never undo the parent's bindings. The decode cache, the
	 * accounting flag, the path memo chain and the expression producer are not carried over.
	 */
	RowState fork() {
		RowState copy = new RowState(source, layout, base, telemetryTarget, exactValuesMetrics, cancellation);
		System.arraycopy(slots, 0, copy.slots, 0, slots.length);
		if (summaryCells != null) {
			copy.summaryCells = summaryCells.clone();
			copy.trailOldCells = new NativeResultCell[copy.trailSlots.length];
		}
		copy.recomputeBoundMask();
		copy.memoryScope = memoryScope;
		copy.runtimePlan = runtimePlan;
		copy.scalarFilterTelemetryEnabled = scalarFilterTelemetryEnabled;
		copy.scalarFilterAttempt = scalarFilterAttempt;
		copy.probeWorkObserver = probeWorkObserver;
		copy.directLmdbSweep = directLmdbSweep;
		copy.lexicalInputMask = lexicalInputMask;
		copy.lexicalScopeDepth = lexicalScopeDepth;
		copy.lateralOccurrence = lateralOccurrence;
		copy.logicalSolutionIdentity = logicalSolutionIdentity;
		copy.encounterOrderRequired = encounterOrderRequired;
		copy.parallelOwnership = parallelOwnership;
		return copy;
	}

	/**
	 * Snapshots the current bindings into a new base and a per-invocation synthetic source; the
	 * child's base mask therefore covers every slot bound at the time of the call.
	 */
	RowState invocationInput() {
		BindingSet input = NativeEntryBindings.snapshot(view);
		SyntheticValueSource invocation = SyntheticValueSource.forInvocation(source, input);
		RowState copy = new RowState(invocation, layout, input, telemetryTarget, exactValuesMetrics, cancellation);
		copy.inheritDecodedInputAccounting(this);
		copy.runtimePlan = runtimePlan;
		copy.scalarFilterTelemetryEnabled = scalarFilterTelemetryEnabled;
		copy.scalarFilterAttempt = scalarFilterAttempt;
		copy.lexicalScopeDepth = lexicalScopeDepth;
		copy.lateralOccurrence = lateralOccurrence;
		copy.logicalSolutionIdentity = logicalSolutionIdentity;
		copy.encounterOrderRequired = encounterOrderRequired;
		copy.parallelOwnership = parallelOwnership;
		return copy;
	}

	/**
	 * Builds a row for evaluating a condition over only the retained names: the base loses every
	 * other name, and when there is an execution context the source is re-scoped to those names.
	 */
	RowState projectConditionInput(Set<String> retainedNames) {
		QueryBindingSet projectedBase = NativeEntryBindings.copyValues(base);
		for (String name : base.getBindingNames()) {
			if (!retainedNames.contains(name)) {
				projectedBase.removeBinding(name);
			}
		}
		NativeLmdbQuerySource projectedSource = source;
		if (source instanceof SyntheticValueSource synthetic && synthetic.executionContext() != null) {
			projectedSource = synthetic.executionContext().forConditionBindings(
					Filter.ConditionBindingScope.retain(retainedNames), synthetic).evaluationSource();
		}
		RowState projected = new RowState(projectedSource, layout,
				NativeEntryBindings.preserve(base, projectedBase), telemetryTarget, exactValuesMetrics,
				cancellation);
		projected.copyConditionInput(this, retainedNames);
		return projected;
	}

	/**
	 * Resets this row to the parent's retained slots. Other slots become -1, or null in the
	 * summary lane, and lexicalInputMask keeps only bits that are still bound, e.g. parent mask
	 * 0b101 with only slot 0 retained gives 0b001. The rollback(0) first empties this row's own
	 * trail.
	 */
	void copyConditionInput(RowState parent, Set<String> retainedNames) {
		rollback(0);
		if (parent.summaryCells != null && summaryCells == null) {
			summaryCells = new NativeResultCell[slots.length];
			trailOldCells = new NativeResultCell[trailSlots.length];
		}
		for (int slot = 0; slot < slots.length; slot++) {
			boolean retained = retainedNames.contains(layout.slotName(slot));
			slots[slot] = retained ? parent.slots[slot] : -1L;
			if (summaryCells != null) {
				summaryCells[slot] = retained ? parent.summaryCell(slot) : null;
			}
		}
		recomputeBoundMask();
		memoryScope = parent.memoryScope;
		runtimePlan = parent.runtimePlan;
		scalarFilterTelemetryEnabled = parent.scalarFilterTelemetryEnabled;
		scalarFilterAttempt = parent.scalarFilterAttempt;
		lexicalInputMask = parent.lexicalInputMask & boundMask;
		lexicalScopeDepth = parent.lexicalScopeDepth;
		logicalSolutionIdentity = parent.logicalSolutionIdentity;
		encounterOrderRequired = parent.encounterOrderRequired;
		parallelOwnership = parent.parallelOwnership;
	}

	@Override
	public NativeTermAuthority termAuthority() {
		// The term and key authorities and the evaluation scope exist only for synthetic sources;
		// a plain store source yields null.
		return source instanceof SyntheticValueSource ? ((SyntheticValueSource) source).authority() : null;
	}

	NativeTermAuthority keyAuthority() {
		return source instanceof SyntheticValueSource ? ((SyntheticValueSource) source).keyAuthority() : null;
	}

	@Override
	public SyntheticValueSource evaluationScope() {
		return source instanceof SyntheticValueSource ? (SyntheticValueSource) source : null;
	}

	@Override
	public NativeExpressionDomain.Scope expressionDomains() {
		// The domain scope is rebuilt whenever the current probe deadline object differs from the
		// one it was built under, including a change to or from null.
		LmdbNativeProbeDeadline attempt = LmdbNativeProbeDeadline.currentOrNull();
		if (expressionDomains == null || expressionDomainAttempt != attempt) {
			expressionDomains = NativeExpressionDomain.scope(this);
			expressionDomainAttempt = attempt;
		}
		return expressionDomains;
	}

	@Override
	public NativeCancellationToken expressionCancellation() {
		return cancellation;
	}

	@Override
	public NativeExpressionDomainPolicy.Decision expressionDomainDecision(Object carrier, NativeScalarPlan plan) {
		// The hashed flag overrides everything; without a producer, or a producer without input,
		// results are not cached.
		if (hashedExpressionDomains) {
			return NativeExpressionDomainPolicy.Decision.HASHED;
		}
		NativeExpressionDomainPolicy.Input input = expressionProducer == null ? null
				: expressionProducer.expressionInput();
		return input == null ? NativeExpressionDomainPolicy.Decision.UNCACHED : input.decide(carrier, plan);
	}

	@Override
	public TupleExpr expressionTelemetryTarget() {
		return telemetryTarget;
	}

	@Override
	public long logicalSolutionIdentity() {
		return logicalSolutionIdentity;
	}

	/**
	 * Cancellation is checked before and after the cursor step, so a row fetched after
	 * cancellation is reported as the end of input.
	 */
	boolean advance(RowCursor cursor) throws IOException {
		if (cancellation.isCancellationRequested()) {
			return false;
		}
		return cursor.next() && !cancellation.isCancellationRequested();
	}

	boolean advance(FlatRowCursor cursor) throws IOException {
		if (cancellation.isCancellationRequested()) {
			return false;
		}
		return cursor.next() && !cancellation.isCancellationRequested();
	}

	int fill(BatchCursor cursor, NativeBatch batch) throws IOException {
		if (cancellation.isCancellationRequested()) {
			return 0;
		}
		// A count filled during cancellation is reported as 0, even though the batch may already
		// hold rows.
		int filled = cursor.fill(batch);
		return cancellation.isCancellationRequested() ? 0 : filled;
	}

	void recordExactValuesMatched(long rows) {
		if (exactValuesMetrics != null) {
			exactValuesMetrics.recordMatchedRows(rows);
		}
	}

	RowCursor aggregateInput(RowCursor cursor) {
		return exactValuesMetrics == null ? cursor : new ExactValuesAggregateCursor(cursor, exactValuesMetrics);
	}

	/**
	 * Unifies slot with id: an already-bound slot succeeds only on the same id and leaves the
	 * trail unchanged. Otherwise the write is trailed so rollback can restore -1.
	 */
	boolean bind(int slot, long id) {
		requireRdfTerm(slot);
		long current = slots[slot];
		if (current != -1L) {
			return current == id;
		}
		trailSlots[trailSize] = slot;
		trailOldValues[trailSize] = current;
		if (trailOldCells != null) {
			trailOldCells[trailSize] = null;
		}
		trailSize++;
		slots[slot] = id;
		boundMask |= 1L << slot;
		view.slotBound();
		return true;
	}

	/**
	 * Different ids can still name the same RDF term under a synthetic source's authority, so a
	 * mismatch falls back to the authority's term comparison; the slot keeps its existing id.
	 */
	boolean bindOrCheckTerm(int slot, long id) {
		if (bind(slot, id)) {
			return true;
		}
		if (source instanceof SyntheticValueSource) {
			LmdbNativeTermAuthority authority = ((SyntheticValueSource) source).authority();
			return authority != null && authority.sameRdfTerm(slots[slot], id);
		}
		return false;
	}

	int mark() {
		return trailSize;
	}

	/**
	 * Pops trail entries newest first until the size equals mark, e.g. from size 5 with mark 2 it
	 * undoes entries 4, 3 and 2. Each slot's bound bit is recomputed from the restored id or cell
	 * rather than simply cleared.
	 */
	void rollback(int mark) {
		while (trailSize > mark) {
			trailSize--;
			int slot = trailSlots[trailSize];
			boolean wasBound = (boundMask & 1L << slot) != 0L;
			slots[slot] = trailOldValues[trailSize];
			if (summaryCells != null) {
				summaryCells[slot] = trailOldCells[trailSize];
				// Nulling the consumed entry drops the reference to the old cell.
				trailOldCells[trailSize] = null;
			}
			boolean isBound = slots[slot] != -1L
					|| (summaryCell(slot) != null && summaryCell(slot).state() == NativeResultCell.State.BOUND);
			if (isBound) {
				boundMask |= 1L << slot;
			} else {
				boundMask &= ~(1L << slot);
			}
			view.slotReplaced(wasBound, isBound);
		}
	}

	long boundMask() {
		return boundMask;
	}

	record AttemptStart(int trailMark, long lexicalInputMask, int lexicalScopeDepth, long[] slots,
			NativeResultCell[] summaryCells, NativeScalarFilterAttempt scalarFilterAttempt) {
	}

	/**
	 * Unlike mark(), this also copies all slot values and summary cells, so restore can also undo
	 * writes that bypassed the trail, such as replaceSlot.
	 */
	AttemptStart attemptStart() {
		return new AttemptStart(trailSize, lexicalInputMask, lexicalScopeDepth, slots.clone(),
				summaryCells == null ? null : summaryCells.clone(), scalarFilterAttempt);
	}

	void restore(AttemptStart start) {
		// The trail rollback comes first; the full comparison afterwards catches untrailed
		// changes, and the mask is recomputed only if one was found.
		rollback(start.trailMark());
		lexicalInputMask = start.lexicalInputMask();
		lexicalScopeDepth = start.lexicalScopeDepth();
		scalarFilterAttempt = start.scalarFilterAttempt();
		boolean changed = false;
		long[] saved = start.slots();
		for (int slot = 0; slot < slots.length; slot++) {
			if (slots[slot] != saved[slot]) {
				slots[slot] = saved[slot];
				changed = true;
			}
		}
		NativeResultCell[] savedCells = start.summaryCells();
		if (savedCells != null || summaryCells != null) {
			for (int slot = 0; slot < slots.length; slot++) {
				NativeResultCell cell = savedCells == null ? null : savedCells[slot];
				if (summaryCell(slot) != cell) {
					// The summary lane may be missing here when the snapshot had cells but this
					// row's lane was never allocated.
					if (summaryCells == null) {
						summaryCells = new NativeResultCell[slots.length];
					}
					summaryCells[slot] = cell;
					changed = true;
				}
			}
		}
		if (changed) {
			recomputeBoundMask();
		}
	}

	/**
	 * A new attempt is linked to the current one and replaces it; restore(AttemptStart) puts the
	 * earlier attempt back.
	 */
	void startScalarFilterAttempt() {
		if (scalarFilterTelemetryEnabled) {
			scalarFilterAttempt = new NativeScalarFilterAttempt(telemetryTarget, scalarFilterAttempt);
		}
	}

	void enableScalarFilterTelemetry() {
		// Telemetry requires a target whose runtime telemetry is enabled; it is re-evaluated on
		// each call.
		scalarFilterTelemetryEnabled = telemetryTarget != null && telemetryTarget.isRuntimeTelemetryEnabled();
	}

	void acceptScalarFilterAttempt() {
		if (scalarFilterAttempt != null) {
			scalarFilterAttempt.accept();
		}
	}

	void guardScalarFilterAcceptance(Runnable guard) {
		// A null guard throws NullPointerException.
		scalarFilterAcceptanceGuard = Objects.requireNonNull(guard);
	}

	void failScalarFilterAttempt(Throwable failure, boolean propagate) {
		if (scalarFilterAttempt != null) {
			scalarFilterAttempt.fail(failure, propagate);
		}
	}

	/**
	 * Returns the mask to pass to restoreLexicalScope; calls must nest in last-in, first-out order
	 * so the depth returns to its prior value.
	 */
	long enterLexicalScope(long inputMask) {
		long previous = lexicalInputMask;
		lexicalInputMask = inputMask;
		lexicalScopeDepth++;
		return previous;
	}

	void restoreLexicalScope(long previous) {
		lexicalInputMask = previous;
		lexicalScopeDepth--;
	}

	LateralOccurrence newLateralOccurrence() {
		return new LateralOccurrence();
	}

	/**
	 * Makes occurrence current and returns a scope whose close reinstates the previously active
	 * occurrence.
	 */
	LateralOccurrenceScope activateLateralOccurrence(LateralOccurrence occurrence) {
		LateralOccurrence previous = lateralOccurrence;
		lateralOccurrence = occurrence;
		return new LateralOccurrenceScope(this, previous, occurrence);
	}

	LateralOccurrence activeLateralOccurrence() {
		return lateralOccurrence;
	}

	/**
	 * Only closes the occurrence's state map; it does not change which occurrence is active.
	 */
	void closeLateralOccurrence(LateralOccurrence occurrence) {
		occurrence.close();
	}

	/**
	 * Per-occurrence replay state keyed by caller-chosen objects; the concurrent map and the
	 * volatile flag let several threads share one occurrence.
	 */
	static final class LateralOccurrence {
		private final Map<Object, Object> replayStates = new ConcurrentHashMap<>();
		private volatile boolean closed;

		<T> T state(Object key, Supplier<T> factory) {
			if (closed) {
				throw new IllegalStateException("LATERAL occurrence is closed");
			}
			// The factory runs at most once per key while the entry stays in the map; after close
			// every lookup throws.
			return (T) replayStates.computeIfAbsent(key, ignored -> factory.get());
		}

		void close() {
			closed = true;
			replayStates.clear();
		}
	}

	static final class LateralOccurrenceScope implements AutoCloseable {
		private final RowState row;
		private final LateralOccurrence previous;
		private final LateralOccurrence occurrence;
		private boolean closed;

		private LateralOccurrenceScope(RowState row, LateralOccurrence previous, LateralOccurrence occurrence) {
			this.row = row;
			this.previous = previous;
			this.occurrence = occurrence;
		}

		/**
		 * A second close is a no-op; closing while a nested scope is still active throws, so
		 * scopes must close innermost first.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			if (row.lateralOccurrence != occurrence) {
				throw new IllegalStateException("LATERAL occurrence scope closed out of order");
			}
			row.lateralOccurrence = previous;
		}
	}

	/**
	 * Identities come from the execution context when there is one, and otherwise from the
	 * process-wide fallback counter.
	 */
	void beginLogicalSolution() {
		logicalSolutionIdentity = source instanceof SyntheticValueSource synthetic
				&& synthetic.executionContext() != null
				? synthetic.executionContext().nextLogicalSolutionIdentity()
				: FALLBACK_SOLUTION_IDENTITIES.getAndIncrement();
	}

	void completeRuntimePlan() {
		if (runtimePlan != null) {
			runtimePlan.complete();
		}
	}

	/**
	 * Overwrites the slot without a trail entry, so rollback cannot undo it; only
	 * restore(AttemptStart) can. Passing -1 unbinds the slot, and an equal id changes nothing and
	 * does not notify the view.
	 */
	long replaceSlot(int slot, long id) {
		requireRdfTerm(slot);
		long previous = slots[slot];
		if (previous == id) {
			return previous;
		}
		slots[slot] = id;
		long bit = 1L << slot;
		boolean wasBound = previous != -1L;
		boolean isBound = id != -1L;
		if (isBound) {
			boundMask |= bit;
		} else {
			boundMask &= ~bit;
		}
		view.slotReplaced(wasBound, isBound);
		return previous;
	}

	/**
	 * Pushes the memo onto the front of an intrusive singly linked list threaded through
	 * nextEstimateMemo.
	 */
	void registerPathEstimateMemo(PathResultMemo memo) {
		memo.nextEstimateMemo = pathEstimateMemos;
		pathEstimateMemos = memo;
	}

	/**
	 * Unlinks the memo and clears its next link; a memo that is not registered is ignored.
	 */
	void unregisterPathEstimateMemo(PathResultMemo memo) {
		PathResultMemo previous = null;
		for (PathResultMemo current = pathEstimateMemos; current != null; current = current.nextEstimateMemo) {
			if (current == memo) {
				if (previous == null) {
					pathEstimateMemos = current.nextEstimateMemo;
				} else {
					previous.nextEstimateMemo = current.nextEstimateMemo;
				}
				current.nextEstimateMemo = null;
				return;
			}
			previous = current;
		}
	}

	/**
	 * Asks memos newest first and returns the first non-negative estimate, or -1 when no memo
	 * knows the path.
	 */
	int observedPathEstimate(PathPlan plan, int direction, long start) {
		for (PathResultMemo memo = pathEstimateMemos; memo != null; memo = memo.nextEstimateMemo) {
			int observed = memo.observedReachableSize(plan, direction, start);
			if (observed >= 0) {
				return observed;
			}
		}
		return -1;
	}

	/**
	 * Rebuilds every bound bit from both lanes and then tells the view about the bulk change in a
	 * single call.
	 */
	void recomputeBoundMask() {
		long mask = 0L;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != -1L
					|| (summaryCell(i) != null && summaryCell(i).state() == NativeResultCell.State.BOUND)) {
				mask |= 1L << i;
			}
		}
		boundMask = mask;
		view.slotsReplaced();
	}
}
