/*
 * JMH benchmark of ORDER BY with LIMIT in a memory store: a trial-level setup fills the store once
 * with the parameterized number of statements and builds the query text, each invocation opens a
 * connection and drains the sorted result, and teardown shuts the repository down.
 */
package org.eclipse.rdf4j.benchmark;

import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.BenchmarkMode;
import org.openjdk.jmh.annotations.Level;
import org.openjdk.jmh.annotations.Mode;
import org.openjdk.jmh.annotations.OutputTimeUnit;
import org.openjdk.jmh.annotations.Param;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;
import org.openjdk.jmh.annotations.TearDown;

/**
 * Measures an ORDER BY with LIMIT over every statement of a store that holds {@code countk} thousand statements, with
 * the store's iteration cache sync threshold set to {@code syncThreshold}.
 */
@State(Scope.Benchmark)
@BenchmarkMode(Mode.AverageTime)
@OutputTimeUnit(TimeUnit.MILLISECONDS)
public class QueryOrderBenchmark {

	private static final String NAMESPACE = "http://example.com/order/";

	/**
	 * 1 or 10, for 1,000 or 10,000 statements.
	 */
	@Param({ "1", "10" })
	public int countk;

	@Param({ "1", "100" })
	public int limit;

	@Param({ "0", "10000" })
	public int syncThreshold;

	private SailRepository repository;
	private String query;

	@Setup(Level.Trial)
	public void setup() {
		MemoryStore store = new MemoryStore();
		// Set before the store is wrapped and filled.
		store.setIterationCacheSyncThreshold(syncThreshold);
		repository = new SailRepository(store);
		int count = countk * 1000;
		try (RepositoryConnection connection = repository.getConnection()) {
			ValueFactory vf = connection.getValueFactory();
			// Ten predicates are used in turn, so each holds a tenth of the statements.
			IRI[] predicates = new IRI[10];
			for (int i = 0; i < predicates.length; i++) {
				predicates[i] = vf.createIRI(NAMESPACE, "p" + i);
			}
			connection.begin();
			for (int i = 0; i < count; i++) {
				// The objects come in a scrambled order, so sorting them is real work.
				connection.add(vf.createIRI(NAMESPACE, "s" + i), predicates[i % predicates.length],
						vf.createLiteral((i * 7919L) % count));
			}
			connection.commit();
		}
		query = "SELECT ?s ?p ?o WHERE { ?s ?p ?o } ORDER BY ?o LIMIT " + limit;
	}

	@TearDown(Level.Trial)
	public void tearDown() {
		repository.shutDown();
	}

	@Benchmark
	public void selectAll() {
		// The result is read to the end so the whole sort and limit run inside the measured time,
		// along with opening the connection.
		try (RepositoryConnection connection = repository.getConnection();
				TupleQueryResult result = connection.prepareTupleQuery(query).evaluate()) {
			while (result.hasNext()) {
				result.next();
			}
		}
	}
}
