/*
 * Deletes the bound repository through its manager. GET shows its id and description so the page
 * can confirm the choice. POST removes the repository and then answers with write-done page data.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Deletes the repository: GET shows which one, POST removes it with its data.
 */
public class DeleteServlet extends TransformationServlet {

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
		// Removal goes through the manager by id, which also drops the repository's data.
		manager.removeRepository(info.getId());
		// The next page named is /NONE/repositories, outside the repository that was just removed.
		writeDone(req, resp, "/NONE/repositories");
	}
}
