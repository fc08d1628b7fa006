/*
 * Records a sink's pending changes in memory, in insertion order, so that datasets can read them
 * and they can later be handed on. Each SailSink call cancels the opposite entry, so a statement
 * is in at most one of approved and deprecated, and a prefix is in at most one of addedNamespaces
 * and removedPrefixes. replay passes everything to another sink, reset then empties it, and
 * readerView gives a dataset a frozen copy. Every instance method except ensureOpen holds the
 * changeset's lock, and close only stops further changes.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.SailException;

/**
 * The changes that one sink collected: approved and deprecated statements, cleared contexts and namespace changes.
 * Within one changeset the later change wins. Subclasses say where {@link #flush()} hands the changes on.
 */
abstract class Changeset implements SailSink {

	/**
	 * A statement sits in at most one of these two sets; a later approve or deprecate of it moves
	 * it across.
	 */
	private final Set<Statement> approved = new LinkedHashSet<>();
	private final Set<Statement> deprecated = new LinkedHashSet<>();
	/**
	 * Named contexts of approved statements. The default graph is never added, and clearing a
	 * context drops it.
	 */
	private final Set<Resource> approvedContexts = new LinkedHashSet<>();
	/**
	 * Contexts whose statements were all removed; null stands for the default graph.
	 */
	private final Set<Resource> deprecatedContexts = new LinkedHashSet<>();
	private final Map<String, String> addedNamespaces = new LinkedHashMap<>();
	private final Set<String> removedPrefixes = new LinkedHashSet<>();
	/**
	 * Holds datasets by identity, so two equal datasets are both kept; entries are only added and
	 * removed here.
	 */
	private final Set<SailDatasetImpl> refbacks = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Set by a full clear(). Statements approved afterwards still survive replay, because they are
	 * replayed after the clear.
	 */
	private boolean statementCleared;
	private boolean namespaceCleared;
	/**
	 * Once set, every change method throws; reads and replay still work.
	 */
	private boolean closed;

	/**
	 * A copy of the changes as they stand now, for a dataset to read while this changeset goes on collecting.
	 */
	synchronized Changeset readerView() {
		// The view is a new, open changeset whose collections are copies taken under this lock, so
		// later changes here do not show in it. refbacks are not copied, and flushing the view
		// throws.
		Changeset view = new Changeset() {
			@Override
			public void flush() throws SailException {
				throw new SailException("A reader view of a changeset cannot be flushed");
			}
		};
		view.approved.addAll(approved);
		view.deprecated.addAll(deprecated);
		view.approvedContexts.addAll(approvedContexts);
		view.deprecatedContexts.addAll(deprecatedContexts);
		view.addedNamespaces.putAll(addedNamespaces);
		view.removedPrefixes.addAll(removedPrefixes);
		view.statementCleared = statementCleared;
		view.namespaceCleared = namespaceCleared;
		return view;
	}

	synchronized void addRefback(SailDatasetImpl dataset) {
		refbacks.add(dataset);
	}

	synchronized void removeRefback(SailDatasetImpl dataset) {
		refbacks.remove(dataset);
	}

	/**
	 * Hands these changes on to another sink, clears first.
	 */
	synchronized void replay(SailSink sink) throws SailException {
		// Clears go before the entries made after them. For clear() followed by approve(s), the
		// sink is cleared first and then s is approved, so s survives as it did here. Deprecations
		// go before approvals, and no statement is in both sets.
		if (namespaceCleared) {
			sink.clearNamespaces();
		}
		for (String prefix : removedPrefixes) {
			sink.removeNamespace(prefix);
		}
		for (Map.Entry<String, String> namespace : addedNamespaces.entrySet()) {
			sink.setNamespace(namespace.getKey(), namespace.getValue());
		}
		if (statementCleared) {
			sink.clear();
		}
		if (!deprecatedContexts.isEmpty()) {
			sink.clear(deprecatedContexts.toArray(new Resource[0]));
		}
		for (Statement statement : deprecated) {
			sink.deprecate(statement);
		}
		for (Statement statement : approved) {
			sink.approve(statement.getSubject(), statement.getPredicate(), statement.getObject(),
					statement.getContext());
		}
	}

	/**
	 * Drops every change, once they were handed on.
	 */
	synchronized void reset() {
		// Only the recorded changes go; closed and refbacks are kept.
		approved.clear();
		deprecated.clear();
		approvedContexts.clear();
		deprecatedContexts.clear();
		addedNamespaces.clear();
		removedPrefixes.clear();
		statementCleared = false;
		namespaceCleared = false;
	}

	synchronized boolean hasChanges() {
		return statementCleared || namespaceCleared || !approved.isEmpty() || !deprecated.isEmpty()
				|| !deprecatedContexts.isEmpty() || !addedNamespaces.isEmpty() || !removedPrefixes.isEmpty();
	}

	@Override
	public synchronized void close() throws SailException {
		closed = true;
	}

	@Override
	public synchronized void setNamespace(String prefix, String name) throws SailException {
		ensureOpen();
		removedPrefixes.remove(prefix);
		addedNamespaces.put(prefix, name);
	}

	@Override
	public synchronized void removeNamespace(String prefix) throws SailException {
		ensureOpen();
		addedNamespaces.remove(prefix);
		removedPrefixes.add(prefix);
	}

