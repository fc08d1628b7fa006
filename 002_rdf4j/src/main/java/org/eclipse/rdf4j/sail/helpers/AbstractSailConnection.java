/*
 * Enforces the state rules shared by store connections and hands the actual work to abstract
 * *Internal methods. Every public call first checks that the connection is open, and each change
 * also checks for an active transaction. begin, prepare, commit and rollback set the txnActive and
 * txnPrepared flags around the subclass hooks. Returned iterations are wrapped and tracked so that
 * close can end any the caller left open. close then tells the owning AbstractSail, which tracks
 * open connections the same way.
 */
package org.eclipse.rdf4j.sail.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.UpdateContext;

/**
 * The rules of a connection: it must be open for any call, and in a transaction for any change. It keeps the
 * transaction's isolation level, closes the iterations still open when it closes, and rolls back a transaction that
 * was not committed. Subclasses do the work in the *Internal methods.
 */
public abstract class AbstractSailConnection implements SailConnection {

	/**
	 * A read that a subclass may run in a scope of its own.
	 */
	@FunctionalInterface
	public interface ReadOperation<T> {
		T execute() throws SailException;
	}

	/**
	 * The owning store, which supplies the isolation levels and is told when this connection
	 * closes.
	 */
	private final AbstractSail sailBase;

	/**
	 * Starts true and becomes false only in close; it is volatile so checks made in other threads
	 * see a closed connection.
	 */
	private volatile boolean isOpen = true;

	private volatile boolean txnActive;

	/**
	 * Set by prepare. While it is true, commit skips its own prepareInternal call, so a
	 * transaction is not prepared twice.
	 */
	private volatile boolean txnPrepared;

	/**
	 * The level chosen by the last begin; it is kept as it is after the transaction ends.
	 */
	private volatile IsolationLevel transactionIsolation;

	/**
	 * Identity-based, so each wrapper is tracked by reference whatever its equals does; it is
	 * guarded by synchronizing on the set itself.
	 */
	private final Set<CloseableIteration<?>> activeIterations = Collections.newSetFromMap(new IdentityHashMap<>());

	protected AbstractSailConnection(AbstractSail sailBase) {
		this.sailBase = sailBase;
	}

	@Override
	public boolean isOpen() throws SailException {
		return isOpen;
	}

	protected void verifyIsOpen() throws SailException {
		if (!isOpen) {
			throw new SailException("The connection is closed");
		}
	}

	protected void verifyIsActive() throws SailException {
		if (!txnActive) {
			throw new SailException("The connection has no active transaction");
		}
	}

	@Override
	public void begin() throws SailException {
		begin(sailBase.getDefaultIsolationLevel());
	}

	/**
	 * Starts a transaction at the weakest level that the store offers and that gives the asked level's guarantees.
	 */
	@Override
	public void begin(IsolationLevel level) throws SailException {
		verifyIsOpen();
		if (txnActive) {
			throw new SailException("The connection already has an active transaction");
		}
		// A null level means the store's default, so begin(null) behaves like begin().
		IsolationLevel asked = level == null ? sailBase.getDefaultIsolationLevel() : level;
		IsolationLevel chosen = null;
		// Takes the first entry in the store's list that is compatible with the asked level, so
		// the order of that list decides which of several compatible levels wins; AbstractSail
		// lists them from NONE up to SERIALIZABLE.
		for (IsolationLevel supported : sailBase.getSupportedIsolationLevels()) {
			if (supported.isCompatibleWith(asked)) {
				chosen = supported;
				break;
			}
		}
		if (chosen == null) {
			throw new SailException("The store offers no isolation level compatible with " + asked);
		}
		transactionIsolation = chosen;
		// the transaction is active while it starts, so that the sources it forks are those of its level
		txnActive = true;
		txnPrepared = false;
		// If the subclass fails to start, the flag is cleared again so the connection can begin
		// anew; the chosen isolation level stays recorded.
		try {
			startTransactionInternal();
		} catch (RuntimeException | Error e) {
			txnActive = false;
			throw e;
		}
	}

	/**
	 * Whether the active transaction was prepared and waits for its commit.
	 */
	protected boolean transactionPrepared() {
		return txnPrepared;
	}

