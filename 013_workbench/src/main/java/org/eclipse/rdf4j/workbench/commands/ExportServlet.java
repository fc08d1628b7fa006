package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.workbench.base.TupleServlet;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageProtocol;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Exports the statements of the repository, or of the named graphs given as {@code context} (repeated): as rows on
 * the page, or, with the MIME type of a format that Rio writes as {@code Accept} parameter (Turtle, N-Triples,
 * N-Quads, TriG), as a download in that format with the repository's namespaces.
 */
public class ExportServlet extends TupleServlet {

	public ExportServlet() {
		super("subject", "predicate", "object", "context");
	}

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String mimeType = req.getParameter("Accept");
		if (mimeType == null || mimeType.isBlank() || WorkbenchPageProtocol.requestsPageData(req)) {
			super.service(req, resp);
			return;
		}
		RDFFormat format = Rio.getWriterFormatForMIMEType(mimeType)
				.orElseThrow(() -> new BadRequestException("Unknown RDF format: " + mimeType));
		Pattern graphs = new Pattern(null, null, null, Pattern.of(req).contexts());
		try (RepositoryConnection con = repository.getConnection()) {
			resp.setContentType(format.getDefaultMIMEType() + "; charset=UTF-8");
			resp.setHeader("Content-Disposition",
					"attachment; filename=\"" + info.getId() + "." + format.getDefaultFileExtension() + "\"");
			RDFWriter writer = Rio.createWriter(format, resp.getOutputStream());
			writer.startRDF();
			try (var namespaces = con.getNamespaces()) {
				while (namespaces.hasNext()) {
					Namespace namespace = namespaces.next();
					writer.handleNamespace(namespace.getPrefix(), namespace.getName());
				}
			}
			for (TupleQuery query : graphs.queries(con)) {
				try (TupleQueryResult result = query.evaluate()) {
					while (result.hasNext()) {
						BindingSet row = result.next();
						writer.handleStatement(con.getValueFactory().createStatement((Resource) row.getValue("subject"),
								(IRI) row.getValue("predicate"), row.getValue("object"), (Resource) row.getValue("context")));
					}
				}
			}
			writer.endRDF();
		}
	}
}
