/*
 * Copies every triple of one remote endpoint response into in-memory models and answers SPARQL
 * over that copy locally. capture reads a tuple result row by row and rewrites blank nodes through
 * a response scope whose identity scope is the snapshot itself. It files each triple in the
 * default graph or a named graph and gathers any quoted triple terms. The snapshot then serves as
 * the triple source for a DefaultEvaluationStrategy in evaluate, and the static checks read a
 * blank node's provenance to find which snapshot and endpoint it came from. Load holds the
 * connection and result being read, so cancellation, interruption or timeout stops the capture and
 * closes them.
 */
package org.eclipse.rdf4j.federated.evaluation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.federated.structures.QueryInfo;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.QueryParseOptions;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.NativeTripleTermSource;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.impl.RemoteBNode;
import org.eclipse.rdf4j.query.parser.ParsedTupleQuery;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Capture of one remote graph endpoint response.
 */
final class RemoteGraphSnapshot implements NativeTripleTermSource {
	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Rows from the first UNION branch leave ?g unbound and are treated as default-graph data;
	 * rows from the GRAPH branch carry their graph name.
	 */
	private static final String QUERY = "SELECT ?g ?s ?p ?o WHERE { { ?s ?p ?o } UNION { GRAPH ?g { ?s ?p ?o } } }";

	private final Model defaultGraph = new LinkedHashModel();
	private final Model namedGraphs = new LinkedHashModel();
	private final Set<TripleTerm> tripleTerms = new LinkedHashSet<>();
	private final String endpoint;
	private volatile boolean released;

