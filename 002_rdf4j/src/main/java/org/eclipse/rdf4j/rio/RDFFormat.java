/*
 * Provides four shared format constants. Their two flags separate triple formats from quad
 * formats, and formats without prefixes from prefixed ones; the name, MIME types, charset and
 * extensions are kept by FileFormat.
 */
package org.eclipse.rdf4j.rio;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.rdf4j.common.lang.FileFormat;

/**
 * An RDF serialization format, and whether it can hold namespace prefixes and named graphs (contexts).
 */
public class RDFFormat extends FileFormat {

	/**
	 * Plain triples, with neither prefixes nor graphs; text/plain is also listed as one of its
	 * MIME types.
	 */
	public static final RDFFormat NTRIPLES = new RDFFormat("N-Triples", List.of("application/n-triples", "text/plain"),
			StandardCharsets.UTF_8, List.of("nt"), false, false);

	/**
	 * Adds a graph to each statement, so it supports contexts but still has no prefixes.
	 */
	public static final RDFFormat NQUADS = new RDFFormat("N-Quads",
			List.of("application/n-quads", "text/x-nquads", "text/nquads"), StandardCharsets.UTF_8, List.of("nq"),
			false, true);

	/**
	 * Has prefixes but only the default graph.
	 */
	public static final RDFFormat TURTLE = new RDFFormat("Turtle", List.of("text/turtle", "application/x-turtle"),
			StandardCharsets.UTF_8, List.of("ttl"), true, false);

	/**
	 * The only predefined format with both flags set: prefixes and named graphs.
	 */
	public static final RDFFormat TRIG = new RDFFormat("TriG", List.of("application/trig", "application/x-trig"),
			StandardCharsets.UTF_8, List.of("trig"), true, true);

	private final boolean supportsNamespaces;

	private final boolean supportsContexts;

	public RDFFormat(String name, List<String> mimeTypes, Charset charset, List<String> fileExtensions,
			boolean supportsNamespaces, boolean supportsContexts) {
		super(name, mimeTypes, charset, fileExtensions);
		this.supportsNamespaces = supportsNamespaces;
		this.supportsContexts = supportsContexts;
	}

	public boolean supportsNamespaces() {
		return supportsNamespaces;
	}

	public boolean supportsContexts() {
		return supportsContexts;
	}
}
