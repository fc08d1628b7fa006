/*
 * Loads each theme's generated dataset of size 40 into a fresh memory store and runs every
 * catalogued query of that theme against it, requiring the catalogue size, a non-empty answer
 * unless the catalogue expects none, and a non-zero count binding unless zero is the expected
 * count.
 */
package org.eclipse.rdf4j.benchmark.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator;
import org.eclipse.rdf4j.benchmark.rio.util.ThemeDataSetGenerator.Theme;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;

class ThemeQueryCatalogTest {

	@Test
	void everyThemedQueryAnswersOnItsGeneratedDataset() {
		for (Theme theme : Theme.values()) {
			SailRepository repository = new SailRepository(new MemoryStore());
			try (RepositoryConnection connection = repository.getConnection()) {
				// All generated statements go in one transaction, committed before any query runs.
				connection.begin();
				ThemeDataSetGenerator.generate(theme, 40, new AbstractRDFHandler() {
					@Override
					public void handleStatement(Statement st) {
						connection.add(st.getSubject(), st.getPredicate(), st.getObject());
					}
				});
				connection.commit();
				List<BenchmarkQuery> queries = ThemeQueryCatalog.benchmarkQueriesFor(theme);
				assertEquals(ThemeQueryCatalog.QUERY_COUNT, queries.size());
				for (int i = 0; i < queries.size(); i++) {
					long rows = 0;
					// -1 stands for no count binding seen, which passes the count check; when
					// several rows carry one, the last row's value is kept.
					long count = -1;
					try (TupleQueryResult result = connection.prepareTupleQuery(queries.get(i).getQuery()).evaluate()) {
						while (result.hasNext()) {
							var bindings = result.next();
							if (bindings.hasBinding("count")) {
								count = Long.parseLong(bindings.getValue("count").stringValue());
							}
							rows++;
						}
					}
					// Queries whose catalogued answer is empty may stay empty; every other one must answer.
					assertTrue(rows > 0 || queries.get(i).getExpectedCount() == 0, theme + " query " + i);
					// An absent expected count defaults to 1, so a zero count then fails.
					assertTrue(count != 0 || ThemeQueryCatalog.expectedCountBindingValueFor(theme, i).orElse(1) == 0,
							theme + " query " + i + " counts nothing");
				}
			} finally {
				repository.shutDown();
			}
		}
	}
}
