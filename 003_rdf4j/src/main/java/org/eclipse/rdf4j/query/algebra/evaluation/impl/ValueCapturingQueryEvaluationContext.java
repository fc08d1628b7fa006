/*
 * Wraps another evaluation context and routes each value written through setBinding, addBinding or
 * the indexed layout through a capture function, while reads and all other services go straight to
 * the delegate. Constants captured via captureConstant are cached per capturer and kept in an
 * identity set, so later writes of those objects, and of the captured current time, skip a second
 * capture. Values the capturer reports as owned are stored unchanged, and for layout slots below
 * 64 they take the layout's owned-value path with the capturer's replay token.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BlankNodeEffects;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.ArrayBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.OwnedValueCapturer;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/** Evaluation context that passes values written into binding sets through the given capturer. */
final class ValueCapturingQueryEvaluationContext implements QueryEvaluationContext {

	private final QueryEvaluationContext delegate;
	private final Function<Value, Value> capturer;
	private final ArrayBindingSet.IndexedLayout indexedLayout;
	/**
	 * Per capturer instance, maps each original constant and each captured result to the captured
	 * result; identity keys mean equal but distinct Value objects are captured separately.
	 */
	private final Map<Function<Value, Value>, Map<Value, Value>> constants = new IdentityHashMap<>();
	private final OwnedConstants ownedConstants = new OwnedConstants();

	/**
	 * Captured current time, set once by getNow; captureValue compares against it by identity so
	 * it is never recaptured.
	 */
	private volatile Literal now;

	ValueCapturingQueryEvaluationContext(QueryEvaluationContext delegate, Function<Value, Value> capturer) {
		this.delegate = delegate;
		this.capturer = capturer;
		ArrayBindingSet.IndexedLayout layout = delegate.indexedBindingLayout();
		// Ownership checks and replay tokens exist only when the capturer is an
		// OwnedValueCapturer; otherwise every value other than null, the captured time or a
		// captured constant goes through the capturer.
		OwnedValueCapturer owned = capturer instanceof OwnedValueCapturer ownership ? ownership : null;
		indexedLayout = layout == null ? null
				: layout.withCapture(value -> captureValue(value, owned),
						owned == null ? null : owned::replayOwnershipToken);
	}

	@Override
	public Literal getNow() {
		// Double-checked locking: the volatile read skips the lock once the time is captured, and
		// the second read under the lock keeps two threads from capturing it twice.
		Literal captured = now;
		if (captured == null) {
			synchronized (this) {
				captured = now;
				if (captured == null) {
					// Goes through this class's own captureConstant, so the captured time also
					// lands in the constant cache and the owned set.
					captured = (Literal) captureConstant(delegate.getNow(), capturer);
					now = captured;
				}
			}
		}
		return captured;
	}

	@Override
	public synchronized Value captureConstant(Value value, Function<Value, Value> capturer) {
		Map<Value, Value> captured = constants.computeIfAbsent(capturer, ignored -> new IdentityHashMap<>());
		if (!captured.containsKey(value)) {
			// The delegate captures first, and its result is combined with the original by
			// RemoteBNode.preserveProvenance.
			Value owned = RemoteBNode.preserveProvenance(value, delegate.captureConstant(value, capturer));
			captured.put(value, owned);
			// Mapping the result to itself means an already captured constant passed back in is
			// returned unchanged instead of being captured again.
			captured.put(owned, owned);
			ownedConstants.add(owned);
		}
		return captured.get(value);
	}

	@Override
	public Dataset getDataset() {
		return delegate.getDataset();
	}

	@Override
	public QueryEvaluationContext.ActiveGraph getActiveGraph() {
		return delegate.getActiveGraph();
	}

	@Override
	public Set<String> getSubstitutionBindingNames() {
		return delegate.getSubstitutionBindingNames();
	}

	@Override
	public Set<String> getCorrelatedPathBindingNames() {
		return delegate.getCorrelatedPathBindingNames();
	}

	@Override
	public boolean hasEnclosingProjection() {
		return delegate.hasEnclosingProjection();
	}

	@Override
	public Comparator<Value> getComparator() {
		return delegate.getComparator();
	}

	@Override
	public Object getExecutionIdentity() {
		return delegate.getExecutionIdentity();
	}

	@Override
	public boolean allowsDirectVariableReads() {
		return delegate.allowsDirectVariableReads();
	}

	@Override
	public boolean allowsPathStepReuse() {
		return delegate.allowsPathStepReuse();
	}

	@Override
	public BlankNodeAllocationScope getBlankNodeAllocationScope() {
		return delegate.getBlankNodeAllocationScope();
	}

	@Override
	public BNode getOrCreateBNode(String label, BindingSet bindings, ValueFactory factory) {
		return delegate.getOrCreateBNode(label, bindings, factory);
	}

	@Override
	public MutableBindingSet createBindingSet() {
		return delegate.createBindingSet();
	}

	@Override
	public boolean canOmitUnusedStatementBindings() {
		// Omitting bindings is allowed only when the delegate allows it and the capturer is an
		// OwnedValueCapturer that allows it too.
		return delegate.canOmitUnusedStatementBindings()
				&& (capturer instanceof OwnedValueCapturer owned && owned.canOmitUnusedStatementBindings());
	}

	@Override
	public ArrayBindingSet.IndexedLayout indexedBindingLayout() {
		return indexedLayout;
	}

	@Override
	public MutableBindingSet createBindingSet(BindingSet bindings) {
		return delegate.createBindingSet(bindings);
	}

