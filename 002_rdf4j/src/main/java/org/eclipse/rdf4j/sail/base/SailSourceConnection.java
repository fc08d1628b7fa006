package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategyFactory;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryModelTreeToGenericPlanNode;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.explanation.ExplanationImpl;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.helpers.AbstractNotifyingSailConnection;
import org.eclipse.rdf4j.sail.helpers.AbstractSail;
import org.eclipse.rdf4j.sail.helpers.DefaultSailChangedEvent;

/**
 * A connection to a {@link SailStore}. A transaction works on branches of the store's explicit and inferred sources:
 * its changes collect in sinks, which are flushed into the branches before each read and at the end of each update
 * operation, and the branches are flushed into the store on commit. Reads outside a transaction see the committed
 * state.
 */
public abstract class SailSourceConnection extends AbstractNotifyingSailConnection {

	private final AbstractSail sail;

	private final SailStore store;

	private final EvaluationStrategyFactory evalFactory;

	private final ValueFactory vf;

	private SailSource explicitBranch;

	private SailSource inferredBranch;

	private SailSink explicitSink;

	private SailSink inferredSink;

	private DefaultSailChangedEvent sailChangedEvent;

	protected SailSourceConnection(AbstractSail sail, SailStore store, EvaluationStrategyFactory evalFactory) {
		super(sail);
		this.sail = sail;
		this.store = store;
		this.evalFactory = evalFactory;
		this.vf = store.getValueFactory();
		this.sailChangedEvent = new DefaultSailChangedEvent(sail);
	}

	protected SailSource getExplicitSailSource() throws SailException {
		return store.getExplicitSailSource();
	}

	protected SailSource getInferredSailSource() throws SailException {
		return store.getInferredSailSource();
	}

	/**
	 * The explicit branch of the active transaction, null outside one.
	 */
	protected SailSource getTransactionExplicitRoot() {
		return explicitBranch;
	}

	/**
	 * The inferred branch of the active transaction, null outside one.
	 */
	protected SailSource getTransactionInferredRoot() {
		return inferredBranch;
	}

	/**
	 * Whether a read inside the transaction reads its branches; where not, it reads the committed state.
	 */
	protected boolean useTransactionReadBranch() {
		return true;
	}

	/**
	 * Admits the connection to open the datasets of a read; held while they are opened. Nothing to admit by default.
	 */
	protected SailClosable beginDatasetAcquisition(IsolationLevel level) throws SailException {
		return () -> {
		};
	}

	/**
	 * Admits the connection to open the dataset that a removal reads its matching statements from. Nothing to admit
	 * by default.
	 */
	protected SailClosable beginMutationDatasetAcquisition(IsolationLevel level) throws SailException {
		return () -> {
		};
	}

	@Override
	protected CloseableIteration<? extends BindingSet> evaluateInternal(TupleExpr tupleExpr, Dataset dataset,
			BindingSet bindings, boolean includeInferred) throws SailException {
		return closing(dataset(includeInferred), data -> {
			EvaluationStrategy strategy = strategy(dataset, data);
			TupleExpr optimized = strategy.optimize(rooted(tupleExpr), store.getEvaluationStatistics(), bindings);
			return strategy.precompile(optimized).evaluate(bindings);
		});
	}

