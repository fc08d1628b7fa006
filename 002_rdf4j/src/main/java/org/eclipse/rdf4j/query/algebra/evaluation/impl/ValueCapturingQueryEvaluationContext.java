/*
 * Wraps an evaluation context so that values written into binding sets pass through a capturer
 * function, while the other operations forward to the delegate. Constants captured through
 * captureConstant are cached per capturer and per value identity and recorded in OwnedConstants,
 * and the current-time literal is captured once. The setters skip these values, and for an
 * OwnedValueCapturer also the values it already owns, so none of them is captured a second time.
 * Cache writes are serialized on the context's monitor, while the setters read OwnedConstants
 * without locking.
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
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.OwnedValueCapturer;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

final class ValueCapturingQueryEvaluationContext implements QueryEvaluationContext {
	private final QueryEvaluationContext delegate;
	private final Function<Value, Value> capturer;
	/**
	 * Per capturer function identity, maps an input value's identity to its captured result; each
	 * result also maps to itself, so capturing it again returns it unchanged.
	 */
	private final Map<Function<Value, Value>, Map<Value, Value>> constants = new IdentityHashMap<>();
	private final OwnedConstants ownedConstants = new OwnedConstants();
	/**
	 * Captured current-time literal, computed once; volatile so setters can compare against it
	 * without locking.
	 */
	private volatile Literal now;

	ValueCapturingQueryEvaluationContext(QueryEvaluationContext delegate, Function<Value, Value> capturer) {
		this.delegate = delegate;
		this.capturer = capturer;
	}

	@Override
	public Literal getNow() {
		// Double-checked locking: the lock is taken only while now is unset, and captureConstant
		// re-enters the same monitor.
		Literal captured = now;
		if (captured == null) {
			synchronized (this) {
				captured = now;
				if (captured == null) {
					captured = (Literal) captureConstant(delegate.getNow(), capturer);
					now = captured;
				}
			}
		}
		return captured;
	}

	/**
	 * On first sight of a value, the delegate's result goes through preserveProvenance with the
	 * original value, is cached and is added to ownedConstants so setters pass it through; a value
	 * seen before returns the cached result without calling the delegate.
	 */
	@Override
	public synchronized Value captureConstant(Value value, Function<Value, Value> capturer) {
		Map<Value, Value> captured = constants.computeIfAbsent(capturer, ignored -> new IdentityHashMap<>());
		if (!captured.containsKey(value)) {
			Value owned = RemoteBNode.preserveProvenance(value, delegate.captureConstant(value, capturer));
			captured.put(value, owned);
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
	public ActiveGraph getActiveGraph() {
		return delegate.getActiveGraph();
	}

	@Override
	public Set<String> getSubstitutionBindingNames() {
		return delegate.getSubstitutionBindingNames();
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

	/**
	 * Only the two setters are wrapped to capture the bound value; getters and removal are
	 * forwarded unchanged.
	 */
	@Override
	public BiConsumer<Value, MutableBindingSet> setBinding(String name) {
		return capture(delegate.setBinding(name));
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> addBinding(String name) {
		return capture(delegate.addBinding(name));
	}

	@Override
	public Consumer<MutableBindingSet> removeBinding(String name) {
		return delegate.removeBinding(name);
	}

	/**
	 * Identity set of owned constants. Small sets are checked with a linear scan; larger ones use an open-addressed
	 * table that is republished when it grows. Writes are serialized by the evaluation context.
	 */
	private static final class OwnedConstants {
		private static final int INITIAL_CAPACITY = 16;
		private static final int LINEAR_SCAN_LIMIT = 16;
		/**
		 * Holds every element even in linear-scan mode, so switching to it needs no migration; its
		 * capacity is always a power of two.
		 */
		private volatile AtomicReferenceArray<Value> table = new AtomicReferenceArray<>(INITIAL_CAPACITY);
		/**
		 * Non-null while size is at most LINEAR_SCAN_LIMIT and set to null once the set outgrows
		 * it, after which contains probes the table.
		 */
		private volatile Value[] few = new Value[0];
		/**
		 * Read and written only by the serialized writer.
		 */
		private int size;

		/**
		 * Lock-free read of whichever structure is currently published; linear probing stops at
		 * the first empty slot, which always exists because the table is kept at most half full.
		 */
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
			while (true) {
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
			// Grows when the new element would push occupancy past half; e.g. with 16 slots and 8
			// elements, 9*2 > 16, so every entry is reinserted into 32 slots and the new table is
			// fully built before being published.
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
			// Publishes a fresh array instead of mutating the old one, so concurrent readers
			// always see a complete array; the 17th element drops the array for good.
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

		/**
		 * Folds the upper half of the identity hash into the low bits before masking, because a
		 * small mask would otherwise use only the low bits.
		 */
		private static int slot(Value value, int mask) {
			int hash = System.identityHashCode(value);
			return (hash ^ (hash >>> 16)) & mask;
		}
	}

	/**
	 * Null values, the captured now, constants already captured here and values the
	 * OwnedValueCapturer owns are passed through; anything else is captured and run through
	 * preserveProvenance before reaching the delegate's setter. Which variant to use is decided
	 * once, when the setter is built.
	 */
	private BiConsumer<Value, MutableBindingSet> capture(BiConsumer<Value, MutableBindingSet> setter) {
		if (capturer instanceof OwnedValueCapturer owned) {
			return (value, bindings) -> {
				Value captured = value;
				if (value != null && value != now && !owned.owns(value) && !ownedConstants.contains(value)) {
					captured = RemoteBNode.preserveProvenance(value, capturer.apply(value));
				}
				setter.accept(captured, bindings);
			};
		}
		return (value, bindings) -> {
			Value captured = value;
			if (value != null && value != now && !ownedConstants.contains(value)) {
				captured = RemoteBNode.preserveProvenance(value, capturer.apply(value));
			}
			setter.accept(captured, bindings);
		};
	}
}