	private RemoteGraphSnapshot(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Each row must bind ?s and ?p. The result is closed whether the capture succeeds or fails,
	 * and a close error is attached as suppressed to any capture failure.
	 */
	static RemoteGraphSnapshot capture(TupleQuery query, String endpoint, Load load) {
		RemoteGraphSnapshot snapshot = new RemoteGraphSnapshot(endpoint);
		// The snapshot is passed as the identity scope, so every mapped blank node records it and
		// owner can later find it.
		RemoteBNode.ResponseScope identities = RemoteBNode.newResponseScope(
				load.queryInfo.getBlankNodeAllocationScope(), VF, snapshot, false);
		load.checkOpen();
		TupleQueryResult rows = load.retain(query.evaluate());
		Throwable failure = null;
		try {
			// The open check runs before hasNext and before next, so a cancelled or timed-out load
			// stops between rows instead of storing more data.
			while (true) {
				load.checkOpen();
				if (!rows.hasNext()) {
					break;
				}
				load.checkOpen();
				BindingSet row = rows.next();
				Resource subject = (Resource) identities.map(row.getValue("s"));
				IRI predicate = (IRI) row.getValue("p");
				Value object = identities.map(row.getValue("o"));
				Resource graph = (Resource) identities.map(row.getValue("g"));
				snapshot.collectTripleTerms(subject);
				snapshot.collectTripleTerms(object);
				// A null graph sends the triple to the default graph; otherwise the mapped graph
				// name becomes its context in namedGraphs.
				if (graph == null) {
					snapshot.defaultGraph.add(subject, predicate, object);
				} else {
					snapshot.namedGraphs.add(subject, predicate, object, graph);
				}
			}
			// This final check makes a cancel that arrives after the last row still fail the
			// capture.
			load.checkOpen();
			return snapshot;
		} catch (RuntimeException | Error captureFailure) {
			failure = captureFailure;
			throw captureFailure;
		} finally {
			load.closeIteration(failure);
		}
	}

	static String queryString() {
		return QUERY;
	}

	/**
	 * Recurses through subject and object; add returns false for a term already held, so each
	 * distinct nested term is walked once.
	 */
	private void collectTripleTerms(Value value) {
		if (value instanceof TripleTerm) {
			TripleTerm triple = (TripleTerm) value;
			if (tripleTerms.add(triple)) {
				collectTripleTerms(triple.getSubject());
				collectTripleTerms(triple.getObject());
			}
		}
	}

	/**
	 * True for a blank node owned by some snapshot, or for a triple term that has such a node
	 * anywhere in its subject or object chain.
	 */
	static boolean isScoped(Value value) {
		return owner(value) != null || value instanceof TripleTerm && (isScoped(((TripleTerm) value).getSubject())
				|| isScoped(((TripleTerm) value).getObject()));
	}

	/**
	 * Values with no snapshot owner, such as IRIs and literals, belong to every endpoint. A triple
	 * term belongs only if both its subject and its object do, so a term quoting a node captured
	 * from endpoint A fails the check for endpoint B.
	 */
	static boolean belongsTo(Value value, String endpoint) {
		RemoteGraphSnapshot owner = owner(value);
		if (owner != null) {
			return owner.endpoint.equals(endpoint);
		}
		if (value instanceof TripleTerm) {
			TripleTerm triple = (TripleTerm) value;
			return belongsTo(triple.getSubject(), endpoint) && belongsTo(triple.getObject(), endpoint);
		}
		return true;
	}

	private static RemoteGraphSnapshot owner(Value value) {
		if (value instanceof RemoteBNode) {
			RemoteBNode.Provenance provenance = ((RemoteBNode) value).getProvenance();
			if (provenance != null && provenance.identityScope() instanceof RemoteGraphSnapshot) {
				return (RemoteGraphSnapshot) provenance.identityScope();
			}
		}
		return null;
	}

	/**
	 * Any blank node is rejected unless this snapshot owns it, including nodes with no snapshot
	 * owner at all. A released snapshot throws before any node is checked.
	 */
	void validateScopedValue(Value value) {
		checkOpen();
		if (value instanceof BNode && owner(value) != this) {
			throw new QueryEvaluationException(
					"A snapshot blank node belongs to a different captured endpoint response");
		}
		if (value instanceof TripleTerm) {
			TripleTerm triple = (TripleTerm) value;
			validateScopedValue(triple.getSubject());
			validateScopedValue(triple.getObject());
		}
	}

	private void checkOpen() {
		if (released) {
			throw new QueryEvaluationException("The captured endpoint response has been released");
		}
	}

	List<Resource> graphNames() {
		return List.copyOf(namedGraphs.contexts());
	}

	/**
	 * Returns true only for a canonical-result RemoteBNode with an identity scope when no named
	 * graph here has the same trusted identity. Any other value yields false.
	 */
	boolean excludesSelectedCanonicalGraph(Value graph) {
		checkOpen();
		if (graph instanceof RemoteBNode) {
			RemoteBNode.Provenance provenance = ((RemoteBNode) graph).getProvenance();
			if (provenance != null && provenance.canonicalResultID() && provenance.identityScope() != null) {
				for (Resource candidate : namedGraphs.contexts()) {
					if (candidate instanceof RemoteBNode && RemoteBNode.sameTrustedIdentity((RemoteBNode) graph,
							(RemoteBNode) candidate)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The dataset set on the query takes precedence over one declared in the text.
	 */
	CloseableIteration<BindingSet> evaluate(String text, TupleQuery query, BindingSet nativeBindings,
			FederatedServiceResolver resolver) {
		checkOpen();
		ParsedTupleQuery parsed = QueryParserUtil.parseTupleQuery(QueryLanguage.SPARQL, text, null,
				QueryParseOptions.DEFAULT.withGraphAlgebraMode(QueryParseOptions.GraphAlgebraMode.GRAPH));
		Dataset dataset = query.getDataset() == null ? parsed.getDataset() : query.getDataset();
		QueryBindingSet bindings = new QueryBindingSet(query.getBindings());
		// Native bindings are applied after the query's own bindings, so for a shared name the
		// native value wins.
		for (Binding binding : nativeBindings) {
			bindings.setBinding(binding.getName(), binding.getValue());
		}
		// Values carrying snapshot provenance must come from this snapshot, so blank nodes from
		// another captured response cannot be matched here.
		for (Binding binding : bindings) {
			if (isScoped(binding.getValue())) {
				validateScopedValue(binding.getValue());
			}
		}
		DefaultEvaluationStrategy strategy = new DefaultEvaluationStrategy(this, dataset, resolver);
		TupleExpr expression = strategy.optimize(parsed.getTupleExpr(), new EvaluationStatistics(), bindings);
		return strategy.precompile(expression).evaluate(bindings);
	}

	@Override
	public ValueFactory getValueFactory() {
		return VF;
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate, Value object,
			Resource... contexts) {
		// With no contexts, or a single null context, only the default graph is searched; any
		// other context list is matched against the named graphs alone.
		if (contexts.length == 0 || contexts.length == 1 && contexts[0] == null) {
			return new CloseableIteratorIteration<>(defaultGraph.filter(subject, predicate, object).iterator());
		}
		return new CloseableIteratorIteration<>(
				namedGraphs.filter(subject, predicate, object, contexts).iterator());
	}

	@Override
	public CloseableIteration<? extends TripleTerm> getTripleTerms(Resource subject, IRI predicate, Value object) {
		List<TripleTerm> matches = new ArrayList<>();
		for (TripleTerm triple : tripleTerms) {
			if ((subject == null || subject.equals(triple.getSubject()))
					&& (predicate == null || predicate.equals(triple.getPredicate()))
					&& (object == null || object.equals(triple.getObject()))) {
				matches.add(triple);
			}
		}
		return new CloseableIteratorIteration<>(matches.iterator());
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() {
		return new CloseableIteratorIteration<>(new ArrayList<>(namedGraphs.contexts()).iterator());
	}

	/**
	 * The flag is set before the models are cleared, so checked calls made afterwards fail instead
	 * of reading emptied models.
	 */
	void release() {
		released = true;
		defaultGraph.clear();
		namedGraphs.clear();
		tripleTerms.clear();
	}

	/**
	 * Holds the connection and open result of one capture so another thread can cancel it.
	 * getAndSet in the close paths gives each resource to a single closer.
	 */
	static final class Load implements AutoCloseable {
		private final AtomicReference<RepositoryConnection> connection = new AtomicReference<>();
		private final AtomicReference<CloseableIteration<?>> iteration = new AtomicReference<>();
		private volatile boolean cancelled;
		private final QueryInfo queryInfo;

		Load(QueryInfo queryInfo) {
			this.queryInfo = queryInfo;
		}

		/**
		 * If cancel came before the connection was stored, it is closed at once and checkOpen then
		 * throws, so a late connection is not left open.
		 */
		RepositoryConnection retain(RepositoryConnection value) {
			connection.set(value);
			if (cancelled) {
				finishCurrent();
			}
			checkOpen();
			return value;
		}

		<T extends CloseableIteration<?>> T retain(T value) {
			iteration.set(value);
			if (cancelled) {
				closeIteration();
			}
			checkOpen();
			return value;
		}

		void checkOpen() {
			if (cancelled || Thread.currentThread().isInterrupted()) {
				throw new QueryEvaluationException("Query is aborted or closed while capturing remote graphs");
			}
			if (queryInfo.getMaxRemainingTimeMS() <= 0) {
				throw new QueryEvaluationException("Query timed out while capturing remote graphs");
			}
		}

		void closeIteration() {
			CloseableIteration<?> current = iteration.getAndSet(null);
			if (current != null) {
				current.close();
			}
		}

		/**
		 * A close error is rethrown only when there is no primary failure. Otherwise it is added
		 * as suppressed, except when it is the same object, which Throwable.addSuppressed rejects.
		 */
		void closeIteration(Throwable failure) {
			try {
				closeIteration();
			} catch (RuntimeException | Error closeFailure) {
				if (failure == null) {
					throw closeFailure;
				}
				if (failure != closeFailure) {
					failure.addSuppressed(closeFailure);
				}
			}
		}

		/**
		 * The connection is closed in finally, so it is closed even when closing the result
		 * throws. The first error propagates, and a connection close error is suppressed onto it.
		 */
		void finishCurrent() {
			Throwable failure = null;
			try {
				closeIteration();
			} catch (RuntimeException | Error e) {
				failure = e;
				throw e;
			} finally {
				RepositoryConnection current = connection.getAndSet(null);
				if (current != null) {
					try {
						current.close();
					} catch (RuntimeException | Error closeFailure) {
						if (failure == null) {
							throw closeFailure;
						}
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
				}
			}
		}

		void finishCurrent(Throwable failure) {
			try {
				finishCurrent();
			} catch (RuntimeException | Error closeFailure) {
				if (failure == null) {
					throw closeFailure;
				}
				if (failure != closeFailure) {
					failure.addSuppressed(closeFailure);
				}
			}
		}

		void cancel() {
			cancelled = true;
		}

		@Override
		public void close() {
			cancel();
			finishCurrent();
		}
	}
}
