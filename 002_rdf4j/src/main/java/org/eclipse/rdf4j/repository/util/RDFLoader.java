package org.eclipse.rdf4j.repository.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandler;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.RDFHandlerWrapper;
import org.eclipse.rdf4j.rio.helpers.RDFInputDispatcher;

/**
 * Reads RDF data from a stream, file or URL into a handler. Compressed input and archives are unpacked within the
 * limits of {@link RDFLoaderSettings}, and each RDF member is parsed in the format its name implies, or the given one.
 */
public class RDFLoader {

	private final ParserConfig config;

	private final ValueFactory valueFactory;

	public RDFLoader(ParserConfig config, ValueFactory valueFactory) {
		this.config = config;
		this.valueFactory = valueFactory;
	}

	public void load(File file, String baseURI, RDFFormat format, RDFHandler handler)
			throws IOException, RDFParseException, RDFHandlerException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			load(in, file.getName(), baseURI == null ? file.toURI().toString() : baseURI, format, handler);
		}
	}

	public void load(URL url, String baseURI, RDFFormat format, RDFHandler handler)
			throws IOException, RDFParseException, RDFHandlerException {
		try (InputStream in = url.openStream()) {
			load(in, url.getPath(), baseURI == null ? url.toExternalForm() : baseURI, format, handler);
		}
	}

	/**
	 * @param sourceName the name of the input, used to recognise its compression and format; may be null
	 */
	public void load(InputStream in, String sourceName, String baseURI, RDFFormat format, RDFHandler handler)
			throws IOException, RDFParseException, RDFHandlerException {
		// Every member of an archive is parsed into the same handler, so it is started and ended once here.
		RDFHandler member = new RDFHandlerWrapper(handler) {
			@Override
			public void startRDF() {
			}

			@Override
			public void endRDF() {
			}
		};
		handler.startRDF();
		new RDFInputDispatcher(config).dispatch(in, sourceName, format, (input, name, memberFormat) -> {
			RDFParser parser = Rio.createParser(memberFormat);
			parser.setParserConfig(config);
			parser.setValueFactory(valueFactory);
			parser.setRDFHandler(member);
			parser.parse(input, baseURI == null ? "" : baseURI);
		});
		handler.endRDF();
	}
}
