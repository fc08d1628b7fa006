/*
 * Answers the repository list as page data: one row for each repository id the manager knows, in
 * sorted order, with its title.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.TreeSet;

import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Lists the server's repositories.
 */
public class RepositoriesServlet extends TransformationServlet {

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.start("id", "description", "readable", "writeable");
		builder.link(List.of("info"));
		// The TreeSet sorts ids in natural string order; an id whose config comes back null gets
		// no row.
		for (String id : new TreeSet<>(manager.getRepositoryIDs())) {
			RepositoryConfig config = manager.getRepositoryConfig(id);
			if (config != null) {
				// Readable and writeable are written as true for every listed repository.
				builder.result(config.getID(), config.getTitle(), true, true);
			}
		}
		builder.end();
	}
}
