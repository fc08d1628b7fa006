/*
 * Empties the bound repository, either completely or only in the named graphs that the request
 * lists. GET echoes the repository's id and description for confirmation. POST reuses the
 * statement pattern of the tuple pages, but keeps only its contexts.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.base.TupleServlet.Pattern;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Removes every statement of the repository, or of the named graphs given as {@code context} (repeated, in
 * N-Triples form). GET shows which repository.
 */
public class ClearServlet extends TransformationServlet {

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.start("id", "description");
		builder.link(List.of("info"));
		builder.result(info.getId(), info.getDescription());
		builder.end();
	}

	@Override
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		// Pattern.of still validates subject, predicate and object, so a literal subject fails
		// with a 400 even though those terms are then dropped.
		Pattern graphs = new Pattern(null, null, null, Pattern.of(req).contexts());
		try (RepositoryConnection con = repository.getConnection()) {
			// The pattern is empty only when no context was given, which selects CLEAR ALL over a
			// per-graph removal.
			if (graphs.isEmpty()) {
				con.prepareUpdate("CLEAR ALL").execute();
			} else {
				RemoveServlet.remove(con, graphs);
			}
		}
		writeDone(req, resp, "clear");
	}
}
