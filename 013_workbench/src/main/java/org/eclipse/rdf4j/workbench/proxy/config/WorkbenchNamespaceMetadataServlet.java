/*
 * Lists the current repository's namespaces as prefix/namespace result rows, for GET only. It uses
 * the repository and tuple result builder provided by TransformationServlet and opens one
 * connection per request. The namespaces are passed through builder.withConfiguredNamespaces, and
 * each returned entry is emitted as a row. Repository and result-handler failures are rethrown as
 * ServletException.
 */
package org.eclipse.rdf4j.workbench.proxy.config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.query.QueryResultHandlerException;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;

public class WorkbenchNamespaceMetadataServlet extends TransformationServlet {

	@Override
	public void service(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {

		if (!"GET".equals(req.getMethod())) {
			resp.setHeader("Allow", "GET");
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		// The request encoding is defaulted to UTF-8 only when the client declared none. It must
		// be set before any parameter is read, so this step comes before the builder is created.
		if (req.getCharacterEncoding() == null) {
			req.setCharacterEncoding(StandardCharsets.UTF_8.name());
		}
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

		// The body depends on the current repository, so no HTTP cache may reuse it.
		resp.setHeader("Cache-Control", "no-store");
		// Expires 0 backs up no-store for caches that only look at Expires.
		resp.setDateHeader("Expires", 0);

		try {
			final TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
			try (RepositoryConnection conn = repository.getConnection()) {
				conn.setParserConfig(NON_VERIFYING_PARSER_CONFIG);
				builder.start("prefix", "namespace");
				builder.link(List.of("info"));

				var namespaces = Iterations.asList(conn.getNamespaces());
				for (Object entry : builder.withConfiguredNamespaces(namespaces)) {
					// Entries come back as Object and are cast to Namespace before their prefix
					// and name are read.
					Namespace namespace = (Namespace) entry;
					builder.result(namespace.getPrefix(), namespace.getName());
				}

				// end closes the result and must follow the last row.
				builder.end();
			}
		} catch (RepositoryException | QueryResultHandlerException e) {
			throw new ServletException("Unable to read namespace metadata", e);
		}
	}

}