	/**
	 * Refuses a change to a transaction that was already prepared.
	 */
	protected void verifyNotPrepared() throws SailException {
		if (txnPrepared) {
			throw new SailException("The transaction was already prepared");
		}
	}

	protected IsolationLevel getTransactionIsolation() {
		return transactionIsolation;
	}

	@Override
	public boolean isActive() throws SailException {
		return txnActive;
	}

	@Override
	public void prepare() throws SailException {
		verifyIsOpen();
		verifyIsActive();
		// prepareInternal runs before the flag is set, so a failing prepare leaves the transaction
		// unprepared and a later commit prepares it again.
		prepareInternal();
		txnPrepared = true;
	}

	@Override
	public void commit() throws SailException {
		verifyIsOpen();
		verifyIsActive();
		// A commit without an explicit prepare does the prepare step itself, so subclasses see
		// prepareInternal before commitInternal.
		if (!txnPrepared) {
			prepareInternal();
		}
		commitInternal();
		// The flags are cleared only after commitInternal returns; if it throws, the transaction
		// stays active and can still be rolled back.
		txnActive = false;
		txnPrepared = false;
	}

	@Override
	public void rollback() throws SailException {
		verifyIsOpen();
		// Rollback without an active transaction does nothing. The finally clears the flags even
		// when rollbackInternal throws, so the connection can begin again.
		if (txnActive) {
			try {
				rollbackInternal();
			} finally {
				txnActive = false;
				txnPrepared = false;
			}
		}
	}

	/**
	 * Rolls back a transaction that was not committed and closes the iterations still open.
	 */
	@Override
	public void close() throws SailException {
		// A second close returns at once, so closing twice has no further effect.
		if (!isOpen) {
			return;
		}
		// Each stage sits in a finally, so a failing rollback or iteration close still lets the
		// later stages run and the store still forgets the connection.
		try {
			if (txnActive) {
				rollback();
			}
		} finally {
			try {
				// The set is copied under the lock because closing each wrapper removes it from
				// activeIterations, which would otherwise change the set while it is being walked.
				List<CloseableIteration<?>> open;
				synchronized (activeIterations) {
					open = new ArrayList<>(activeIterations);
				}
				for (CloseableIteration<?> iteration : open) {
					iteration.close();
				}
				closeInternal();
			} finally {
				// Marked closed and removed from the store's set last, after closeInternal,
				// whatever failed before.
				isOpen = false;
				sailBase.connectionClosed(this);
			}
		}
	}

	/**
	 * Called when the store shuts down, before it closes the connection: a connection whose reads run in other
	 * threads ends them here. Nothing to end by default.
	 */
	protected void onShutdownRequested() {
	}

	/**
	 * By default this runs the read directly in the caller's thread. size and getNamespace go
	 * through it, so a subclass can change the scope that such reads run in.
	 */
	protected <T> T executeReadOperation(ReadOperation<T> operation) throws SailException {
		return operation.execute();
	}

	/**
	 * Keeps the iteration in the connection's list of open ones until it is closed.
	 */
	protected <T, E extends Exception> CloseableIteration<T> registerIteration(CloseableIteration<T> iteration) {
		// The wrapper removes itself from the set in a finally after the wrapped iteration closes,
		// so it leaves tracking even if that close throws.
		CloseableIteration<T> registered = new IterationWrapper<T>(iteration) {
			@Override
			protected void handleClose() {
				try {
					super.handleClose();
				} finally {
					synchronized (activeIterations) {
						activeIterations.remove(this);
					}
				}
			}
		};
		// The wrapper, not the raw iteration, is registered, because that is the object its
		// handleClose removes.
		synchronized (activeIterations) {
			activeIterations.add(registered);
		}
		return registered;
	}

