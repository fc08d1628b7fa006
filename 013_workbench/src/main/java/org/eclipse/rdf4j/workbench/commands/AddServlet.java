/*
 * Parses pasted RDF text and adds it to the bound repository, turning malformed input, an unknown
 * format or a literal context into a bad request before anything is written. GET answers with a
 * small table of the four formats the form offers, and a successful POST answers with the
 * write-done page data from the base class.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/**
 * Adds RDF data given as text: {@code content} in the format of MIME type {@code format} (Turtle when absent), with
 * an optional {@code baseURI} and a target graph {@code context} in N-Triples form. GET lists the formats it reads.
 */
public class AddServlet extends TransformationServlet {

	@Override
	protected void service(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		builder.start("format", "name");
		builder.link(List.of("info"));
		// The list is fixed, so it sets both the order of the offered formats and which ones
		// appear, whatever else Rio can parse.
		for (RDFFormat format : List.of(RDFFormat.TURTLE, RDFFormat.NTRIPLES, RDFFormat.NQUADS, RDFFormat.TRIG)) {
			builder.result(format.getDefaultMIMEType(), format.getName());
		}
		builder.end();
	}

	@Override
	protected void doPost(WorkbenchRequest req, HttpServletResponse resp) throws Exception {
		String content = req.getParameter("content");
		// Whitespace-only content is rejected as well as missing content, so an empty form never
		// opens a connection.
		if (content == null || content.isBlank()) {
			throw new BadRequestException("RDF content is required");
		}
		String mimeType = req.getParameter("format");
		// A blank format falls back to Turtle, while an unrecognised MIME type ends the request
		// with a 400 naming it.
		RDFFormat format = mimeType == null || mimeType.isBlank() ? RDFFormat.TURTLE
				: Rio.getParserFormatForMIMEType(mimeType)
						.orElseThrow(() -> new BadRequestException("Unknown RDF format: " + mimeType));
		Value context = req.getValue("context");
		// A literal cannot name a graph, so only IRIs and blank nodes pass; a missing context
		// leaves the data's own graphs in effect.
		if (context != null && !context.isResource()) {
			throw new BadRequestException("The context must be an IRI or a blank node");
		}
		String baseURI = req.getParameter("baseURI");
		try (RepositoryConnection conn = repository.getConnection()) {
			// The text is turned into UTF-8 bytes for the stream, and an absent base URI becomes
			// the empty string.
			conn.add(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
					baseURI == null ? "" : baseURI, format,
					context == null ? new Resource[0] : new Resource[] { (Resource) context });
		} catch (RDFParseException e) {
			// Parse errors become bad requests with the parser's message; other repository
			// failures pass through unchanged.
			throw new BadRequestException(e.getMessage(), e);
		}
		writeDone(req, resp, "add");
	}
}
