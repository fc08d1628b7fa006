/*
 * Answers the classes used in rdf:type statements, filtered and sorted, with optional instance
 * counts. A first query collects the distinct types that pass the filter, under BrowseList's
 * reporting time limit, and the list is then sorted by name. When counts are requested, a second
 * grouped query on its own connection fills a map of instance counts within the count budget. Each
 * type is written with its count from the map, or null.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Lists the distinct classes that resources have ({@code rdf:type}), by name, whose shown name holds the
 * {@code filter}; with {@code counts=true} each with its number of instances, counted within the count budget.
 */
public class TypesServlet extends TransformationServlet {

	private static final String TYPES = "SELECT DISTINCT ?type WHERE { ?resource a ?type }";

	private static final String INSTANCES = "SELECT ?type (COUNT(DISTINCT ?resource) AS ?instances) "
			+ "WHERE { ?resource a ?type } GROUP BY ?type";

	private final BrowseList counts = new BrowseList(() -> repository);

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String filter = BrowseList.filter(req);
		Predicate<Value> matching = BrowseList.matching(filter);
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		List<Value> types = new ArrayList<>();
		try (RepositoryConnection con = repository.getConnection()) {
			// Origins are enabled on the connection before the builder reads them from it.
			TupleResultBuilder.enableRepositoryOrigins(con);
			builder.repositoryOrigins(con);
			BrowseList.reportingTimeLimit("Listing types", () -> {
				try (TupleQueryResult result = BrowseList.browseQuery(con, TYPES).evaluate()) {
					while (result.hasNext()) {
						Value type = result.next().getValue("type");
						if (matching.test(type)) {
							types.add(type);
						}
					}
				}
				return types;
			});
		}
		types.sort(BrowseList.BY_NAME);
		// A concurrent map, so the writes from the counting lambda and the reads below need no
		// extra locking.
		Map<Value, Long> instances = new ConcurrentHashMap<>();
		// True only when counts were requested and withinBudget returned an empty result; when
		// counts aren't requested, the && skips the count query entirely.
		boolean countsTimedOut = BrowseList.countsRequested(req) && counts.withinBudget(() -> {
			try (RepositoryConnection con = repository.getConnection()) {
				TupleQuery query = con.prepareTupleQuery(INSTANCES);
				// The query itself is also limited to the budget, given in seconds.
				query.setMaxExecutionTime(BrowseList.COUNT_BUDGET_SECONDS);
				try (TupleQueryResult result = query.evaluate()) {
					while (result.hasNext()) {
						BindingSet row = result.next();
						// The count binding is cast to Literal and read as a long, so an integer
						// literal 42 becomes 42L.
						BrowseList.keep(instances, row.getValue("type"),
								((Literal) row.getValue("instances")).longValue());
					}
				}
			}
			return Boolean.TRUE;
		}).isEmpty();
		builder.start("type", "instances");
		builder.link(List.of("info"));
		BrowseList.echoFilter(builder, filter);
		if (countsTimedOut) {
			BrowseList.countsTimedOut(builder);
		}
		for (Value type : types) {
			// A type absent from the map, because counts weren't requested or weren't reached,
			// gets a null count.
			builder.result(type, instances.get(type));
		}
		builder.end();
	}

	@Override
	public void destroy() {
		counts.shutdown();
		super.destroy();
	}
}
