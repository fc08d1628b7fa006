package org.eclipse.rdf4j.workbench.base;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Operation;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.util.QueryBatch;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * A page whose table holds statements, in the columns that the page names (subject, predicate, object, context). A
 * GET lists one batch ({@code batch-size}, {@code batch-offset}) of the explicit statements that match the request's
 * {@code subject}, {@code predicate}, {@code object} and {@code context} (each optional and in N-Triples form;
 * {@code context} may repeat).
 */
public abstract class TupleServlet extends TransformationServlet {

	private static final String[] POSITIONS = { "subject", "predicate", "object", "context" };

	private static final String DEFAULT_GRAPH_STATEMENTS = "SELECT ?subject ?predicate ?object ?context WHERE { { GRAPH <"
			+ RDF4J.NIL + "> { ?subject ?predicate ?object } } UNION { GRAPH ?context { ?subject ?predicate ?object } } }";

	private static final String NAMED_GRAPH_STATEMENTS = "SELECT ?subject ?predicate ?object ?context "
			+ "WHERE { GRAPH ?context { ?subject ?predicate ?object } }";

	private final String[] variables;

	protected TupleServlet(String... variables) {
		this.variables = variables;
	}

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		QueryBatch batch = QueryBatch.from(req);
		Pattern pattern = Pattern.of(req);
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		try (RepositoryConnection con = repository.getConnection()) {
			con.setParserConfig(NON_VERIFYING_PARSER_CONFIG);
			builder.repositoryOrigins(con);
			builder.start(variables);
			builder.link(List.of("info"));
			long skipped = 0;
			int count = 0;
			for (TupleQuery query : pattern.queries(con)) {
				try (TupleQueryResult result = query.evaluate()) {
					while (count < batch.getSize() && result.hasNext()) {
						BindingSet row = result.next();
						if (skipped++ >= batch.getOffset()) {
							builder.result(pattern.statement(row));
							count++;
						}
					}
				}
			}
		}
		builder.end();
	}

	/**
	 * The statements that a request names: a term or null for each position, and the contexts (none for all).
	 */
	public record Pattern(Resource subject, IRI predicate, Value object, List<Resource> contexts) {

		public static Pattern of(WorkbenchRequest req) throws BadRequestException {
			Value subject = req.getValue("subject");
			Value predicate = req.getValue("predicate");
			if (subject != null && !subject.isResource() || predicate != null && !predicate.isIRI()) {
				throw new BadRequestException("The subject must be an IRI or a blank node, the predicate an IRI");
			}
			List<Resource> contexts = new ArrayList<>();
			for (Value context : req.getValues("context")) {
				if (!context.isResource()) {
					throw new BadRequestException("A context must be an IRI or a blank node");
				}
				contexts.add((Resource) context);
			}
			return new Pattern((Resource) subject, (IRI) predicate, req.getValue("object"), contexts);
		}

		public boolean isEmpty() {
			return subject == null && predicate == null && object == null && contexts.isEmpty();
		}

		/**
		 * Explicit statements with their context ({@code ?context} unbound in the default graph): one query for each
		 * context, else one for all. The terms are bindings of the query.
		 */
		public List<TupleQuery> queries(RepositoryConnection con) {
			List<TupleQuery> queries = new ArrayList<>();
			for (Resource context : contexts.isEmpty() ? Collections.<Resource>singletonList(null)
					: contexts) {
				TupleQuery query = con.prepareTupleQuery(context == null ? DEFAULT_GRAPH_STATEMENTS
						: NAMED_GRAPH_STATEMENTS);
				query.setIncludeInferred(false);
				bind(query, context);
				queries.add(query);
			}
			return queries;
		}

		/** Binds the pattern's terms, and the context when one is given, to the operation's variables. */
		public void bind(Operation operation, Resource context) {
			Value[] terms = { subject, predicate, object, context };
			for (int i = 0; i < terms.length; i++) {
				if (terms[i] != null) {
					operation.setBinding(POSITIONS[i], terms[i]);
				}
			}
		}

		/** Subject, predicate, object and context of a row of the queries. */
		public Object[] statement(BindingSet row) {
			Object[] values = new Object[POSITIONS.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.getValue(POSITIONS[i]);
			}
			return values;
		}
	}
}
