/*
 * Presents a read-only view that layers an ordered list of changesets, index 0 oldest, over an
 * underlying dataset, answering statement, context, namespace and triple-term queries as if those
 * changes had been applied. Each query starts from the newest generation that cleared the relevant
 * data, or from the base if none did. Newer generations mask older ones by clearing, deprecating
 * or re-approving entries. Lazy cursors built on a shared lookahead class produce the merged
 * results, and every query and cursor opening runs through a DatasetLifetime whose disposal closes
 * each changeset view newest first and then closes or abandons the underlying dataset.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.iteration.IndexReportingIterator;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.sail.SailException;

/**
 * Default implementation of a {@link SailDataset} that is based on an underlying SailDataset and a list of
 * {@link Changeset}s.
 *
 */
class SailDatasetImpl implements SailDataset, TreeOwnedDataset {

	/**
	 * Base dataset beneath the changesets; statement, context and triple reads skip it whenever a
	 * changeset cleared statements, and namespace reads skip it when one cleared namespaces.
	 */
	private final SailDataset derivedFrom;
	/**
	 * Reader views of the changesets, fixed after construction, each carrying a refback to this
	 * dataset until disposal.
	 */
	private final List<Changeset> changes;
	/**
	 * Wraps every query and cursor opening; close passes false to dispose and abandonUnobserved
	 * passes true.
	 */
	private final DatasetLifetime lifetime;

	public SailDatasetImpl(SailDataset derivedFrom, Changeset changes) {
		this(derivedFrom, java.util.List.of(changes));
	}

	/**
	 * Takes a reader view of each changeset and registers this dataset on it inside a
	 * SailModelCleanup scope. If readerView, addRefback or the lifetime setup fails, the views
	 * already taken, including one whose addRefback threw, are released newest first and the
	 * original failure is rethrown with any release failures suppressed.
	 */
	SailDatasetImpl(SailDataset derivedFrom, List<Changeset> changes) {
		this.derivedFrom = derivedFrom;
		List<Changeset> validated = new ArrayList<>(changes.size());
		try (SailModelCleanup.Scope cleanup = SailModelCleanup.enter()) {
			try {
				for (Changeset change : changes) {
					Changeset retained = change.readerView();
					validated.add(retained);
					retained.addRefback(this);
				}
				this.changes = List.copyOf(validated);
				lifetime = new DatasetLifetime(this::dispose);
			} catch (RuntimeException | Error e) {
				for (int i = validated.size() - 1; i >= 0; i--) {
					closeView(validated.get(i), e);
				}
				throw e;
			}
		}
	}

	@Override
	public String toString() {
		return changes + "\n" + derivedFrom;
	}

	/**
	 * These settings come straight from the underlying dataset, but still run through
	 * lifetime.call like every query.
	 */
	@Override
	public Function<Value, Value> getValuePreparer() {
		return lifetime.call(derivedFrom::getValuePreparer);
	}

	@Override
	public Function<Value, Value> getValueCapturer() {
		return lifetime.call(derivedFrom::getValueCapturer);
	}

	@Override
	public boolean isSnapshotCurrent() {
		return lifetime.call(derivedFrom::isSnapshotCurrent);
	}

	@Override
	public boolean isSnapshotCompatibleWithCurrentAdmission() {
		return lifetime.call(derivedFrom::isSnapshotCompatibleWithCurrentAdmission);
	}

	/**
	 * Applies the cursor-close ordering to this lifetime and passes it down when the underlying
	 * dataset is also tree-owned, so a chain of layered datasets all receive it.
	 */
	@Override
	public void cursorsCloseBeforeDataset() {
		lifetime.cursorsCloseBeforeOwner();
		if (derivedFrom instanceof TreeOwnedDataset tree) {
			tree.cursorsCloseBeforeDataset();
		}
	}

	@Override
	public void close() throws SailException {
		lifetime.close(false);
	}

	@Override
	public void abandonUnobserved() throws SailException {
		lifetime.close(true);
	}

