/*
 * Keeps binding-set rows in a map the caller supplies, and indexes them by the values of a fixed
 * list of shared variables. A probe can then fetch just the rows that agree with it on one
 * variable or leave that variable unbound. The map holds row snapshots under RowKey, list heads
 * under LookupKey and singly linked posting nodes under PostingKey. add stores a snapshot and
 * appends its row id to one list per shared variable plus an all-rows list. candidateRows lazily
 * merges two lists of the most selective bound variable, and close clears the map, after which
 * calls throw.
 */
package org.eclipse.rdf4j.collection.factory.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

/**
 * Inverted index over binding sets.
 *
 * <p>Only the shared variables supplied at construction are indexed. Its records carry both bound and unbound state,
 * so every lookup can return rows that match the variable and rows that leave the variable free.
 */
final class DefaultBindingSetCompatibilityIndex implements BindingSetCompatibilityIndex {

	/**
	 * Posting ids start at 1, so 0 can mark the end of a chain and an empty cursor.
	 */
	private static final long NO_ID = 0L;
	/**
	 * Pseudo-variable index for the list holding every row, scanned when a probe binds none of the
	 * shared variables.
	 */
	private static final int GLOBAL_VARIABLE_INDEX = -1;
	private static final BoundValue UNBOUND = new BoundValue(false, null);

	private final Map<Serializable, Serializable> records;
	private final List<String> sharedBindingNames;

	/**
	 * Both counters only grow, so each list holds its postings in ascending row-id order, which
	 * the merge in findNext relies on.
	 */
	private long nextPostingId = 1L;
	private long nextRowId = 1L;
	private boolean closed;

	DefaultBindingSetCompatibilityIndex(Map<Serializable, Serializable> records,
			List<String> sharedBindingNames) {
		this.records = Objects.requireNonNull(records, "records");
		// Fixes the variable-to-index mapping for the life of the index; List.copyOf rejects null
		// names.
		this.sharedBindingNames = List.copyOf(new ArrayList<>(sharedBindingNames));
	}

	@Override
	public void add(BindingSet bindingSet) {
		ensureOpen();

		Objects.requireNonNull(bindingSet, "bindingSet");

		// Copies the bindings so later changes to the caller's binding set do not alter the
		// indexed row.
		MapBindingSet snapshot = new MapBindingSet(bindingSet.getBindingNames().size());
		for (Binding binding : bindingSet) {
			snapshot.setBinding(binding.getName(), binding.getValue());
		}
		long rowId = nextRowId++;
		records.put(new RowKey(rowId), snapshot);

		appendPosting(GLOBAL_VARIABLE_INDEX, UNBOUND, rowId);
		for (int variableIndex = 0; variableIndex < sharedBindingNames.size(); variableIndex++) {
			String name = sharedBindingNames.get(variableIndex);
			Value value = bindingSet.getValue(name);
			// Each row lands in exactly one list per shared variable. With shared [x], rows 1
			// {x=a}, 2 {} and 3 {x=a} give the lists (x,a)=1,3, (x,unbound)=2 and all-rows=1,2,3.
			appendPosting(variableIndex, value == null ? UNBOUND : new BoundValue(true, value), rowId);
		}
	}