	/**
	 * Optimizes the query tree as an evaluation would; from the executed level on runs it, with its strategy
	 * tracking the rows (and, timed, the time) of each node, until the results end or the time is up.
	 */
	@Override
	public Explanation explain(Explanation.Level level, TupleExpr tupleExpr, Dataset dataset, BindingSet bindings,
			boolean includeInferred, int timeoutSeconds) {
		verifyIsOpen();
		TupleExpr explained = rooted(tupleExpr);
		boolean timedOut = false;
		if (level != Explanation.Level.Unoptimized) {
			try (SailDataset data = dataset(includeInferred)) {
				EvaluationStrategy strategy = strategy(dataset, data);
				boolean executed = level.compareTo(Explanation.Level.Executed) >= 0;
				strategy.setTrackResultSize(executed);
				strategy.setTrackTime(level.compareTo(Explanation.Level.Timed) >= 0);
				explained = strategy.optimize(explained, store.getEvaluationStatistics(), bindings);
				if (executed) {
					// the strategy records on each node how it ran it
					boolean telemetry = level.compareTo(Explanation.Level.Telemetry) >= 0;
					explained.visit(new AbstractQueryModelVisitor<RuntimeException>() {
						@Override
						protected void meetNode(QueryModelNode node) {
							node.setExecutionSummaryEnabled(true);
							node.setRuntimeTelemetryEnabled(telemetry);
							super.meetNode(node);
						}
					});
					long deadline = System.nanoTime() + timeoutSeconds * 1_000_000_000L;
					try (CloseableIteration<BindingSet> results = strategy.precompile(explained)
							.evaluate(bindings)) {
						while (results.hasNext()) {
							results.next();
							if (timeoutSeconds > 0 && System.nanoTime() - deadline > 0) {
								timedOut = true;
								break;
							}
						}
					}
				}
			}
		}
		QueryModelTreeToGenericPlanNode converter = new QueryModelTreeToGenericPlanNode(explained,
				bindings.getBindingNames(), level);
		explained.visit(converter);
		return new ExplanationImpl(converter.getGenericPlanNode(), timedOut, explained);
	}

	private EvaluationStrategy strategy(Dataset dataset, SailDataset data) {
		return evalFactory.createEvaluationStrategy(dataset, new SailDatasetTripleTermSource(vf, data),
				store.getEvaluationStatistics());
	}

	/**
	 * A copy of the caller's tree under a root, so that optimizers may replace any node of it.
	 */
	private static TupleExpr rooted(TupleExpr tupleExpr) {
		TupleExpr copy = tupleExpr.clone();
		return copy instanceof QueryRoot ? copy : new QueryRoot(copy);
	}

	@Override
	protected CloseableIteration<? extends Resource> getContextIDsInternal() throws SailException {
		SailDataset data = dataset(false);
		return closing(data, SailDataset::getContextIDs);
	}

	@Override
	protected CloseableIteration<? extends Statement> getStatementsInternal(Resource subj, IRI pred, Value obj,
			boolean includeInferred, Resource... contexts) throws SailException {
		SailDataset data = dataset(includeInferred);
		return closing(data, d -> d.getStatements(subj, pred, obj, contexts));
	}

	/**
	 * The matching statements in the given order, which must be one that the data supports for the pattern.
	 */
	protected CloseableIteration<? extends Statement> getStatementsInternal(StatementOrder order, Resource subj,
			IRI pred, Value obj, boolean includeInferred, Resource... contexts) throws SailException {
		SailDataset data = dataset(includeInferred);
		return closing(data, d -> d.getStatements(order, subj, pred, obj, contexts));
	}

	@Override
	protected long sizeInternal(Resource... contexts) throws SailException {
		try (SailDataset data = dataset(false)) {
			return data.getStatementCount(null, null, null, contexts);
		}
	}

	@Override
	protected CloseableIteration<? extends Namespace> getNamespacesInternal() throws SailException {
		SailDataset data = dataset(false);
		return closing(data, SailDataset::getNamespaces);
	}

	@Override
	protected String getNamespaceInternal(String prefix) throws SailException {
		try (SailDataset data = dataset(false)) {
			return data.getNamespace(prefix);
		}
	}

	@Override
	protected void startTransactionInternal() throws SailException {
		explicitBranch = getExplicitSailSource().fork();
		inferredBranch = getInferredSailSource().fork();
		sailChangedEvent = new DefaultSailChangedEvent(sail);
	}

	/**
	 * Lets go of the committed state that the transaction's reads hold, before the transaction is prepared; a branch
	 * at {@link IsolationLevels#SERIALIZABLE} keeps whether that state was still current.
	 */
	protected void releaseReadDatasetsBeforePrepare() throws SailException {
		if (explicitBranch != null) {
			explicitBranch.retireIdleSnapshot();
			inferredBranch.retireIdleSnapshot();
		}
	}

	/**
	 * Closes the branches of a transaction that changed nothing, so that it holds no state of the store while its
	 * reads are replayed; {@link #startBranchesForReadReplay()} opens new ones.
	 */
	protected void retireBranchesForReadReplay() throws SailException {
		endTransaction();
	}

	/**
	 * Starts the transaction again on new branches, after {@link #retireBranchesForReadReplay()}.
	 */
	protected void startBranchesForReadReplay() throws SailException {
		startTransactionInternal();
	}

