/*
 * Holds one MemoryState in a volatile field and replaces it whole on each commit. A Sink queues
 * changes as lambdas. On flush it applies them in order to a copy of the state current at that
 * moment, under the source's lock, and then publishes the copy. A Dataset keeps the state it was
 * opened on, so a reader never sees a half-applied commit. The isolation level passed to sink and
 * dataset is not used: each dataset reads the latest published state.
 */
package org.eclipse.rdf4j.sail.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.query.impl.GeneratedBNode;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailDataset;
import org.eclipse.rdf4j.sail.base.SailSink;
import org.eclipse.rdf4j.sail.base.SailSource;
import org.eclipse.rdf4j.sail.base.SailSourceBranch;

/**
 * The committed statements and namespaces of a memory store, explicit or inferred. A dataset reads the state that
 * was current when it was opened; a sink's changes make the next state when it is flushed.
 */
final class MemorySailSource implements SailSource {

	/**
	 * Used to rebuild generated blank nodes as stored ones before they enter a state.
	 */
	private final ValueFactory vf;

	/**
	 * Volatile, so a dataset opened on any thread sees the state last published by a flush. The
	 * field is replaced, not edited in place.
	 */
	private volatile MemoryState state = MemoryState.EMPTY;

	MemorySailSource(ValueFactory vf) {
		this.vf = vf;
	}

	@Override
	public SailSource fork() {
		return new SailSourceBranch(this);
	}

	@Override
	public SailSink sink(IsolationLevel level) throws SailException {
		return new Sink();
	}

	@Override
	public SailDataset dataset(IsolationLevel level) throws SailException {
		// Captures the state at this moment; later commits do not reach this dataset.
		return new Dataset(state);
	}

	@Override
	public void flush() throws SailException {
		// the committed state is this source's own: nothing lies beyond it
	}

	@Override
	public void close() throws SailException {
		// Drops all data for later readers. Datasets already open keep reading the state they
		// captured.
		state = MemoryState.EMPTY;
	}

	/**
	 * Records the changes in their order and applies them to the then current state when flushed.
	 */
	private final class Sink implements SailSink {

		/**
		 * Each entry edits a builder, and order matters. For example, add then clear leaves no
		 * statements, while clear then add leaves one.
		 */
		private final List<Consumer<MemoryState.Builder>> changes = new ArrayList<>();

		@Override
		public void flush() throws SailException {
			// Locking the outer source makes read, copy and publish one step across sinks. Without
			// the lock, two concurrent flushes could both build on the same old state, and one
			// sink's changes would be lost.
			synchronized (MemorySailSource.this) {
				MemoryState.Builder next = state.toBuilder();
				changes.forEach(change -> change.accept(next));
				state = next.build();
			}
			changes.clear();
		}

		@Override
		public void close() throws SailException {
			// Discards changes not yet flushed; the published state is untouched.
			changes.clear();
		}

		@Override
		public void setNamespace(String prefix, String name) throws SailException {
			changes.add(next -> next.namespaces().put(prefix, name));
		}

		@Override
		public void removeNamespace(String prefix) throws SailException {
			changes.add(next -> next.namespaces().remove(prefix));
		}

		@Override
		public void clearNamespaces() throws SailException {
			changes.add(next -> next.namespaces().clear());
		}

		@Override
		public void clear(Resource... contexts) throws SailException {
			if (contexts == null || contexts.length == 0) {
				// No contexts given clears every statement in every graph, the default graph
				// included.
				changes.add(next -> next.statements().clear());
			} else {
				// The array is copied, so a caller reusing it cannot change which graphs the
				// queued change clears. A null element clears the default graph, because contains
				// matches a null context.
				List<Resource> cleared = Arrays.asList(contexts.clone());
				changes.add(next -> next.statements().removeIf(st -> cleared.contains(st.getContext())));
			}
		}