	@Override
	public Predicate<BindingSet> hasBinding(String name) {
		return delegate.hasBinding(name);
	}

	@Override
	public Function<BindingSet, Binding> getBinding(String name) {
		return delegate.getBinding(name);
	}

	@Override
	public Function<BindingSet, Value> getValue(String name) {
		return delegate.getValue(name);
	}

	@Override
	public QueryValueEvaluationStep prepareValueAccessor(String name, ValueFactory factory) {
		return delegate.prepareValueAccessor(name, factory);
	}

	@Override
	public ValueFactory blankNodeValueFactory(ValueFactory factory, BlankNodeEffects effects) {
		return delegate.blankNodeValueFactory(factory, effects);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> setBinding(String name) {
		return capture(delegate.setBinding(name), name);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> addBinding(String name) {
		return capture(delegate.addBinding(name), name);
	}

	@Override
	public Consumer<MutableBindingSet> removeBinding(String name) {
		return delegate.removeBinding(name);
	}

	private BiConsumer<Value, MutableBindingSet> capture(BiConsumer<Value, MutableBindingSet> setter, String name) {
		OwnedValueCapturer owned = capturer instanceof OwnedValueCapturer ownership ? ownership : null;
		ArrayBindingSet.IndexedLayout layout = indexedLayout;
		// The direct owned-value path needs an ownership-aware capturer, a layout and a known
		// slot; slot -1 from any missing piece, and slots of 64 or more, fall back to capturing
		// every value before the delegate's setter.
		int slot = owned != null && layout != null ? layout.slot(name) : -1;
		if (slot < 0 || slot >= Long.SIZE) {
			return (value, bindings) -> setter.accept(captureValue(value, owned), bindings);
		}
		return (value, bindings) -> {
			// An owned value other than the captured time is offered to the layout with a fresh
			// replay token; if setOwned declines, it still goes to the delegate's setter
			// unchanged, since it needs no capture.
			if (value != null && value != now && owned.owns(value)) {
				if (!layout.setOwned(bindings, slot, value, owned.replayOwnershipToken())) {
					setter.accept(value, bindings);
				}
			} else {
				setter.accept(captureValue(value, owned), bindings);
			}
		};
	}

	private Value captureValue(Value value, OwnedValueCapturer owned) {
		// Null, the captured time, owned values and captured constants are returned as they are.
		if (value == null || value == now || owned != null && owned.owns(value) || ownedConstants.contains(value)) {
			return value;
		}
		return RemoteBNode.preserveProvenance(value, capturer.apply(value));
	}

	/**
	 * Append-only identity set with a single writer, since add is only reached from the
	 * synchronized captureConstant, and lock-free readers. Up to 16 entries the few array is
	 * scanned linearly; past that few becomes null and contains probes the hash table.
	 */
	private static final class OwnedConstants {
		private static final int INITIAL_CAPACITY = 16;
		private static final int LINEAR_SCAN_LIMIT = 16;

		/**
		 * Open addressing with linear probing; the length is a power of two so masking replaces
		 * modulo, and the table stays at most half full so every probe reaches an empty slot.
		 */
		private volatile AtomicReferenceArray<Value> table = new AtomicReferenceArray<>(INITIAL_CAPACITY);
		private volatile Value[] few = new Value[0];
		private int size;

		boolean contains(Value value) {
			Value[] scan = few;
			if (scan != null) {
				for (Value candidate : scan) {
					if (candidate == value) {
						return true;
					}
				}
				return false;
			}

			AtomicReferenceArray<Value> current = table;
			int mask = current.length() - 1;
			int index = slot(value, mask);
			for (;;) {
				Value candidate = current.get(index);
				if (candidate == null) {
					return false;
				}
				if (candidate == value) {
					return true;
				}
				index = (index + 1) & mask;
			}
		}

		void add(Value value) {
			if (contains(value)) {
				return;
			}

			AtomicReferenceArray<Value> current = table;
			// Grows before passing half full: at length 16 holding 8 entries, adding a 9th gives
			// (8+1)*2 = 18 > 16, so all entries are rehashed into a length-32 table published
			// through the volatile field.
			if ((size + 1) * 2 > current.length()) {
				AtomicReferenceArray<Value> grown = new AtomicReferenceArray<>(current.length() * 2);
				for (int i = 0; i < current.length(); i++) {
					Value existing = current.get(i);
					if (existing != null) {
						insert(grown, existing);
					}
				}
				insert(grown, value);
				table = grown;
			} else {
				insert(current, value);
			}
			size++;

			// few is replaced by a longer copy rather than written in place, so a reader never
			// scans a half-filled array; at size 17 it is dropped for good, when the table already
			// holds every entry.
			Value[] scan = few;
			if (scan != null) {
				if (size <= LINEAR_SCAN_LIMIT) {
					Value[] extended = Arrays.copyOf(scan, size);
					extended[size - 1] = value;
					few = extended;
				} else {
					few = null;
				}
			}
		}

		private static void insert(AtomicReferenceArray<Value> table, Value value) {
			int mask = table.length() - 1;
			int index = slot(value, mask);
			while (table.get(index) != null) {
				index = (index + 1) & mask;
			}
			table.set(index, value);
		}

		private static int slot(Value value, int mask) {
			int hash = System.identityHashCode(value);
			// Folds the high 16 bits of the identity hash into the low bits before masking, so
			// small tables still use the whole hash.
			return (hash ^ (hash >>> 16)) & mask;
		}
	}
}
