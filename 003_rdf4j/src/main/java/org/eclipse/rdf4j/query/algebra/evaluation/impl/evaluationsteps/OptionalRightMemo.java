/*
 * Caches the rows produced by the right operand of a condition-free left join, so a later left row
 * with the same values for the operand's variables can reuse them instead of evaluating the
 * operand again. prepare accepts only a right side built from Join and condition-free LeftJoin
 * nodes over default-context statement patterns, and collects that side's variable names. open
 * wraps the right step in Scope: for each left row, Scope either replays a stored Entry through
 * Replay or evaluates the operand inside a Capture. Capture records the values each result row
 * adds and, once the input is exhausted, publish stores the entry in the volatile `recent` field
 * and, when its key is indexable, in one of two LRU pools. publish also counts captures against
 * hits and shuts the memo off for good when hits stay below one in sixteen; the pools and probe
 * are only touched while holding `lock`.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.ArrayBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.LeftJoinIterator;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Memoizes the right operand of a left join, keyed on the values of the operand's variables, and replays the captured
 * rows when the same key is seen again. Disables itself when the hit ratio stays too low.
 */
final class OptionalRightMemo {

	/**
	 * Caps the cells one capture may record; maxRows is derived from it, and prepare also checks
	 * the number of variable names against it.
	 */
	private static final int MAX_CELLS_PER_RUN = 16_384;
	private static final int MAX_RETAINED_SMALL_CELLS = 65_536;
	private static final int MAX_RETAINED_LARGE_CELLS = 65_536;
	private static final int SMALL_ENTRY_MAX_CELLS = 256;
	/**
	 * The hit-ratio check applies only after this many publishes, so a cold cache is not judged
	 * too early.
	 */
	private static final int ADAPT_MIN_CAPTURES = 8_192;
	private static final int ADAPT_MIN_HIT_RATIO_DENOMINATOR = 16;
	/**
	 * Fixed cell cost charged to every entry and every recorded row; with 3 slots and 10 rows an
	 * entry costs 16 + 3 + 10 * (3 + 4) = 89 cells and goes to the small pool.
	 */
	private static final int ENTRY_OVERHEAD_CELLS = 16;
	private static final int ROW_OVERHEAD_CELLS = 4;
	private static final String HIT_METRIC = "optionalRightMemoHitsActual";

	private enum Unbound {
		/**
		 * Distinguishes a variable that has a binding without a value from a variable that is absent.
		 */
		EXPLICIT
	}

	private record Slot(
			Function<BindingSet, Value> read,
			Predicate<BindingSet> has,
			BiConsumer<Value, MutableBindingSet> write) {

		/**
		 * Yields EXPLICIT when the row has the binding but no value, and null only when the
		 * binding is absent, so the two states never compare equal.
		 */
		Object readKey(BindingSet row) {
			Value value = read.apply(row);
			return value == null && has.test(row) ? Unbound.EXPLICIT : value;
		}
	}

	/**
	 * A null rows list marks a key whose capture gave up; Scope then evaluates the operand
	 * directly for it, and its cell cost excludes rows.
	 */
	private record Entry(Key key, List<Value[]> rows, int cells, Object replayOwner) {
	}

	/**
	 * hash and indexable are filled in by readKey; hashCode returns that stored hash, while equals
	 * compares the stored cells by value.
	 */
	private static final class Key {
		private final Object[] values;
		private int hash;
		private boolean indexable;

		Key(int width) {
			this.values = new Object[width];
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			return this == other || other instanceof Key key && Arrays.equals(values, key.values);
		}
	}

	private static final class Pool {
		/**
		 * Access order makes each get in findCompleted refresh an entry, so pollFirstEntry in add
		 * evicts the least recently used one.
		 */
		private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
		private final int budget;
		private int cells;

		Pool(int budget) {
			this.budget = budget;
		}

		/**
		 * Skips an entry larger than the whole budget; otherwise it drops any entry with the same
		 * key, then evicts from the LRU end until the new cost fits, which always ends because the
		 * cost does not exceed the budget.
		 */
		void add(Entry entry) {
			if (entry.cells() > budget) {
				return;
			}
			Entry replaced = entries.remove(entry.key());
			if (replaced != null) {
				cells -= replaced.cells();
			}
			while (cells > budget - entry.cells()) {
				cells -= entries.pollFirstEntry().getValue().cells();
			}
			entries.put(entry.key(), entry);
			cells += entry.cells();
		}
	}

