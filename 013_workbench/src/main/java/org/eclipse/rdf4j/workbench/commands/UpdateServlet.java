/*
 * Shows and runs SPARQL updates. GET echoes the update parameter as the single row so the editor
 * is filled. POST refuses a missing or blank update, executes it on a fresh connection, turns a
 * parse error into a bad request and answers the done result for the update page.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Runs a SPARQL update given as {@code update}; GET shows the editor with the given text.
 */
public class UpdateServlet extends TransformationServlet {

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.start("update");
		builder.link(List.of("info"));
		// The parameter may be null and is written as given.
		builder.result(req.getParameter("update"));
		builder.end();
	}

	@Override
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String update = req.getParameter("update");
		if (update == null || update.isBlank()) {
			throw new BadRequestException("An update is required");
		}
		try (RepositoryConnection conn = repository.getConnection()) {
			conn.prepareUpdate(update).execute();
		} catch (MalformedQueryException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
		writeDone(req, resp, "update");
	}
}
