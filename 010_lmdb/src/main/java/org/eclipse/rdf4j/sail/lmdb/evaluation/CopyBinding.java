/*
 * Describes how one target slot receives an id: copied from a source slot, set to a constant, or
 * computed by an inline id, a compiled value or a semantic evaluator. value(row) tries those
 * sources in fixed order: semantic evaluator, compiled value, inline id, then slot or constant.
 * requiredMask and keyReadMask report which slots that computation reads. Rebinding for a worker
 * keeps the generatedKeyProof object and the setNullOnError flag, so a copy shares the original's
 * proof identity.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class CopyBinding {
	final int targetSlot;
	final int sourceSlot;
	final long constant;
	final LmdbNativeCompiledInlineId computed;
	final LmdbNativeCompiledValue computedValue;
	final NativeBindingSetValueEvaluator semanticValue;
	/**
	 * -1 sets every bit, meaning all slots; it is used whenever no narrower mask is supplied.
	 */
	private final long semanticKeyReadMask;
	final boolean encounterOrderReplaySafe;
	/**
	 * A fresh object per binding, carried over unchanged by withComputed and withComputedValue.
	 */
	final Object generatedKeyProof;
	final boolean termChecked;
	/**
	 * Mutable after construction; the with* rebinders copy it to the new binding.
	 */
	boolean setNullOnError = false;

	CopyBinding(int targetSlot, int sourceSlot, long constant) {
		this(targetSlot, sourceSlot, constant, null);
	}

	CopyBinding(int targetSlot, int sourceSlot, long constant, LmdbNativeCompiledInlineId computed) {
		this(targetSlot, sourceSlot, constant, computed, new Object());
	}

	private CopyBinding(int targetSlot, int sourceSlot, long constant, LmdbNativeCompiledInlineId computed,
			Object generatedKeyProof) {
		this.targetSlot = targetSlot;
		this.sourceSlot = sourceSlot;
		this.constant = constant;
		this.computed = computed;
		this.computedValue = null;
		this.semanticValue = null;
		this.semanticKeyReadMask = -1L;
		// An inline id that is not replay-safe makes the whole binding not replay-safe; slot and
		// constant copies always are.
		this.encounterOrderReplaySafe = computed == null || computed.encounterOrderReplaySafe();
		this.termChecked = false;
		this.generatedKeyProof = generatedKeyProof;
	}

	private CopyBinding(int targetSlot, LmdbNativeCompiledValue computedValue,
			boolean encounterOrderReplaySafe) {
		this(targetSlot, computedValue, encounterOrderReplaySafe, new Object());
	}

	private CopyBinding(int targetSlot, LmdbNativeCompiledValue computedValue,
			boolean encounterOrderReplaySafe, Object generatedKeyProof) {
		this.targetSlot = targetSlot;
		this.sourceSlot = -1;
		this.constant = -1L;
		this.computed = null;
		this.computedValue = computedValue;
		this.semanticValue = null;
		this.semanticKeyReadMask = -1L;
		this.encounterOrderReplaySafe = encounterOrderReplaySafe;
		this.termChecked = false;
		this.generatedKeyProof = generatedKeyProof;
	}

	private CopyBinding(int targetSlot, long constant, boolean termChecked) {
		this.targetSlot = targetSlot;
		this.sourceSlot = -1;
		this.constant = constant;
		this.computed = null;
		this.computedValue = null;
		this.semanticValue = null;
		this.semanticKeyReadMask = -1L;
		this.encounterOrderReplaySafe = true;
		this.termChecked = termChecked;
		this.generatedKeyProof = new Object();
	}

	private CopyBinding(int targetSlot, NativeBindingSetValueEvaluator semanticValue,
			boolean encounterOrderReplaySafe, long semanticKeyReadMask) {
		this(targetSlot, semanticValue, encounterOrderReplaySafe, semanticKeyReadMask, new Object());
	}

	private CopyBinding(int targetSlot, NativeBindingSetValueEvaluator semanticValue,
			boolean encounterOrderReplaySafe, long semanticKeyReadMask, Object generatedKeyProof) {
		this.targetSlot = targetSlot;
		this.sourceSlot = -1;
		this.constant = -1L;
		this.computed = null;
		this.computedValue = null;
		this.semanticValue = semanticValue;
		this.semanticKeyReadMask = semanticKeyReadMask;
		this.encounterOrderReplaySafe = encounterOrderReplaySafe;
		this.termChecked = false;
		this.generatedKeyProof = generatedKeyProof;
	}

	static CopyBinding slot(int targetSlot, int sourceSlot) {
		// -1 in the constant field marks "no constant"; sourceSlot >= 0 is what selects the slot
		// copy in value().
		return new CopyBinding(targetSlot, sourceSlot, -1L);
	}

	static CopyBinding constant(int targetSlot, long constant) {
		return new CopyBinding(targetSlot, -1, constant);
	}

	static CopyBinding computed(int targetSlot, LmdbNativeCompiledInlineId computed) {
		return new CopyBinding(targetSlot, -1, -1L, computed);
	}

	static CopyBinding computedValue(int targetSlot, LmdbNativeCompiledValue computedValue,
			boolean encounterOrderReplaySafe) {
		return new CopyBinding(targetSlot, computedValue, encounterOrderReplaySafe);
	}

	CopyBinding withComputed(LmdbNativeCompiledInlineId workerComputed) {
		// Routed through the slot/constant constructor with -1 sentinels, so the rebound binding
		// is purely an inline-id computation.
		CopyBinding rebound = new CopyBinding(targetSlot, -1, -1L, workerComputed, generatedKeyProof);
		rebound.setNullOnError = this.setNullOnError;
		return rebound;
	}

	CopyBinding withComputedValue(LmdbNativeCompiledValue workerComputedValue) {
		CopyBinding rebound = new CopyBinding(targetSlot, workerComputedValue, encounterOrderReplaySafe,
				generatedKeyProof);
		rebound.setNullOnError = this.setNullOnError;
		return rebound;
	}

	static CopyBinding semanticValue(int targetSlot, NativeBindingSetValueEvaluator semanticValue,
			boolean encounterOrderReplaySafe) {
		return new CopyBinding(targetSlot, semanticValue, encounterOrderReplaySafe, -1L);
	}

	static CopyBinding semanticValue(int targetSlot, NativeBindingSetValueEvaluator semanticValue,
			boolean encounterOrderReplaySafe, long semanticKeyReadMask) {
		return new CopyBinding(targetSlot, semanticValue, encounterOrderReplaySafe, semanticKeyReadMask);
	}

	long keyReadMask() {
		// Semantic bindings report their explicit key mask; every other kind reports the slots it
		// actually reads.
		return semanticValue != null ? semanticKeyReadMask : requiredMask();
	}

	NativeScalarPlan scalarPlan() {
		return computed != null
				? computed.scalarPlan()
				: computedValue != null
						? computedValue.scalarPlan()
						: null;
	}

	static CopyBinding termCheckedConstant(int targetSlot, long constant) {
		return new CopyBinding(targetSlot, constant, true);
	}

	long value(RowState row) {
		// A semantic evaluator takes priority over any other source in this binding.
		if (semanticValue != null) {
			// The reader is checked both before and after evaluating the expression.
			NativeExpressionDomain.checkReader(row);
			NativeExecutionContext executionContext = row.source instanceof SyntheticValueSource synthetic
					? synthetic.executionContext()
					: null;
			NativeValueOutcome outcome = semanticValue.evaluate(row.view, executionContext);
			NativeExpressionDomain.checkReader(row);
			// An unbound outcome, or any source that is not synthetic, leaves the slot unbound
			// (-1), since only a synthetic source can intern a computed value.
			if (!outcome.isBound() || !(row.source instanceof SyntheticValueSource)) {
				return -1L;
			}
			return ((SyntheticValueSource) row.source).internComputedValue(this,
					outcome.value(), row.positionMask(targetSlot));
		}
		if (computedValue != null) {
			LmdbNativeValueCodec.DecodedValue decoded = computedValue.value(row);
			// A null or error decoding also leaves the slot unbound.
			if (decoded == null || decoded.error()) {
				return -1L;
			}
			return row.source instanceof SyntheticValueSource
					? ((SyntheticValueSource) row.source).internComputedValue(this, decoded,
							row.positionMask(targetSlot), row)
					: -1L;
		}
		// A constant binding returns its constant even when that is -1, which leaves the slot
		// unbound.
		return computed != null
				? computed.id(row)
				: sourceSlot >= 0 ? row.id(sourceSlot) : constant;
	}

	/**
	 * For example, a copy from slot 3 needs bit 8, a constant needs no slots (0), and a semantic
	 * evaluator claims every slot (-1).
	 */
	long requiredMask() {
		if (semanticValue != null) {
			return -1L;
		}
		if (computedValue != null) {
			return computedValue.requiredMask;
		}
		if (computed != null) {
			return computed.requiredMask();
		}
		return sourceSlot < 0 ? 0L : (1L << sourceSlot);
	}
}