	/**
	 * Drops the refback before closing the view; a failure is folded into primary, becoming it
	 * when primary is null, instead of being thrown, so callers can keep releasing the rest.
	 */
	private Throwable closeView(Changeset change, Throwable primary) {
		try {
			change.removeRefback(this);
			change.close();
		} catch (RuntimeException | Error e) {
			primary = addFailure(primary, e);
		}
		return primary;
	}

	/**
	 * Releases every view newest first, then closes the underlying dataset or abandons it when
	 * abandon is true. Each step runs even if an earlier one failed, and the first failure is
	 * thrown at the end with the later ones suppressed.
	 */
	private void dispose(boolean abandon) {
		try (SailModelCleanup.Scope cleanup = SailModelCleanup.enter()) {
			Throwable failure = null;
			for (int i = changes.size() - 1; i >= 0; i--) {
				failure = closeView(changes.get(i), failure);
			}
			try {
				if (abandon) {
					derivedFrom.abandonUnobserved();
				} else {
					derivedFrom.close();
				}
			} catch (RuntimeException | Error e) {
				failure = addFailure(failure, e);
			}
			rethrow(failure);
		}
	}

	/**
	 * True when any generation cleared statements or holds approvals or deprecations;
	 * namespace-only changes do not count.
	 */
	boolean hasStatementChanges() {
		for (Changeset change : changes) {
			if (change.isStatementCleared() || change.hasApproved() || change.hasDeprecated()) {
				return true;
			}
		}
		return false;
	}

	SailDataset getDerivedFrom() {
		return derivedFrom;
	}

