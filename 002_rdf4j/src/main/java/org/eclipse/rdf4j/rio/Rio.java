/*
 * Static entry points over the parser and writer registries. Format lookups go to the matching
 * registry. Factories are fetched by format and fail with UnsupportedRDFormatException when none
 * is registered. The parse helpers fill a new LinkedHashModel from a parser. The write helpers
 * replay a model's namespaces and then its statements through a writer's startRDF/endRDF cycle.
 */
package org.eclipse.rdf4j.rio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Optional;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.NamespaceAware;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;

/**
 * Entry points for reading and writing RDF: formats by file name or MIME type, parsers and writers from the
 * registries, and whole models parsed or written in one call.
 */
public final class Rio {

	/**
	 * Private, so the class is never instantiated and offers only static helpers.
	 */
	private Rio() {
	}

	/**
	 * Parser and writer lookups are kept apart because a format can have a parser registered
	 * without a writer, or the reverse.
	 */
	public static Optional<RDFFormat> getParserFormatForFileName(String fileName) {
		return RDFParserRegistry.getInstance().getFileFormatForFileName(fileName);
	}

	public static Optional<RDFFormat> getParserFormatForMIMEType(String mimeType) {
		return RDFParserRegistry.getInstance().getFileFormatForMIMEType(mimeType);
	}

	public static Optional<RDFFormat> getWriterFormatForFileName(String fileName) {
		return RDFWriterRegistry.getInstance().getFileFormatForFileName(fileName);
	}

	public static Optional<RDFFormat> getWriterFormatForMIMEType(String mimeType) {
		return RDFWriterRegistry.getInstance().getFileFormatForMIMEType(mimeType);
	}

	/**
	 * Each call asks the registered factory for a parser; parsers built on AbstractRDFParser keep
	 * per-document state while they parse.
	 */
	public static RDFParser createParser(RDFFormat format) throws UnsupportedRDFormatException {
		return RDFParserRegistry.getInstance()
				.get(format)
				.orElseThrow(() -> new UnsupportedRDFormatException("No parser for format " + format))
				.getParser();
	}

	public static RDFWriter createWriter(RDFFormat format, OutputStream out) throws UnsupportedRDFormatException {
		return writerFactory(format).getWriter(out);
	}

	public static RDFWriter createWriter(RDFFormat format, Writer writer) throws UnsupportedRDFormatException {
		return writerFactory(format).getWriter(writer);
	}

	/**
	 * Shared by both createWriter overloads, so the error for a missing writer is built in one
	 * place.
	 */
	private static RDFWriterFactory writerFactory(RDFFormat format) {
		return RDFWriterRegistry.getInstance()
				.get(format)
				.orElseThrow(() -> new UnsupportedRDFormatException("No writer for format " + format));
	}

	public static Model parse(InputStream in, String baseURI, RDFFormat format)
			throws IOException, RDFParseException, UnsupportedRDFormatException {
		// LinkedHashModel keeps the statements in the order the parser reports them.
		Model model = new LinkedHashModel();
		RDFParser parser = createParser(format);
		// The collector copies prefixes as well as statements, so the returned model keeps the
		// document's namespace declarations.
		parser.setRDFHandler(collector(model));
		parser.parse(in, baseURI);
		return model;
	}

	public static Model parse(Reader reader, String baseURI, RDFFormat format)
			throws IOException, RDFParseException, UnsupportedRDFormatException {
		Model model = new LinkedHashModel();
		RDFParser parser = createParser(format);
		parser.setRDFHandler(collector(model));
		parser.parse(reader, baseURI);
		return model;
	}

	/**
	 * Only namespaces and statements are captured; start, end and comments fall through to the
	 * empty methods of AbstractRDFHandler.
	 */
	private static RDFHandler collector(Model model) {
		return new AbstractRDFHandler() {
			@Override
			public void handleNamespace(String prefix, String uri) {
				model.setNamespace(prefix, uri);
			}

			@Override
			public void handleStatement(Statement st) {
				model.add(st);
			}
		};
	}

	public static void write(Iterable<Statement> model, OutputStream out, RDFFormat format)
			throws RDFHandlerException {
		// A new WriterConfig with nothing set, so every setting keeps its default value.
		write(model, out, format, new WriterConfig());
	}

	public static void write(Iterable<Statement> model, OutputStream out, RDFFormat format, WriterConfig config)
			throws RDFHandlerException {
		RDFWriter writer = createWriter(format, out);
		// The config is set before the writer receives any event.
		writer.setWriterConfig(config);
		write(model, writer);
	}

	public static void write(Iterable<Statement> model, Writer out, RDFFormat format) throws RDFHandlerException {
		write(model, out, format, new WriterConfig());
	}

	public static void write(Iterable<Statement> model, Writer out, RDFFormat format, WriterConfig config)
			throws RDFHandlerException {
		RDFWriter writer = createWriter(format, out);
		writer.setWriterConfig(config);
		write(model, writer);
	}

	/**
	 * Reports the statements, and first the namespaces of a model that has them, to the handler.
	 */
	public static void write(Iterable<Statement> model, RDFHandler handler) throws RDFHandlerException {
		handler.startRDF();
		// Only a model that knows its namespaces contributes prefixes; a plain Iterable yields
		// statements only. Namespaces go first, so a writer has the prefixes before any statement
		// uses them.
		if (model instanceof NamespaceAware namespaces) {
			for (Namespace namespace : namespaces.getNamespaces()) {
				handler.handleNamespace(namespace.getPrefix(), namespace.getName());
			}
		}
		for (Statement statement : model) {
			handler.handleStatement(statement);
		}
		// Called after the last statement. For an empty model, startRDF and endRDF are still both
		// called, with nothing in between.
		handler.endRDF();
	}
}
