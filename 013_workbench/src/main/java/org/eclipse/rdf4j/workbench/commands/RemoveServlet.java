package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.workbench.base.TupleServlet;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Removes the statements that match a {@code subject}, {@code predicate}, {@code object} and {@code context}, each
 * optional but one at least, in N-Triples form; without a context they are removed from every graph. GET lists the
 * statements that match.
 */
public class RemoveServlet extends TupleServlet {

	private static final String REMOVE = "DELETE { ?subject ?predicate ?object } WHERE { ?subject ?predicate ?object }";

	private static final String REMOVE_FROM_GRAPH = "DELETE { GRAPH ?context { ?subject ?predicate ?object } } "
			+ "WHERE { GRAPH ?context { ?subject ?predicate ?object } }";

	public RemoveServlet() {
		super("subject", "predicate", "object", "context");
	}

	@Override
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		Pattern pattern = Pattern.of(req);
		if (pattern.isEmpty()) {
			throw new BadRequestException("A subject, predicate, object or context is required");
		}
		try (RepositoryConnection con = repository.getConnection()) {
			remove(con, pattern);
		}
		writeDone(req, resp, "remove");
	}

	/** Removes what the pattern matches in one transaction; the terms are bindings of the updates. */
	static void remove(RepositoryConnection con, Pattern pattern) {
		con.begin();
		try {
			for (Resource context : pattern.contexts().isEmpty() ? Collections.<Resource>singletonList(null)
					: pattern.contexts()) {
				Update update = con.prepareUpdate(context == null ? REMOVE : REMOVE_FROM_GRAPH);
				pattern.bind(update, context);
				update.execute();
			}
			con.commit();
		} catch (RuntimeException e) {
			con.rollback();
			throw e;
		}
	}
}