	private final Slot[] slots;
	private final QueryEvaluationContext context;
	private final Runnable checkSnapshot;
	private final Function<Value, Value> captureValue;
	private final LeftJoinQueryEvaluationStep.ReplayValueCapturer canonicalKeys;
	private final ArrayBindingSet.IndexedLayout indexedLayout;
	private final int[] replaySlots;
	private final LeftJoin join;
	private final int maxRows;
	private final Object lock = new Object();
	private final LongAdder hits = new LongAdder();
	private volatile boolean disabled;
	private volatile Entry recent;
	private Pool small;
	private Pool large;
	private Key probe;
	private long published;

	private OptionalRightMemo(
			Set<String> names,
			QueryEvaluationContext context,
			Runnable checkSnapshot,
			Function<Value, Value> captureValue,
			LeftJoin join) {
		this.context = context;
		this.checkSnapshot = checkSnapshot;
		this.captureValue = captureValue;
		// Canonical ids, the indexed layout and replay slots exist only when captureValue is a
		// ReplayValueCapturer; without it no key is indexable.
		this.canonicalKeys = captureValue instanceof LeftJoinQueryEvaluationStep.ReplayValueCapturer keys ? keys : null;
		this.indexedLayout = canonicalKeys == null ? null : context.indexedBindingLayout();
		// Null when there is no layout or any name lacks a slot in it; Capture then stores no
		// owner token and Replay takes the generic path.
		this.replaySlots = replaySlots(indexedLayout, names);
		this.join = join;
		this.slots = names.stream()
				.map(name -> new Slot(context.getValue(name), context.hasBinding(name), context.setBinding(name)))
				.toArray(Slot[]::new);
		// Each recorded row costs one cell per slot plus four; with 4 slots a single capture holds
		// at most 16384 / 8 = 2048 rows.
		this.maxRows = MAX_CELLS_PER_RUN / (slots.length + ROW_OVERHEAD_CELLS);
	}

	private static int[] replaySlots(ArrayBindingSet.IndexedLayout layout, Set<String> names) {
		if (layout == null) {
			return null;
		}
		int[] slots = new int[names.size()];
		int index = 0;
		for (String name : names) {
			int slot = layout.slot(name);
			if (slot < 0) {
				return null;
			}
			slots[index++] = slot;
		}
		return slots;
	}

	static OptionalRightMemo prepare(
			LeftJoin join,
			QueryEvaluationContext context,
			Runnable checkSnapshot,
			Function<Value, Value> captureValue) {
		TupleExpr right = join.getRightArg();
		// Declines when no snapshot check is supplied, when the join has a condition, when a graph
		// is active, or when the right side is neither a Join nor a LeftJoin.
		if (checkSnapshot == null || join.hasCondition() || context.getActiveGraph() != null
				|| !(right instanceof Join || right instanceof LeftJoin)) {
			return null;
		}
		Set<String> observedNames = new LinkedHashSet<>();
		return collectPureOperandNames(right, observedNames) && observedNames.size() <= MAX_CELLS_PER_RUN
				? new OptionalRightMemo(observedNames, context, checkSnapshot, captureValue, join)
				: null;
	}

	/**
	 * Returns true only if every node down the tree is a Join, a condition-free LeftJoin, or a
	 * default-context pattern with no context variable, and no node changes variable scope;
	 * non-constant variable names are added in first-seen order.
	 */
	private static boolean collectPureOperandNames(TupleExpr operand, Set<String> names) {
		if (TupleExprs.isVariableScopeChange(operand)) {
			return false;
		}
		if (operand instanceof StatementPattern pattern) {
			if (pattern.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS
					|| pattern.getContextVar() != null) {
				return false;
			}
			for (Var var : pattern.getVarList()) {
				if (!var.isConstant()) {
					names.add(var.getName());
				}
			}
			return true;
		}
		if (operand instanceof Join inner) {
			return collectPureOperandNames(inner.getLeftArg(), names)
					&& collectPureOperandNames(inner.getRightArg(), names);
		}
		if (operand instanceof LeftJoin optional && !optional.hasCondition()) {
			return collectPureOperandNames(optional.getLeftArg(), names)
					&& collectPureOperandNames(optional.getRightArg(), names);
		}
		return false;
	}

	boolean isDisabled() {
		return disabled;
	}

	int retainedEntries() {
		synchronized (lock) {
			return (small == null ? 0 : small.entries.size()) + (large == null ? 0 : large.entries.size());
		}
	}

	CloseableIteration<BindingSet> open(
			QueryEvaluationStep left,
			BindingSet bindings,
			QueryEvaluationStep right) {
		// Once disabled, later runs skip the wrapper entirely; Scope also rechecks the flag for
		// each row.
		return disabled
				? LeftJoinIterator.getInstance(left, bindings, right)
				: LeftJoinIterator.getInstance(left, bindings, new Scope(right));
	}

	private final class Scope implements QueryEvaluationStep {

		private final QueryEvaluationStep right;