	@Override
	public Iterator<BindingSet> candidateRows(BindingSet bindings) {
		ensureOpen();

		Objects.requireNonNull(bindings, "bindings");
		// Nothing is looked up until the first hasNext or next call.
		return new CandidateRowsIterator(bindings);
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			records.clear();
		}
	}

	/**
	 * Posting records are immutable, so appending rewrites the old tail with a next pointer and
	 * replaces the head with a new first/last/size triple; the new node ends with NO_ID.
	 */
	private void appendPosting(int variableIndex, BoundValue value, long rowId) {
		LookupKey lookupKey = new LookupKey(variableIndex, value);
		PostingList list = (PostingList) records.get(lookupKey);
		long postingId = nextPostingId++;

		if (list == null) {
			list = new PostingList(postingId, postingId, 1L);
		}
		else {
			PostingRecord last = posting(list.lastPostingId);
			records.put(new PostingKey(list.lastPostingId), new PostingRecord(last.rowId, postingId));
			list = new PostingList(list.firstPostingId, postingId, list.size + 1L);
		}

		records.put(lookupKey, list);
		records.put(new PostingKey(postingId), new PostingRecord(rowId, NO_ID));
	}

	private PostingList postingList(int variableIndex, BoundValue value) {
		return (PostingList) records.get(new LookupKey(variableIndex, value));
	}

	private PostingRecord posting(long postingId) {
		return postingId == NO_ID ? null : (PostingRecord) records.get(new PostingKey(postingId));
	}

	private MapBindingSet row(long rowId) {
		return (MapBindingSet) records.get(new RowKey(rowId));
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("The binding-set compatibility index is closed");
		}
	}

	private static long size(PostingList list) {
		return list == null ? 0L : list.size;
	}

	/**
	 * Each result is a fresh binding set, so changes a caller makes to it do not reach the stored
	 * snapshot.
	 */
	private static MapBindingSet copy(MapBindingSet source) {
		MapBindingSet copy = new MapBindingSet(source.getBindingNames().size());
		for (Binding binding : source) {
			copy.addBinding(binding);
		}
		return copy;
	}

	private final class CandidateRowsIterator implements Iterator<BindingSet> {

		private final BindingSet bindings;

		private PostingCursor exactCursor;
		private PostingCursor unboundCursor;
		private BindingSet next;
		private boolean initialized;
		private boolean prepared;

		private CandidateRowsIterator(BindingSet bindings) {
			this.bindings = bindings;
		}

		@Override
		public boolean hasNext() {
			ensureOpen();
			// Caches one look-ahead result so repeated hasNext calls do not advance the cursors.
			if (!prepared) {
				next = findNext();
				prepared = true;
			}
			return next != null;
		}

		@Override
		public BindingSet next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			BindingSet result = next;
			next = null;
			prepared = false;
			return result;
		}

		private BindingSet findNext() {
			if (!initialized) {
				initializeCursors();
				initialized = true;
			}

			// Two-way merge by ascending row id; a row sits in only one of a variable's exact or
			// unbound lists, so it is never returned twice. With the example lists above, probing
			// x=a yields 1 (exact), 2 (unbound), 3 (exact).
			while ((exactCursor != null && exactCursor.hasCurrent())
					|| (unboundCursor != null && unboundCursor.hasCurrent())) {
				long rowId;
				if (exactCursor != null && exactCursor.hasCurrent()) {
					if (unboundCursor != null && unboundCursor.hasCurrent()) {
						if (exactCursor.rowId() < unboundCursor.rowId()) {
							rowId = exactCursor.takeRowId();
						}
						else {
							rowId = unboundCursor.takeRowId();
						}
					}
					else {
						rowId = exactCursor.takeRowId();
					}
				}
				else {
					rowId = unboundCursor.takeRowId();
				}

				// Rows are filtered on the chosen variable only; the probe's other shared
				// variables are not compared here.
				return copy(row(rowId));
			}

			return null;
		}

		/**
		 * Picks the bound shared variable whose exact plus unbound lists are shortest. Starting at
		 * Long.MAX_VALUE means the first bound variable is always taken, and the strict comparison
		 * keeps the earlier variable on a tie.
		 */
		private void initializeCursors() {
			int selectedVariable = GLOBAL_VARIABLE_INDEX;
			PostingList selectedExact = null;
			PostingList selectedUnbound = null;
			long selectedCount = Long.MAX_VALUE;

			for (int variableIndex = 0; variableIndex < sharedBindingNames.size(); variableIndex++) {
				String name = sharedBindingNames.get(variableIndex);
				if (!bindings.hasBinding(name)) {
					continue;
				}

				Value value = bindings.getValue(name);
				PostingList exact = postingList(variableIndex, new BoundValue(true, value));
				PostingList unbound = postingList(variableIndex, UNBOUND);
				long count = size(exact) + size(unbound);
				if (count < selectedCount) {
					selectedVariable = variableIndex;
					selectedExact = exact;
					selectedUnbound = unbound;
					selectedCount = count;
				}
			}

			if (selectedVariable == GLOBAL_VARIABLE_INDEX) {
				PostingList allRows = postingList(GLOBAL_VARIABLE_INDEX, UNBOUND);
				exactCursor = new PostingCursor(allRows);
				unboundCursor = null;
			}
			else {
				exactCursor = new PostingCursor(selectedExact);
				unboundCursor = new PostingCursor(selectedUnbound);
			}
		}
	}

	private final class PostingCursor {

		private long nextPostingId;
		private PostingRecord current;

		private PostingCursor(PostingList list) {
			// A value that was never indexed has no list, giving a cursor that is empty from the
			// start.
			this.nextPostingId = list == null ? NO_ID : list.firstPostingId;
			loadCurrent();
		}

		private boolean hasCurrent() {
			return current != null;
		}

		private long rowId() {
			return current.rowId;
		}

		private long takeRowId() {
			long result = current.rowId;
			nextPostingId = current.nextPostingId;
			loadCurrent();
			return result;
		}

		private void loadCurrent() {
			current = posting(nextPostingId);
		}
	}

	private record RowKey(long id) implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	private record PostingKey(long id) implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	private record LookupKey(int variableIndex, BoundValue value) implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * The bound flag keeps unbound entries apart from bound ones, so UNBOUND keys its own list per
	 * variable.
	 */
	private record BoundValue(boolean bound, Value value) implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	private record PostingList(long firstPostingId, long lastPostingId, long size) implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	private record PostingRecord(long rowId, long nextPostingId) implements Serializable {

		private static final long serialVersionUID = 1L;
	}
}