		@Override
		public void approve(Resource subj, IRI pred, Value obj, Resource ctx) throws SailException {
			// The statement is built now with stored nodes, not when the changes are flushed. The
			// casts hold because a rebuilt blank node is a Resource, and a null context stays
			// null, meaning the default graph.
			Statement statement = vf.createStatement((Resource) stored(subj), pred, stored(obj), (Resource) stored(ctx));
			changes.add(next -> next.statements().add(statement));
		}

		/**
		 * A blank node that a query generated is kept as a stored node of the store, which later results refer to.
		 */
		private Value stored(Value value) {
			// Only the node's id is kept; for example, a generated node with id b1 becomes a plain
			// blank node b1.
			return value instanceof GeneratedBNode node ? vf.createBNode(node.getID()) : value;
		}

		@Override
		public void deprecate(Statement statement) throws SailException {
			// Removes by equality, so the statement must equal a stored one, context included.
			changes.add(next -> next.statements().remove(statement));
		}
	}

	/**
	 * Reads one committed state.
	 */
	private final class Dataset implements SailDataset {

		/**
		 * The state this dataset reads for its whole life.
		 */
		private final MemoryState snapshot;

		private volatile boolean closed;

		private Dataset(MemoryState snapshot) {
			this.snapshot = snapshot;
		}

		@Override
		public boolean isSnapshotCurrent() {
			// An identity test. It turns false once any sink has flushed, even if that flush
			// changed no content, because each flush builds a new state.
			return snapshot == state;
		}

		@Override
		public void close() throws SailException {
			closed = true;
		}

		private void ensureOpen() {
			// Every read checks this first, so a read after close throws SailException.
			if (closed) {
				throw new SailException("The dataset is closed");
			}
		}

		@Override
		public CloseableIteration<? extends Namespace> getNamespaces() throws SailException {
			ensureOpen();
			// The namespaces are copied into a list, and the returned iteration walks that list.
			List<Namespace> namespaces = new ArrayList<>();
			snapshot.namespaces().forEach((prefix, name) -> namespaces.add(new SimpleNamespace(prefix, name)));
			return new CloseableIteratorIteration<>(namespaces.iterator());
		}

		@Override
		public String getNamespace(String prefix) throws SailException {
			ensureOpen();
			return snapshot.namespaces().get(prefix);
		}

		@Override
		public CloseableIteration<? extends Resource> getContextIDs() throws SailException {
			ensureOpen();
			// The LinkedHashSet drops duplicates and keeps first-seen order. Statements in the
			// default graph add nothing.
			Set<Resource> contexts = new LinkedHashSet<>();
			for (Statement statement : snapshot.statements()) {
				if (statement.getContext() != null) {
					contexts.add(statement.getContext());
				}
			}
			return new CloseableIteratorIteration<>(contexts.iterator());
		}

		@Override
		public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
				Resource... contexts) throws SailException {
			ensureOpen();
			List<Statement> matching = new ArrayList<>();
			// Candidates only narrow the search. The index chosen covers one bound position, so
			// matches still checks every position.
			for (Statement statement : snapshot.candidates(subj, pred, obj)) {
				if (matches(statement, subj, pred, obj, contexts)) {
					matching.add(statement);
				}
			}
			return new CloseableIteratorIteration<>(matching.iterator());
		}
	}

	/**
	 * No context, or none given, matches every graph; a null context matches the default graph.
	 */
	private static boolean matches(Statement statement, Resource subj, IRI pred, Value obj, Resource... contexts) {
		// A null position is a wildcard. For example, with subj bound and pred and obj null, only
		// subjects are compared.
		if (subj != null && !subj.equals(statement.getSubject()) || pred != null
				&& !pred.equals(statement.getPredicate()) || obj != null && !obj.equals(statement.getObject())) {
			return false;
		}
		if (contexts == null || contexts.length == 0) {
			return true;
		}
		// contains uses equals and accepts a null element, which is how a null context selects the
		// default graph.
		return Arrays.asList(contexts).contains(statement.getContext());
	}
}