		Scope(QueryEvaluationStep right) {
			this.right = right;
		}

		@Override
		public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
			// Rows that carry graph-frame bindings always go straight to the operand.
			if (disabled || GraphFrameBindings.from(bindings) != GraphFrameBindings.EMPTY) {
				return right.evaluate(bindings);
			}
			// Fast path: compare the row with the latest published entry first, and search the
			// pools only when it differs; the snapshot check runs before any stored entry may be
			// reused.
			Entry current = recent;
			if (current != null) {
				checkSnapshot.run();
				if (!matches(slots, current.key().values, bindings)) {
					current = findCompleted(bindings);
				}
			}
			if (current != null) {
				if (current.rows() == null) {
					return right.evaluate(bindings);
				}
				hits.increment();
				if (join.isRuntimeTelemetryEnabled()) {
					recordHitTelemetry(current.rows().isEmpty());
				}
				// A stored empty result counts as a hit and returns the shared empty iteration
				// without allocating a Replay.
				return current.rows().isEmpty()
						? QueryEvaluationStep.EMPTY_ITERATION
						: new Replay(bindings, current);
			}
			// A fresh key is built for a miss, and bound values are passed through captureValue so
			// the stored key keeps captured values, while EXPLICIT and null cells stay as read.
			Key key = new Key(slots.length);
			readKey(key, bindings);
			for (int i = 0; i < slots.length; i++) {
				if (key.values[i] instanceof Value value) {
					key.values[i] = captureValue.apply(value);
				}
			}
			CloseableIteration<BindingSet> input = right.evaluate(bindings);
			// When the operand hands back the shared empty iteration, the empty result is
			// published at once because no Capture will run.
			if (input == QueryEvaluationStep.EMPTY_ITERATION) {
				publish(key, List.of(), null);
				return input;
			}
			return new Capture(key, input);
		}
	}

	private void recordHitTelemetry(boolean emptyRun) {
		join.incrementLongMetricActual(HIT_METRIC);
		join.setJoinRightIteratorsCreatedActual(Math.max(0L, join.getJoinRightIteratorsCreatedActual()) + 1L);
		join.incrementLongMetricActual(emptyRun ? "emptyRightProbeCountActual" : "leftRowsWithMatchActual");
	}

	/**
	 * Combines canonical ids into a hash, with 1 for EXPLICIT and 0 for absent, and marks the key
	 * non-indexable once any value has id -1; for a slot with id 7 followed by an absent slot the
	 * hash is 31 * (31 * 1 + 7) + 0 = 1178.
	 */
	private void readKey(Key key, BindingSet row) {
		boolean indexable = canonicalKeys != null;
		int hash = 1;
		for (int i = 0; i < slots.length; i++) {
			Object cell = slots[i].readKey(row);
			key.values[i] = cell;
			if (indexable) {
				if (cell instanceof Value value) {
					long id = canonicalKeys.canonicalId(value);
					indexable = id != -1L;
					hash = 31 * hash + Long.hashCode(id);
				} else {
					hash = 31 * hash + (cell == Unbound.EXPLICIT ? 1 : 0);
				}
			}
		}
		key.hash = hash;
		key.indexable = indexable;
	}

	private static boolean matches(Slot[] slots, Object[] key, BindingSet row) {
		for (int i = 0; i < slots.length; i++) {
			if (!Objects.equals(key[i], slots[i].readKey(row))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reuses the single probe key under the lock and clears it afterwards so it keeps no values; a
	 * found entry becomes `recent` for the next row. A null probe means nothing indexable has been
	 * published since the memo was created or it was disabled.
	 */
	private Entry findCompleted(BindingSet row) {
		synchronized (lock) {
			if (probe == null) {
				return null;
			}
			try {
				readKey(probe, row);
				if (!probe.indexable) {
					return null;
				}
				Entry found = small.entries.get(probe);
				if (found == null) {
					found = large.entries.get(probe);
				}
				if (found != null) {
					recent = found;
				}
				return found;
			} finally {
				Arrays.fill(probe.values, null);
			}
		}
	}

	/**
	 * Every call counts as one published capture; e.g. after 8192 captures, 511 hits give 511 * 16
	 * = 8176 < 8192 and disable the memo, while 512 hits keep it on.
	 */
	private void publish(Key key, List<Value[]> rows, Object replayOwner) {
		synchronized (lock) {
			if (disabled) {
				return;
			}
			published++;
			if (published >= ADAPT_MIN_CAPTURES && hits.sum() * ADAPT_MIN_HIT_RATIO_DENOMINATOR < published) {
				disabled = true;
				recent = null;
				small = null;
				large = null;
				probe = null;
				return;
			}
			int cells = ENTRY_OVERHEAD_CELLS + slots.length
					+ (rows == null ? 0 : rows.size() * (slots.length + ROW_OVERHEAD_CELLS));
			Entry next = new Entry(key, rows, cells, replayOwner);
			// Pools and probe are created lazily on the first indexable key; non-indexable entries
			// are kept only in `recent`.
			if (key.indexable) {
				if (probe == null) {
					small = new Pool(MAX_RETAINED_SMALL_CELLS);
					large = new Pool(MAX_RETAINED_LARGE_CELLS);
					probe = new Key(slots.length);
				}
				(cells <= SMALL_ENTRY_MAX_CELLS ? small : large).add(next);
			}
			recent = next;
		}
	}

	/**
	 * Passes every operand row through unchanged while recording what it adds; recording stops,
	 * leaving pending null, once maxRows rows are held, a row carries graph-frame bindings, or a
	 * key cell differs from the row's value.
	 */
	private final class Capture extends LookAheadIteration<BindingSet> {
		private final Key key;
		private final CloseableIteration<BindingSet> input;
		private final Object replayOwner;
		private List<Value[]> pending = new ArrayList<>();

		Capture(Key key, CloseableIteration<BindingSet> input) {
			this.key = key;
			this.input = input;
			this.replayOwner = replaySlots == null ? null : canonicalKeys.replayOwnershipToken();
		}

		@Override
		protected BindingSet getNextElement() {
			if (isCancellationRequested()) {
				return null;
			}
			try {
				if (!input.hasNext()) {
					// Nothing is published when the run was closed, cancelled or interrupted, so a
					// run cut short is not stored as complete.
					if (isClosed() || isCancellationRequested() || Thread.currentThread().isInterrupted()) {
						return null;
					}
					// pending is read before close because handleClose clears it.
					List<Value[]> rows = pending;
					close();
					if (isCancellationRequested() || Thread.currentThread().isInterrupted()) {
						return null;
					}
					// The replay owner is kept only if the capturer's token is still the one taken
					// when this capture began.
					Object owner = rows != null && replayOwner != null
							&& canonicalKeys.replayOwnershipToken() == replayOwner ? replayOwner : null;
					publish(key, rows, owner);
					return null;
				}
				BindingSet row = input.next();
				List<Value[]> rows = pending;
				if (rows == null) {
					return row;
				}
				if (rows.size() == maxRows || GraphFrameBindings.from(row) != GraphFrameBindings.EMPTY) {
					pending = null;
					return row;
				}
				Value[] additions = new Value[slots.length];
				for (int i = 0; i < additions.length; i++) {
					Object incoming = key.values[i];
					Object found = slots[i].readKey(row);
					// A slot unbound in the key but bound in the row records the captured value; a
					// slot equal on both sides stores null, since the left row already holds it.
					if (found instanceof Value value && !(incoming instanceof Value)) {
						additions[i] = captureValue.apply(value);
					} else if (!Objects.equals(incoming, found)) {
						pending = null;
						return row;
					}
				}
				rows.add(additions);
				return row;
			} catch (RuntimeException | Error failure) {
				ExternalValuePreparation.closeWithSuppressed(this, failure);
				throw failure;
			}
		}

		@Override
		protected boolean forwardCancellation() {
			CooperativeCancellation.forward(input);
			return true;
		}

		@Override
		protected void handleClose() {
			pending = null;
			input.close();
		}
	}

	/**
	 * Merges each stored row into the left bindings, trying the indexed layout's replay first and
	 * falling back to writing the non-null additions into a copy of the left row; closing clears
	 * rows so a later call returns null.
	 */
	private final class Replay extends LookAheadIteration<BindingSet> {
		private final BindingSet left;
		private final Object replayOwner;
		private volatile List<Value[]> rows;
		private int position;

		Replay(BindingSet left, Entry entry) {
			this.left = left;
			this.replayOwner = entry.replayOwner();
			this.rows = entry.rows();
		}

		@Override
		protected BindingSet getNextElement() {
			List<Value[]> available = rows;
			if (available == null || isCancellationRequested() || position == available.size()) {
				return null;
			}
			Value[] additions = available.get(position++);
			if (replayOwner != null) {
				ArrayBindingSet merged = indexedLayout.replay(left, replaySlots, additions, replayOwner);
				if (merged != null) {
					return merged;
				}
			}
			MutableBindingSet merged = context.createBindingSet(left);
			for (int i = 0; i < additions.length; i++) {
				Value value = additions[i];
				if (value != null) {
					slots[i].write().accept(value, merged);
				}
			}
			return merged;
		}

		@Override
		protected boolean forwardCancellation() {
			return true;
		}

		@Override
		protected void handleClose() {
			rows = null;
		}
	}
}