	@Override
	public CloseableIteration<? extends BindingSet> evaluate(TupleExpr tupleExpr, Dataset dataset,
			BindingSet bindings, boolean includeInferred) throws SailException {
		verifyIsOpen();
		// The unchecked cast only narrows the wildcard type so the result can be wrapped. Reads
		// need an open connection but no transaction.
		return registerIteration(
				(CloseableIteration<BindingSet>) evaluateInternal(tupleExpr, dataset, bindings, includeInferred));
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() throws SailException {
		verifyIsOpen();
		return registerIteration((CloseableIteration<Resource>) getContextIDsInternal());
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			boolean includeInferred, Resource... contexts) throws SailException {
		verifyIsOpen();
		return registerIteration(
				(CloseableIteration<Statement>) getStatementsInternal(subj, pred, obj, includeInferred, contexts));
	}

	@Override
	public long size(Resource... contexts) throws SailException {
		verifyIsOpen();
		// Reads that return a single value produce no iteration, so nothing is registered; they go
		// through executeReadOperation instead.
		return executeReadOperation(() -> sizeInternal(contexts));
	}

	@Override
	public void addStatement(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
		verifyIsOpen();
		verifyIsActive();
		addStatementInternal(subj, pred, obj, contexts);
	}

	@Override
	public void removeStatements(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
		verifyIsOpen();
		verifyIsActive();
		removeStatementsInternal(subj, pred, obj, contexts);
	}

	@Override
	public void startUpdate(UpdateContext op) throws SailException {
		verifyIsOpen();
		// Only the state checks run, because starting an update has no subclass hook.
		verifyIsActive();
	}

	@Override
	public void addStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		// The update context is dropped and the call is handled like a plain change, including its
		// open and active checks.
		addStatement(subj, pred, obj, contexts);
	}

	@Override
	public void removeStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		removeStatements(subj, pred, obj, contexts);
	}

	@Override
	public void endUpdate(UpdateContext op) throws SailException {
		verifyIsOpen();
		verifyIsActive();
		// Unlike starting an update, ending one reaches the subclass, which receives the context.
		endUpdateInternal(op);
	}

	@Override
	public void clear(Resource... contexts) throws SailException {
		verifyIsOpen();
		verifyIsActive();
		clearInternal(contexts);
	}

	@Override
	public CloseableIteration<? extends Namespace> getNamespaces() throws SailException {
		verifyIsOpen();
		return registerIteration((CloseableIteration<Namespace>) getNamespacesInternal());
	}

	@Override
	public String getNamespace(String prefix) throws SailException {
		verifyIsOpen();
		return executeReadOperation(() -> getNamespaceInternal(prefix));
	}

	@Override
	public void setNamespace(String prefix, String name) throws SailException {
		verifyIsOpen();
		// Namespace changes need an active transaction, just like statement changes.
		verifyIsActive();
		setNamespaceInternal(prefix, name);
	}

	@Override
	public void removeNamespace(String prefix) throws SailException {
		verifyIsOpen();
		verifyIsActive();
		removeNamespaceInternal(prefix);
	}

	@Override
	public void clearNamespaces() throws SailException {
		verifyIsOpen();
		verifyIsActive();
		clearNamespacesInternal();
	}

	protected abstract CloseableIteration<? extends BindingSet> evaluateInternal(TupleExpr tupleExpr,
			Dataset dataset, BindingSet bindings, boolean includeInferred) throws SailException;

	protected abstract CloseableIteration<? extends Resource> getContextIDsInternal() throws SailException;

	protected abstract CloseableIteration<? extends Statement> getStatementsInternal(Resource subj, IRI pred,
			Value obj, boolean includeInferred, Resource... contexts) throws SailException;

	protected abstract long sizeInternal(Resource... contexts) throws SailException;

	protected abstract void startTransactionInternal() throws SailException;

	protected abstract void prepareInternal() throws SailException;

	protected abstract void commitInternal() throws SailException;

	protected abstract void rollbackInternal() throws SailException;

	protected abstract void closeInternal() throws SailException;

	protected abstract void addStatementInternal(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException;

	protected abstract void removeStatementsInternal(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException;

	protected abstract void endUpdateInternal(UpdateContext op) throws SailException;

	protected abstract void clearInternal(Resource... contexts) throws SailException;

	protected abstract CloseableIteration<? extends Namespace> getNamespacesInternal() throws SailException;

	protected abstract String getNamespaceInternal(String prefix) throws SailException;

	protected abstract void setNamespaceInternal(String prefix, String name) throws SailException;

	protected abstract void removeNamespaceInternal(String prefix) throws SailException;

	protected abstract void clearNamespacesInternal() throws SailException;
}