	/**
	 * Ordered reads go straight to the underlying dataset and ignore the changesets, so they are
	 * refused once hasStatementChanges is true; getSupportedOrders and getComparator then report
	 * no orders and a null comparator.
	 */
	@Override
	public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, Resource... contexts) throws SailException {
		return lifetime.open(() -> {
			if (hasStatementChanges()) {
				throw new SailException(
						"Statement ordering is unavailable after the current transaction has pending changes");
			}
			return derivedFrom.getStatements(order, subj, pred, obj, contexts);
		});
	}

	@Override
	public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return lifetime.call(() -> hasStatementChanges() ? Set.of()
				: derivedFrom.getSupportedOrders(subj, pred, obj, contexts));
	}

	@Override
	public Comparator<Value> getComparator() {
		return lifetime.call(() -> hasStatementChanges() ? null : derivedFrom.getComparator());
	}

	/**
	 * Looks the prefix up from the newest changeset back. An addition wins even if its generation
	 * also removes the prefix or clears namespaces, while a removal or clear hides older and base
	 * values. Example: [add ex→A, remove ex] yields null; [remove ex, add ex→B] yields B.
	 */
	@Override
	public String getNamespace(String prefix) throws SailException {
		return lifetime.call(() -> {
			for (int i = changes.size() - 1; i >= 0; i--) {
				Changeset change = changes.get(i);
				Map<String, String> approved = change.getAddedNamespaces();
				if (approved != null && approved.containsKey(prefix)) {
					return approved.get(prefix);
				}
				Set<String> removed = change.getRemovedPrefixes();
				if (change.isNamespaceCleared() || (removed != null && removed.contains(prefix))) {
					return null;
				}
			}
			return derivedFrom.getNamespace(prefix);
		});
	}

	@Override
	public CloseableIteration<? extends Namespace> getNamespaces() throws SailException {
		return lifetime.open(() -> {
			// Becomes one past the newest namespace-clearing generation, or stays 0 when none
			// cleared; only in the latter case is the base read.
			int firstSourceChange = 0;
			for (int i = changes.size() - 1; i >= 0; i--) {
				if (changes.get(i).isNamespaceCleared()) {
					firstSourceChange = i + 1;
					break;
				}
			}
			CloseableIteration<? extends Namespace> source = firstSourceChange == 0 ? derivedFrom.getNamespaces()
					: new EmptyIteration<>();
			try {
				// The clearing generation stays in range so its own additions are still emitted; a
				// clear at index 2 gives firstSourceChange 3 and boundary 2.
				int boundary = Math.max(0, firstSourceChange - 1);
				return new Cursor<Namespace>() {
					// Prefixes already emitted or hidden by a newer removal; this set also filters
					// the base namespaces.
					private final Set<String> prefixes = new HashSet<>();
					private int change = changes.size() - 1;
					private Iterator<Map.Entry<String, String>> addedIterator;

					@Override
					Namespace advance() {
						while (change >= boundary) {
							Changeset current = changes.get(change);
							if (addedIterator == null) {
								Map<String, String> added = current.getAddedNamespaces();
								addedIterator = (added == null ? Map.<String, String> of().entrySet() : added.entrySet())
										.iterator();
							}
							while (addedIterator.hasNext()) {
								Map.Entry<String, String> entry = addedIterator.next();
								if (prefixes.add(entry.getKey())) {
									return new SimpleNamespace(entry.getKey(), entry.getValue());
								}
							}
							// Removals are recorded only after this generation's additions are
							// drained, so they mask older generations and the base but not an
							// addition in the same generation.
							Set<String> removed = current.getRemovedPrefixes();
							if (removed != null) {
								prefixes.addAll(removed);
							}
							change--;
							addedIterator = null;
						}
						while (source.hasNext()) {
							Namespace namespace = source.next();
							if (prefixes.add(namespace.getPrefix())) {
								return namespace;
							}
						}
						return null;
					}

					@Override
					protected void handleClose() {
						source.close();
					}
				};
			} catch (RuntimeException | Error e) {
				closeCursor(source, e);
				throw e;
			}
		});
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() throws SailException {
		return lifetime.open(() -> {
			int firstSourceChange = firstStatementGeneration(changes.size());
			CloseableIteration<? extends Resource> source = firstSourceChange == 0 ? derivedFrom.getContextIDs()
					: new EmptyIteration<>();
			try {
				int boundary = Math.max(0, firstSourceChange - 1);
				return new Cursor<Resource>() {
					// Contexts already considered, whether emitted or dropped, so each is reported
					// at most once.
					private final Set<Resource> contexts = new HashSet<>();
					// Reused one-element array passed as the context filter to hasDeprecated and
					// statements.
					private final Resource[] candidate = new Resource[1];
					private boolean sourceClosed;
					private int change = changes.size() - 1;
					private Iterator<Resource> addedIterator;

					@Override
					Resource advance() {
						while (true) {
							Resource context = null;
							int discoveredAt;
							if (change >= boundary) {
								if (addedIterator == null) {
									Set<Resource> approved = changes.get(change).getApprovedContexts();
									addedIterator = (approved == null ? Set.<Resource> of().iterator()
											: approved.iterator());
								}
								if (!addedIterator.hasNext()) {
									change--;
									addedIterator = null;
									continue;
								}
								context = addedIterator.next();
								discoveredAt = change;
							} else if (!sourceClosed && source.hasNext()) {
								context = source.next();
								discoveredAt = -1;
							} else {
								if (!sourceClosed) {
									sourceClosed = true;
									source.close();
								}
								return null;
							}
							// A null context is never reported, and repeats are skipped.
							if (context == null || !contexts.add(context)) {
								continue;
							}
							candidate[0] = context;
							boolean deleted = false;
							// Only generations newer than the one that supplied the context can
							// remove it; base contexts use -1, so every generation is checked.
							for (int i = discoveredAt + 1; i < changes.size(); i++) {
								if (changes.get(i).hasDeprecated(null, null, null, candidate)) {
									deleted = true;
									break;
								}
							}
							if (!deleted) {
								return context;
							}
							// a later generation removed statements in this context; keep it only if any remain
							try (CloseableIteration<? extends Statement> tombstoned = statements(null, null, null,
									candidate, changes.size())) {
								if (!tombstoned.hasNext()) {
									continue;
								}
								return context;
							}
						}
					}

					@Override
					protected void handleClose() {
						if (!sourceClosed) {
							sourceClosed = true;
							source.close();
						}
					}
				};
			} catch (RuntimeException | Error e) {
				closeCursor(source, e);
				throw e;
			}
		});
	}

	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
		return lifetime.call(() -> {
			for (Changeset change : changes) {
				if (change.isStatementCleared() || change.hasApproved() || change.hasDeprecated()) {
					long count = 0;
					try (CloseableIteration<? extends Statement> statements = statements(subj, pred, obj, contexts,
							changes.size())) {
						while (statements.hasNext()) {
							statements.next();
							count++;
						}
					}
					return count;
				}
			}
			return derivedFrom.getStatementCount(subj, pred, obj, contexts);
		});
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) throws SailException {
		return lifetime.open(() -> statements(subj, pred, obj, contexts, changes.size()));
	}

	/**
	 * Builds the merged cursor as seen after changes 0 to limit-1; tripleExcluded passes a smaller
	 * limit to read the state just before a given generation.
	 */
	private CloseableIteration<? extends Statement> statements(Resource subj, IRI pred, Value obj, Resource[] contexts,
			int limit) {
		int firstSourceChange = firstStatementGeneration(limit);
		CloseableIteration<? extends Statement> source = firstSourceChange == 0
				? derivedFrom.getStatements(subj, pred, obj, contexts)
				: new EmptyIteration<>();
		try {
			return new StatementCursor(source, firstSourceChange, limit, subj, pred, obj, contexts);
		} catch (RuntimeException | Error e) {
			closeCursor(source, e);
			throw e;
		}
	}

	/**
	 * Returns one past the newest statement-clearing generation below limit, or 0. Example: with
	 * [A, B cleared, C] and limit 3 it returns 2; with limit 1 it returns 0 because B lies outside
	 * the range.
	 */
	private int firstStatementGeneration(int limit) {
		for (int i = limit - 1; i >= 0; i--) {
			if (changes.get(i).isStatementCleared()) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Emits base statements, then each generation's approvals in order, dropping any statement
	 * that a newer generation below limit clears, deprecates or approves again, so each statement
	 * comes only from its newest approver. Example: s approved in both A and B is skipped while
	 * reading A and emitted from B; a base statement deprecated in A never appears.
	 */
	private final class StatementCursor extends Cursor<Statement> implements IndexReportingIterator {
		private final CloseableIteration<? extends Statement> source;
		private final IndexReportingIterator reporting;
		private final int limit;
		private final Resource subj;
		private final IRI pred;
		private final Value obj;
		private final Resource[] contexts;
		private final Resource[] candidateContext = new Resource[1];
		private CloseableIteration<? extends Statement> iterator;
		/**
		 * Generation whose approvals are being read; -1 stands for the base.
		 */
		private int source0;

		/**
		 * Forwards to the base and the current iterator, which are the same object while the base
		 * is still being read.
		 */
		@Override
		public boolean requestCancellation() {
			return !isClosed() && CooperativeCancellation.forwardAll(source, iterator);
		}

		private StatementCursor(CloseableIteration<? extends Statement> source, int firstSourceChange, int limit,
				Resource subj, IRI pred, Value obj, Resource[] contexts) {
			this.source = source;
			this.reporting = source instanceof IndexReportingIterator reporting ? reporting : null;
			this.limit = limit;
			this.subj = subj;
			this.pred = pred;
			this.obj = obj;
			this.contexts = contexts;
			// after the base is exhausted, approvals are read starting at the generation that cleared statements
			this.source0 = firstSourceChange == 0 ? -1 : firstSourceChange - 2;
			this.iterator = source;
		}

		@Override
		Statement advance() {
			while (true) {
				if (iterator.hasNext()) {
					Statement result = iterator.next();
					// The statement's context is wrapped as a one-element filter so hasApproved
					// only matches the same context.
					candidateContext[0] = result.getContext();
					boolean included = true;
					for (int i = source0 + 1; i < limit; i++) {
						Changeset later = changes.get(i);
						if (later.isStatementCleared() ||
								later.hasDeprecated(result) ||
								later.hasApproved(result.getSubject(), result.getPredicate(), result.getObject(),
										candidateContext)) {
							included = false;
							break;
						}
					}
					if (included) {
						return result;
					}
				} else {
					CloseableIteration<? extends Statement> finished = iterator;
					// Cleared before closing so that, if close throws and the cursor closes
					// itself, handleClose does not close it a second time.
					iterator = null;
					finished.close();
					source0++;
					if (source0 >= limit) {
						return null;
					}
					iterator = changes.get(source0).openApprovedStatements(subj, pred, obj, contexts);
				}
			}
		}

		@Override
		protected void handleClose() {
			CloseableIteration<? extends Statement> active = iterator;
			iterator = null;
			if (active != null) {
				active.close();
			}
		}

		/**
		 * Index statistics come from the base iteration only; without a reporting base the name is
		 * null and the counts are -1.
		 */
		@Override
		public String getIndexName() {
			return reporting == null ? null : reporting.getIndexName();
		}

		@Override
		public long getSourceRowsScannedActual() {
			return reporting == null ? -1 : reporting.getSourceRowsScannedActual();
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return reporting == null ? -1 : reporting.getSourceRowsMatchedActual();
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return reporting == null ? -1 : reporting.getSourceRowsFilteredActual();
		}
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTriples(Resource subj, IRI pred, Value obj)
			throws SailException {
		// Streams triple terms from the base, then from every approved statement of each
		// generation from the clearing one onward, subject position first. Each candidate must
		// match the pattern, survive tripleExcluded for newer generations, and not have been
		// emitted before.
		return lifetime.open(() -> {
			int firstSourceChange = firstStatementGeneration(changes.size());
			CloseableIteration<? extends TripleTerm> source = firstSourceChange == 0
					? derivedFrom.getTriples(subj, pred, obj)
					: new EmptyIteration<>();
			try {
				return new ReportingCursor<TripleTerm>(source) {
					private final Set<TripleTerm> seen = new HashSet<>();
					private int change = firstSourceChange == 0 ? -1 : firstSourceChange - 2;
					private boolean baseExhausted;
					private CloseableIteration<Statement> approved;
					// A triple-term object held back so a statement with triple terms in both
					// positions yields both, one per pass.
					private TripleTerm pendingObject;

					@Override
					TripleTerm advance() {
						while (true) {
							TripleTerm effective = null;
							if (!baseExhausted) {
								if (source.hasNext()) {
									effective = source.next();
								} else {
									baseExhausted = true;
									source.close();
								}
							} else if (pendingObject != null) {
								effective = pendingObject;
								pendingObject = null;
							} else if (approved != null && approved.hasNext()) {
								Statement statement = approved.next();
								if (statement.getObject() instanceof TripleTerm object) {
									pendingObject = object;
								}
								if (statement.getSubject() instanceof TripleTerm embedded) {
									effective = embedded;
								}
							} else {
								if (approved != null) {
									CloseableIteration<Statement> completed = approved;
									approved = null;
									completed.close();
								}
								change++;
								if (change >= changes.size()) {
									return null;
								}
								// Approvals are opened without a pattern; matches filters the
								// extracted triple terms afterwards.
								approved = changes.get(change).openApprovedStatements(null, null, null, new Resource[0]);
							}
							if (effective != null && matches(effective, subj, pred, obj) &&
									!tripleExcluded(effective, change) && seen.add(effective)) {
								return effective;
							}
						}
					}

					// Closes the base only if advance has not already done so, then the open
					// approvals; the first failure is thrown after both attempts.
					@Override
					protected void handleClose() {
						Throwable failure = null;
						if (!baseExhausted) {
							baseExhausted = true;
							failure = closeCursor(source, failure);
						}
						CloseableIteration<Statement> active = approved;
						approved = null;
						failure = closeCursor(active, failure);
						rethrow(failure);
					}
				};
			} catch (RuntimeException | Error e) {
				closeCursor(source, e);
				throw e;
			}
		});
	}

	/**
	 * A newer statement clear removes the triple. A newer generation with deprecations removes it
	 * when every statement having the triple as object, read at the state just before that
	 * generation, is deprecated there; if that scan finds none, allDeprecated stays true and the
	 * triple counts as removed.
	 */
	private boolean tripleExcluded(TripleTerm triple, int sourceChange) {
		for (int i = sourceChange + 1; i < changes.size(); i++) {
			Changeset change = changes.get(i);
			if (change.isStatementCleared()) {
				return true;
			}
			if (!change.hasDeprecated()) {
				continue;
			}
			boolean allDeprecated = true;
			try (CloseableIteration<? extends Statement> statements = statements(null, null, triple, new Resource[0],
					i)) {
				while (statements.hasNext()) {
					if (!change.hasDeprecated(statements.next())) {
						allDeprecated = false;
						break;
					}
				}
			}
			if (allDeprecated) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null arguments act as wildcards; others must equal the matching triple component.
	 */
	private static boolean matches(TripleTerm triple, Resource subj, IRI pred, Value obj) {
		return (subj == null || subj.equals(triple.getSubject()))
				&& (pred == null || pred.equals(triple.getPredicate()))
				&& (obj == null || obj.equals(triple.getObject()));
	}

	/**
	 * Adds cancellation forwarding and index statistics from one source iteration; without a
	 * reporting source the values are null and -1.
	 */
	private abstract static class ReportingCursor<T> extends Cursor<T> implements IndexReportingIterator {
		private final CloseableIteration<?> source;
		private final IndexReportingIterator reporting;

		private ReportingCursor(CloseableIteration<?> source) {
			this.source = source;
			this.reporting = source instanceof IndexReportingIterator iterator ? iterator : null;
		}

		@Override
		public boolean requestCancellation() {
			return !isClosed() && CooperativeCancellation.forward(source);
		}

		@Override
		public String getIndexName() {
			return reporting == null ? null : reporting.getIndexName();
		}

		@Override
		public long getSourceRowsScannedActual() {
			return reporting == null ? -1 : reporting.getSourceRowsScannedActual();
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return reporting == null ? -1 : reporting.getSourceRowsMatchedActual();
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return reporting == null ? -1 : reporting.getSourceRowsFilteredActual();
		}
	}

	/**
	 * Lookahead base: advance returns the next element or null at the end, so elements can never
	 * be null. hasNext caches one element, closes the cursor once advance returns null, and on any
	 * exception closes it and rethrows with close failures suppressed.
	 */
	private abstract static class Cursor<T> extends AbstractCloseableIteration<T>
			implements CooperativeCancellation {
		private T next;

		@Override
		public boolean requestCancellation() {
			return false;
		}

		abstract T advance();

		@Override
		public boolean hasNext() {
			if (isClosed()) {
				return false;
			}
			try {
				if (next == null) {
					next = advance();
				}
				if (next != null) {
					return true;
				}
				close();
				return false;
			} catch (RuntimeException | Error e) {
				closeCursor(this, e);
				throw e;
			}
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			T result = next;
			next = null;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Null-tolerant close that folds a close failure into primary instead of throwing, so several
	 * resources can be released in sequence.
	 */
	private static Throwable closeCursor(CloseableIteration<?> cursor, Throwable primary) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (RuntimeException | Error e) {
				primary = addFailure(primary, e);
			}
		}
		return primary;
	}

	private static Throwable addFailure(Throwable primary, Throwable secondary) {
		if (primary == null) {
			return secondary;
		}
		// The identity check is needed because Throwable.addSuppressed rejects suppressing a
		// throwable in itself.
		if (primary != secondary) {
			primary.addSuppressed(secondary);
		}
		return primary;
	}

	/**
	 * A null failure returns normally; callers only collect RuntimeException and Error, which the
	 * two branches cover.
	 */
	private static void rethrow(Throwable failure) {
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
	}
}