	@Override
	protected void prepareInternal() throws SailException {
		flushPendingUpdates();
		prepareTransaction(explicitBranch);
		prepareTransaction(inferredBranch);
	}

	/**
	 * Checks that a branch of the transaction can be handed on to the store.
	 */
	protected void prepareTransaction(SailSource source) throws SailException {
		source.prepare();
	}

	/**
	 * Hands a branch of the transaction on to the store.
	 */
	protected void flushTransaction(SailSource source) throws SailException {
		source.flush();
	}

	/**
	 * Hands the transaction's changes on to the store; the store's connection tells the store's listeners of them.
	 */
	@Override
	protected void commitInternal() throws SailException {
		flushPendingUpdates();
		flushTransaction(explicitBranch);
		flushTransaction(inferredBranch);
		endTransaction();
	}

	/**
	 * Whether the current transaction added and whether it removed statements.
	 */
	protected DefaultSailChangedEvent getSailChangedEvent() {
		return sailChangedEvent;
	}

	@Override
	protected void rollbackInternal() throws SailException {
		endTransaction();
	}

	@Override
	protected void closeInternal() throws SailException {
		endTransaction();
	}

	/**
	 * Makes the changes of the update operation visible to the operations after it.
	 */
	@Override
	protected void endUpdateInternal(UpdateContext op) throws SailException {
		flushPendingUpdates();
	}

	@Override
	public void flush() throws SailException {
		verifyIsOpen();
		if (isActive()) {
			flushPendingUpdates();
		}
	}

	@Override
	public void addStatement(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
		addStatement(null, subj, pred, obj, contexts);
	}

