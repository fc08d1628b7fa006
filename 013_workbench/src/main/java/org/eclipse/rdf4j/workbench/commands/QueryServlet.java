package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.parser.ParsedBooleanQuery;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder.SlowQueryContext;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicy;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyLoader;
import org.eclipse.rdf4j.workbench.util.LmdbRepositories;
import org.eclipse.rdf4j.workbench.util.LmdbStrategies;
import org.eclipse.rdf4j.workbench.util.QueryBatch;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageProtocol;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageResultWriter;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Runs a SPARQL query given as {@code query} (GET or POST) and answers one batch of its results ({@code batch-size},
 * {@code batch-offset}): the rows of a SELECT, the statements of a CONSTRUCT or DESCRIBE, or the answer of an ASK.
 * {@code infer=false} leaves inferred statements out. A query runs within the workbench policy's default timeout
 * (seconds). On an LMDB-backed repository, {@code lmdb-strategy} names a strategy that its store is forced to use.
 * Without a query it shows the empty editor, with the policy's default timeout and download limit as metadata, and an
 * LMDB-backed repository's forceable strategies ({@code lmdb-strategies}: name, description).
 */
public class QueryServlet extends TransformationServlet {

	/** A query request that can be cancelled by its id. */
	public record RequestOperation(String kind, String id, boolean cancel) {
	}

	@Override
	public String[] getCookieNames() {
		return new String[] { "infer" };
	}

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String query = req.getParameter("query");
		WorkbenchPolicy policy = WorkbenchPolicyLoader.getPolicy(config.getServletContext(), appConfig);
		OptionalInt timeout = policy.getQueryDefaultTimeout();
		if (query == null || query.isBlank()) {
			TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
			if (timeout.isPresent()) {
				builder.metadata("query-default-timeout", timeout.getAsInt());
			}
			if (policy.getQueryDownloadDefaultLimit() > 0) {
				builder.metadata("query-download-default-limit", policy.getQueryDownloadDefaultLimit());
			}
			if (LmdbRepositories.isLmdbBacked(repository, manager, info.getId())) {
				builder.metadata("lmdb-strategies", LmdbStrategies.list(repository));
			}
			builder.start("query");
			builder.link(List.of("info"));
			builder.result("");
			builder.end();
			return;
		}
		QueryBatch batch = QueryBatch.from(req);
		ParsedQuery parsed;
		try {
			parsed = QueryParserUtil.parseQuery(QueryLanguage.SPARQL, query, null);
		} catch (MalformedQueryException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
		try (RepositoryConnection conn = repository.getConnection();
				AutoCloseable forced = forceStrategy(req, query)) {
			if (parsed instanceof ParsedBooleanQuery) {
				boolean answer = prepared(conn.prepareBooleanQuery(query), req, timeout).evaluate();
				getTupleResultBuilder(req, resp, resp.getOutputStream());
				((WorkbenchPageResultWriter) req.getAttribute(WorkbenchPageProtocol.PAGE_RESULT_WRITER_ATTRIBUTE))
						.handleBoolean(answer);
			} else if (parsed instanceof ParsedGraphQuery) {
				req.setAttribute(WorkbenchPageProtocol.PAGE_VIEW_ID_ATTRIBUTE, "query-result-graph");
				TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
				builder.start("subject", "predicate", "object", "context");
				try (GraphQueryResult result = prepared(conn.prepareGraphQuery(QueryLanguage.SPARQL, query), req, timeout)
						.evaluate()) {
					long skipped = 0;
					int count = 0;
					while (result.hasNext() && count < batch.getSize()) {
						Statement st = result.next();
						if (skipped++ >= batch.getOffset()) {
							builder.result(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext());
							count++;
						}
					}
				}
				builder.end();
			} else {
				req.setAttribute(WorkbenchPageProtocol.PAGE_VIEW_ID_ATTRIBUTE, "query-result-tuple");
				TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
				try (TupleQueryResult result = prepared(conn.prepareTupleQuery(query), req, timeout).evaluate()) {
					List<String> names = result.getBindingNames();
					builder.start(names.toArray(new String[0]));
					long skipped = 0;
					int count = 0;
					while (result.hasNext() && count < batch.getSize()) {
						BindingSet row = result.next();
						if (skipped++ >= batch.getOffset()) {
							List<Value> values = new ArrayList<>(names.size());
							for (String name : names) {
								values.add(row.getValue(name));
							}
							builder.result(values.toArray());
							count++;
						}
					}
				}
				builder.end();
			}
		}
	}

	/**
	 * Forces the chosen strategy ({@code lmdb-strategy}) of an LMDB-backed repository on the thread's queries, through
	 * their query context, until closed.
	 */
	private AutoCloseable forceStrategy(WorkbenchRequest req, String query) {
		String strategy = req.getParameter("lmdb-strategy");
		if (strategy == null || strategy.isBlank()
				|| !LmdbRepositories.isLmdbBacked(repository, manager, info.getId())) {
			return () -> {
			};
		}
		SlowQueryContext previous = SlowQueryContextHolder.get();
		SlowQueryContextHolder.restore(new SlowQueryContext(query, null, false, strategy));
		return () -> SlowQueryContextHolder.restore(previous);
	}

	private static <Q extends Query> Q prepared(Q query, WorkbenchRequest req, OptionalInt timeout) {
		query.setIncludeInferred(!"false".equals(req.getParameter("infer")));
		timeout.ifPresent(query::setMaxExecutionTime);
		return query;
	}
}
