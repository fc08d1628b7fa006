package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * The header data that every page links to as {@code info}: the repository's id, description and access; no row
 * outside a repository.
 */
public class InfoServlet extends TransformationServlet {

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.start("id", "description", "readable", "writeable");
		if (info != null) {
			builder.result(info.getId(), info.getDescription(), info.isReadable(), info.isWritable());
		}
		builder.end();
	}
}