	/**
	 * Adds the statement to the transaction's changes, then calls {@link #addStatementInternal}.
	 */
	@Override
	public void addStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		verifyIsOpen();
		verifyIsActive();
		add(explicitSink(), false, subj, pred, obj, contexts);
		addStatementInternal(subj, pred, obj, contexts);
	}

	/**
	 * Called once the statement stands in the transaction's changes: notes that the transaction added statements.
	 */
	@Override
	protected void addStatementInternal(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		sailChangedEvent.setStatementsAdded(true);
	}

	/**
	 * Adds the statements, each in the given contexts or, where none are given, in its own; returns how many were
	 * handed in.
	 */
	protected long addStatementsInternal(Iterable<? extends Statement> statements, Resource... contexts)
			throws SailException {
		verifyIsOpen();
		verifyIsActive();
		long count = 0;
		for (Statement st : statements) {
			Resource[] targets = contexts != null && contexts.length > 0 ? contexts
					: new Resource[] { st.getContext() };
			add(explicitSink(), false, st.getSubject(), st.getPredicate(), st.getObject(), targets);
			addStatementInternal(st.getSubject(), st.getPredicate(), st.getObject(), targets);
			count++;
		}
		return count;
	}

	@Override
	public void removeStatements(Resource subj, IRI pred, Value obj, Resource... contexts) throws SailException {
		removeStatement(null, subj, pred, obj, contexts);
	}

	@Override
	public void removeStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		verifyIsOpen();
		verifyIsActive();
		removeStatementsInternal(subj, pred, obj, contexts);
	}

	@Override
	protected void removeStatementsInternal(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		remove(explicitBranch, explicitSink(), false, subj, pred, obj, contexts);
	}

	@Override
	protected void clearInternal(Resource... contexts) throws SailException {
		explicitSink().clear(contexts);
		sailChangedEvent.setStatementsRemoved(true);
	}

	public boolean addInferredStatement(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		verifyIsOpen();
		verifyIsActive();
		add(inferredSink(), true, subj, pred, obj, contexts);
		sailChangedEvent.setStatementsAdded(true);
		return true;
	}

	public boolean removeInferredStatement(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		verifyIsOpen();
		verifyIsActive();
		return remove(inferredBranch, inferredSink(), true, subj, pred, obj, contexts);
	}

	public void clearInferred(Resource... contexts) throws SailException {
		verifyIsOpen();
		verifyIsActive();
		inferredSink().clear(contexts);
		sailChangedEvent.setStatementsRemoved(true);
	}

	@Override
	protected void setNamespaceInternal(String prefix, String name) throws SailException {
		explicitSink().setNamespace(prefix, name);
	}

	@Override
	protected void removeNamespaceInternal(String prefix) throws SailException {
		explicitSink().removeNamespace(prefix);
	}

	@Override
	protected void clearNamespacesInternal() throws SailException {
		explicitSink().clearNamespaces();
	}

	private void add(SailSink sink, boolean inferred, Resource subj, IRI pred, Value obj, Resource... contexts) {
		if (contexts == null || contexts.length == 0) {
			contexts = new Resource[] { null };
		}
		for (Resource context : contexts) {
			sink.approve(subj, pred, obj, context);
			if (hasConnectionListeners()) {
				notifyStatementAdded(vf.createStatement(subj, pred, obj, context), inferred);
			}
		}
	}

	/**
	 * Removes the matching statements that the transaction sees, its own changes included.
	 */
	private boolean remove(SailSource branch, SailSink sink, boolean inferred, Resource subj, IRI pred, Value obj,
			Resource... contexts) {
		flushPendingUpdates();
		List<Statement> removed = new ArrayList<>();
		try (SailClosable acquisition = beginMutationDatasetAcquisition(getTransactionIsolation());
				SailDataset data = branch.dataset(getTransactionIsolation());
				CloseableIteration<? extends Statement> statements = data.getStatements(subj, pred, obj, contexts)) {
			while (statements.hasNext()) {
				removed.add(statements.next());
			}
		}
		for (Statement statement : removed) {
			sink.deprecate(statement);
			if (hasConnectionListeners()) {
				notifyStatementRemoved(statement, inferred);
			}
		}
		if (!removed.isEmpty()) {
			sailChangedEvent.setStatementsRemoved(true);
		}
		return !removed.isEmpty();
	}

	private SailSink explicitSink() {
		if (explicitSink == null) {
			explicitSink = explicitBranch.sink(getTransactionIsolation());
		}
		return explicitSink;
	}

	private SailSink inferredSink() {
		if (inferredSink == null) {
			inferredSink = inferredBranch.sink(getTransactionIsolation());
		}
		return inferredSink;
	}

	private void flushPendingUpdates() {
		if (explicitSink != null) {
			explicitSink.flush();
		}
		if (inferredSink != null) {
			inferredSink.flush();
		}
	}

	private void endTransaction() {
		SailClosable[] open = { explicitSink, inferredSink, explicitBranch, inferredBranch };
		explicitSink = null;
		inferredSink = null;
		explicitBranch = null;
		inferredBranch = null;
		for (SailClosable closable : open) {
			if (closable != null) {
				closable.close();
			}
		}
	}

	/**
	 * The data that a read sees: inside a transaction its branches at its isolation level, else the committed state.
	 */
	private SailDataset dataset(boolean includeInferred) throws SailException {
		IsolationLevel level;
		SailSource explicit;
		SailSource inferred;
		if (isActive() && explicitBranch != null && useTransactionReadBranch()) {
			flushPendingUpdates();
			level = getTransactionIsolation();
			explicit = explicitBranch;
			inferred = inferredBranch;
		} else {
			level = IsolationLevels.READ_COMMITTED;
			explicit = getExplicitSailSource();
			inferred = getInferredSailSource();
		}
		try (SailClosable acquisition = beginDatasetAcquisition(level)) {
			SailDataset explicitData = explicit.dataset(level);
			if (!includeInferred) {
				return explicitData;
			}
			try {
				return new UnionSailDataset(explicitData, inferred.dataset(level));
			} catch (RuntimeException | Error e) {
				explicitData.close();
				throw e;
			}
		}
	}

	/**
	 * Reads from the dataset, which is closed with the iteration that the read returned, or at once if the read
	 * fails.
	 */
	private static <T> CloseableIteration<T> closing(SailDataset data,
			Function<SailDataset, CloseableIteration<? extends T>> read) {
		CloseableIteration<? extends T> iteration;
		try {
			iteration = read.apply(data);
		} catch (RuntimeException | Error e) {
			data.close();
			throw e;
		}
		return new IterationWrapper<T>(iteration) {
			@Override
			protected void handleClose() {
				try {
					super.handleClose();
				} finally {
					data.close();
				}
			}
		};
	}
}
