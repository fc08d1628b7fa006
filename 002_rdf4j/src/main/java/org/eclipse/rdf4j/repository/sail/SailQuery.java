package org.eclipse.rdf4j.repository.sail;

import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.InterruptingTimeLimit;
import org.eclipse.rdf4j.common.iteration.TimeLimitIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.ParsedTupleQuery;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder.SlowQueryContext;

/**
 * A parsed query that is evaluated by the store of a {@link SailRepositoryConnection}.
 */
public abstract class SailQuery extends SailOperation implements Query {

	private final ParsedQuery parsedQuery;

	private boolean lmdbResultCacheRequested;

	protected SailQuery(ParsedQuery parsedQuery, SailRepositoryConnection connection) {
		super(connection);
		this.parsedQuery = parsedQuery;
	}

	public ParsedQuery getParsedQuery() {
		return parsedQuery;
	}

	/**
	 * Asks an LMDB store to answer this query from, and keep its result in, its query result cache.
	 */
	public void setLmdbResultCacheRequested(boolean requested) {
		lmdbResultCacheRequested = requested;
	}

	public boolean isLmdbResultCacheRequested() {
		return lmdbResultCacheRequested;
	}

	/**
	 * The dataset set on this query, or else the one the query text declares.
	 */
	protected Dataset getActiveDataset() {
		return getDataset() != null ? getDataset() : parsedQuery.getDataset();
	}

	/**
	 * The solutions of the query, which end with a {@link QueryInterruptedException} once its maximum execution time
	 * has passed.
	 */
	protected CloseableIteration<? extends BindingSet> evaluateBindings() throws QueryEvaluationException {
		CloseableIteration<? extends BindingSet> solutions;
		// The limit interrupts this thread from the store's evaluation on, so its eager steps give way to it too.
		InterruptingTimeLimit limit = getMaxExecutionTime() > 0
				? InterruptingTimeLimit.start(TimeUnit.SECONDS.toMillis(getMaxExecutionTime()))
				: null;
		// The store reads the query's context while it opens the evaluation.
		SlowQueryContext previous = SlowQueryContextHolder.get();
		SlowQueryContextHolder.restore(new SlowQueryContext(parsedQuery.getSourceString(), getQueryType(),
				lmdbResultCacheRequested, previous == null ? null : previous.getForcedExecutionStrategy()));
		try {
			solutions = getConnection().getSailConnection()
					.evaluate(parsedQuery.getTupleExpr().clone(), getActiveDataset(), getBindings(),
							getIncludeInferred());
		} catch (RuntimeException e) {
			if (limit != null && limit.fired()) {
				throw exceededMaxExecutionTime();
			}
			throw e instanceof SailException ? new QueryEvaluationException(e.getMessage(), e) : e;
		} finally {
			SlowQueryContextHolder.restore(previous);
			if (limit != null) {
				limit.close();
			}
		}
		if (getConnection().getSailConnection() instanceof SailResultValueExposure exposure) {
			solutions = exposure.exposeIteration(solutions, SailResultValueExtractor.BINDING_SETS);
		}
		if (limit == null) {
			return solutions;
		}
		// The iteration gets the time that is left; none left ends the query here.
		long remainingMillis = limit.remainingMillis();
		if (limit.fired() || remainingMillis <= 0) {
			solutions.close();
			throw exceededMaxExecutionTime();
		}
		return new TimeLimitIteration<BindingSet>(solutions, remainingMillis) {
			@Override
			protected void throwInterruptedException() {
				throw exceededMaxExecutionTime();
			}
		};
	}

	private static QueryInterruptedException exceededMaxExecutionTime() {
		return new QueryInterruptedException("Query evaluation exceeded its maximum execution time");
	}

	private QueryType getQueryType() {
		return parsedQuery instanceof ParsedTupleQuery ? QueryType.TUPLE
				: parsedQuery instanceof ParsedGraphQuery ? QueryType.GRAPH : QueryType.BOOLEAN;
	}

	@Override
	public Explanation explain(Explanation.Level level) {
		try {
			return getConnection().getSailConnection()
					.explain(level, parsedQuery.getTupleExpr().clone(), getActiveDataset(), getBindings(),
							getIncludeInferred(), getMaxExecutionTime());
		} catch (SailException e) {
			throw new QueryEvaluationException(e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return parsedQuery.toString();
	}
}