	@Override
	public synchronized void clearNamespaces() throws SailException {
		ensureOpen();
		addedNamespaces.clear();
		removedPrefixes.clear();
		namespaceCleared = true;
	}

	@Override
	public synchronized void clear(Resource... contexts) throws SailException {
		ensureOpen();
		// A null or empty list means every context, so all recorded statement changes are dropped,
		// since the sink will be cleared anyway.
		if (contexts == null || contexts.length == 0) {
			approved.clear();
			deprecated.clear();
			approvedContexts.clear();
			deprecatedContexts.clear();
			statementCleared = true;
			return;
		}
		// For named contexts, approvals in them are dropped but earlier deprecations stay; a null
		// entry stands for the default graph.
		List<Resource> cleared = Arrays.asList(contexts);
		approved.removeIf(statement -> cleared.contains(statement.getContext()));
		approvedContexts.removeAll(cleared);
		deprecatedContexts.addAll(cleared);
	}

	@Override
	public synchronized void approve(Resource subj, IRI pred, Value obj, Resource ctx) throws SailException {
		ensureOpen();
		// Stored as a statement with its context, so an equal subject, predicate, object and
		// context give a single entry.
		Statement statement = SimpleValueFactory.getInstance().createStatement(subj, pred, obj, ctx);
		deprecated.remove(statement);
		approved.add(statement);
		if (ctx != null) {
			approvedContexts.add(ctx);
		}
	}

	@Override
	public synchronized void deprecate(Statement statement) throws SailException {
		ensureOpen();
		approved.remove(statement);
		deprecated.add(statement);
	}

	synchronized boolean isStatementCleared() {
		return statementCleared;
	}

	synchronized boolean isNamespaceCleared() {
		return namespaceCleared;
	}

	/**
	 * Returns the live map, not a copy, so later changes show in it and reading it happens outside
	 * this lock; the next two getters do the same.
	 */
	synchronized Map<String, String> getAddedNamespaces() {
		return addedNamespaces;
	}

	synchronized Set<String> getRemovedPrefixes() {
		return removedPrefixes;
	}

	synchronized Set<Resource> getApprovedContexts() {
		return approvedContexts;
	}

	synchronized boolean hasApproved() {
		return !approved.isEmpty();
	}

	synchronized boolean hasDeprecated() {
		return !deprecated.isEmpty() || !deprecatedContexts.isEmpty();
	}

	synchronized boolean hasApproved(Resource subj, IRI pred, Value obj, Resource[] contexts) {
		// With subject, predicate and object all set and exactly one context (null meaning the
		// default graph), a hash lookup replaces the scan.
		if (subj != null && pred != null && obj != null && contexts != null && contexts.length == 1) {
			return approved.contains(SimpleValueFactory.getInstance().createStatement(subj, pred, obj, contexts[0]));
		}
		for (Statement statement : approved) {
			if (matches(statement, subj, pred, obj, contexts)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a statement that matches the pattern was removed here, one by one or with its context.
	 */
	synchronized boolean hasDeprecated(Resource subj, IRI pred, Value obj, Resource[] contexts) {
		// When no contexts are asked for, any cleared context counts as a removal, whatever the
		// pattern.
		if ((contexts == null || contexts.length == 0) && !deprecatedContexts.isEmpty()) {
			return true;
		}
		if (contexts != null) {
			for (Resource context : contexts) {
				if (deprecatedContexts.contains(context)) {
					return true;
				}
			}
		}
		for (Statement statement : deprecated) {
			if (matches(statement, subj, pred, obj, contexts)) {
				return true;
			}
		}
		return false;
	}

	synchronized boolean hasDeprecated(Statement statement) {
		// A statement whose context was cleared counts as removed; a null context matches a
		// cleared default graph.
		return deprecated.contains(statement) || deprecatedContexts.contains(statement.getContext());
	}

	synchronized CloseableIteration<Statement> openApprovedStatements(Resource subj, IRI pred, Value obj,
			Resource[] contexts) {
		// Matches are copied into a new list under the lock, so the returned iteration does not
		// change when approved does.
		List<Statement> matching = new ArrayList<>();
		for (Statement statement : approved) {
			if (matches(statement, subj, pred, obj, contexts)) {
				matching.add(statement);
			}
		}
		return new CloseableIteratorIteration<>(matching.iterator());
	}

	/**
	 * An empty or absent context list matches every context; a null entry matches the default graph.
	 */
	static boolean matches(Statement statement, Resource subj, IRI pred, Value obj, Resource... contexts) {
		// A null subject, predicate or object is a wildcard. Contexts {} match everything, {null}
		// match only default-graph statements, and {g1, null} match either.
		if (subj != null && !subj.equals(statement.getSubject()) || pred != null
				&& !pred.equals(statement.getPredicate()) || obj != null && !obj.equals(statement.getObject())) {
			return false;
		}
		if (contexts == null || contexts.length == 0) {
			return true;
		}
		for (Resource context : contexts) {
			if (context == null ? statement.getContext() == null : context.equals(statement.getContext())) {
				return true;
			}
		}
		return false;
	}

	private void ensureOpen() {
		if (closed) {
			throw new SailException("The changeset is closed");
		}
	}

	@Override
	public synchronized String toString() {
		return "approved " + approved.size() + ", deprecated " + deprecated.size()
				+ (statementCleared ? ", cleared" : "");
	}
}
