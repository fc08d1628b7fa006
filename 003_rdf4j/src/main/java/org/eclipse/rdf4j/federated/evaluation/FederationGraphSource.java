/*
 * Supplies evaluation with the statements and graph names of all federation members. Statement
 * lookups go straight to the strategy for this query. getContextIDs lazily walks the members in
 * order. For each member it uses a graph-name list captured by the strategy when one exists, and
 * otherwise opens a connection and lists contexts. Names are mapped back to local identity, and
 * each distinct graph is yielded once. At most one member connection is held at a time. It is
 * closed when its names run out, on failure, or when the iteration is closed.
 */
package org.eclipse.rdf4j.federated.evaluation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.FilterIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.federated.endpoint.Endpoint;
import org.eclipse.rdf4j.federated.structures.QueryInfo;
import org.eclipse.rdf4j.federated.util.FedXUtil;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.repository.DelegatingRepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.http.HTTPRepository;
import org.eclipse.rdf4j.repository.sparql.SPARQLConnection;

/**
 * Triple source over the statements and graph names of the federation members.
 */
final class FederationGraphSource implements org.eclipse.rdf4j.query.algebra.evaluation.TripleSource {
	// Probes whether the bound graph holds any statement.
	private static final String GRAPH_HAS_STATEMENTS = "ASK { GRAPH ?name { ?s ?p ?o } }";

	private final FederationEvaluationStrategy strategy;
	private final QueryInfo queryInfo;
	private final List<Endpoint> members;
	/**
	 * When true, getContextIDs asks the strategy to prepare graph snapshots for all members first.
	 * The three-argument constructor sets it true.
	 */
	private final boolean snapshotUnboundSelection;

	FederationGraphSource(FederationEvaluationStrategy strategy, QueryInfo queryInfo, List<Endpoint> members) {
		this(strategy, queryInfo, members, true);
	}

	FederationGraphSource(FederationEvaluationStrategy strategy, QueryInfo queryInfo, List<Endpoint> members,
			boolean snapshotUnboundSelection) {
		this.strategy = strategy;
		this.queryInfo = queryInfo;
		this.members = members;
		this.snapshotUnboundSelection = snapshotUnboundSelection;
	}

	@Override
	public ValueFactory getValueFactory() {
		return SimpleValueFactory.getInstance();
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate,
			Value object,
			Resource... contexts) {
		return strategy.getStatements(queryInfo, subject, predicate, object, contexts);
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() {
		if (snapshotUnboundSelection) {
			// Runs eagerly at the call, before any graph name is requested.
			strategy.prepareGraphSnapshots(members, queryInfo);
		}
		return new LookAheadIteration<Resource>() {
			private final Iterator<Endpoint> endpoints = members.iterator();
			// Deduplicates across members. A graph listed by two endpoints is returned only from
			// the first one.
			private final Set<Resource> seen = new HashSet<>();
			private RepositoryConnection connection;
			private CloseableIteration<Resource> graphNames;
			private EndpointIdentity identity;

			@Override
			protected Resource getNextElement() {
				try {
					while (true) {
						while (graphNames != null) {
							if (!graphNames.hasNext()) {
								closeCurrent();
								break;
							}
							Resource context = graphNames.next();
							// Names already scoped by RemoteGraphSnapshot are kept as they are.
							// Others are mapped through the current member's identity, and null
							// names are skipped.
							if (context != null && !RemoteGraphSnapshot.isScoped(context)) {
								context = (Resource) identity.incoming(context);
							}
							if (context != null && seen.add(context)) {
								return context;
							}
						}
						if (!endpoints.hasNext()) {
							// Null tells LookAheadIteration the sequence has ended.
							return null;
						}
						Endpoint endpoint = endpoints.next();
						// Each member gets a fresh identity, so its names are mapped with that
						// member's scope and flags.
						identity = new EndpointIdentity(endpoint, queryInfo);
						List<Resource> capturedGraphNames = strategy.getRemoteGraphNames(endpoint);
						// A captured list needs no connection. The connection stays null, and
						// closeCurrent then closes only the list iteration.
						if (capturedGraphNames != null) {
							graphNames = new CloseableIteratorIteration<>(
									capturedGraphNames.iterator());
							continue;
						}
						connection = endpoint.getConnection();
						graphNames = openContexts(connection);
					}
				} catch (RuntimeException failure) {
					// Any failure closes the whole iteration before it is rethrown. A failure from
					// close is attached as suppressed unless it is the same throwable.
					try {
						close();
					} catch (RuntimeException | Error closeFailure) {
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				} catch (Error failure) {
					try {
						close();
					} catch (RuntimeException | Error closeFailure) {
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				}
			}

			private void closeCurrent() {
				// Both fields are cleared before closing, so a failed close is never retried on
				// the same resources. The connection is still closed when closing the names
				// throws, and its own failure is suppressed under the first.
				CloseableIteration<Resource> current = graphNames;
				graphNames = null;
				RepositoryConnection currentConnection = connection;
				connection = null;
				try {
					if (current != null) {
						current.close();
					}
				} catch (RuntimeException failure) {
					try {
						if (currentConnection != null) {
							currentConnection.close();
						}
					} catch (RuntimeException | Error closeFailure) {
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				} catch (Error failure) {
					try {
						if (currentConnection != null) {
							currentConnection.close();
						}
					} catch (RuntimeException | Error closeFailure) {
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				}
				// Reached only when the name iteration closed without throwing.
				if (currentConnection != null) {
					currentConnection.close();
				}
			}

			@Override
			protected void handleClose() {
				closeCurrent();
				// Drops the remembered names once the iteration is closed.
				seen.clear();
			}
		};
	}

	private static RepositoryConnection unwrapDelegates(RepositoryConnection connection) {
		// Follows delegate links to the innermost connection, stopping early when a wrapper
		// reports a null delegate.
		RepositoryConnection current = connection;
		while (current instanceof DelegatingRepositoryConnection) {
			RepositoryConnection delegate = ((DelegatingRepositoryConnection) current)
					.getDelegate();
			if (delegate == null) {
				break;
			}
			current = delegate;
		}
		return current;
	}

	private CloseableIteration<Resource> openContexts(RepositoryConnection connection) {
		if (queryInfo.getIncludeInferred()) {
			// With inference enabled, all context IDs are reported unfiltered.
			return connection.getContextIDs();
		}
		// Inspect the innermost connection to choose how graphs are probed.
		RepositoryConnection delegate = unwrapDelegates(connection);
		if (delegate instanceof SPARQLConnection) {
			// SPARQL connections also return their contexts unfiltered.
			return connection.getContextIDs();
		}
		// Only HTTP repositories get the ASK probe, prepared on the outer connection. Other stores
		// are checked with hasStatement instead.
		BooleanQuery nonEmpty = delegate.getRepository() instanceof HTTPRepository
				? connection.prepareBooleanQuery(GRAPH_HAS_STATEMENTS)
				: null;
		if (nonEmpty != null) {
			// Applies the federation's execution time limit to the probe query.
			FedXUtil.applyMaxQueryExecutionTime(nonEmpty,
					queryInfo.getFederationContext());
		}
		return new FilterIteration<Resource>(connection.getContextIDs()) {
			@Override
			protected boolean accept(Resource context) {
				// Null contexts are never reported.
				if (context == null) {
					return false;
				}
				// Example: a graph with only inferred statements fails the explicit check and
				// passes the inferred check, so it is dropped. A graph with no statements fails
				// both checks and is kept.
				if (nonEmpty == null) {
					// Keep graphs with explicit statements.
					if (connection.hasStatement(null, null, null, false, context)) {
						return true;
					}
					// Otherwise drop graphs whose only statements are inferred.
					return !connection.hasStatement(null, null, null, true, context);
				}
				// One probe serves every context, so the binding, dataset and inference flag are
				// set again on each call.
				nonEmpty.setBinding("name", context);
				// Restrict the probe's dataset to the probed graph.
				SimpleDataset dataset = null;
				// A blank-node context leaves the dataset null, so the probe runs unrestricted.
				if (context instanceof IRI) {
					dataset = new SimpleDataset();
					dataset.addNamedGraph((IRI) context);
				}
				nonEmpty.setDataset(dataset);
				nonEmpty.setIncludeInferred(false);
				// Same outcome as the hasStatement path. An empty graph fails both evaluations and
				// is kept.
				if (nonEmpty.evaluate()) {
					return true;
				}
				// Drop graphs whose only statements are inferred.
				nonEmpty.setIncludeInferred(true);
				return !nonEmpty.evaluate();
			}

			@Override
			protected void handleClose() {
				// The connection is closed by the enclosing iteration.
			}
		};
	}
}
