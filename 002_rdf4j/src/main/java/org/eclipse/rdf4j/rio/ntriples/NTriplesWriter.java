/*
 * Serialises statements as N-Triples: handleStatement formats each one into a single line and
 * passes it to write, which wraps any IOException in RDFHandlerException. Namespace and start
 * events write nothing, and endRDF only flushes, leaving the underlying writer open. A subclass
 * that returns true from writesContexts adds the graph as a fourth term.
 */
package org.eclipse.rdf4j.rio.ntriples;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.WriterConfig;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

/**
 * Writes N-Triples, one statement a line; namespaces are dropped.
 */
public class NTriplesWriter implements RDFWriter {

	private final Writer writer;

	private WriterConfig config = new WriterConfig();

	public NTriplesWriter(OutputStream out) {
		// Output is buffered, so text may reach the stream only when endRDF flushes it.
		this(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
	}

	public NTriplesWriter(Writer writer) {
		this.writer = writer;
	}

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.NTRIPLES;
	}

	@Override
	public void setWriterConfig(WriterConfig config) {
		this.config = config;
	}

	@Override
	public WriterConfig getWriterConfig() {
		return config;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		try {
			writer.flush();
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
	}

	@Override
	public void handleStatement(Statement st) throws RDFHandlerException {
		StringBuilder line = new StringBuilder();
		NTriplesUtil.append(st.getSubject(), line, true);
		line.append(' ');
		NTriplesUtil.append(st.getPredicate(), line, true);
		line.append(' ');
		NTriplesUtil.append(st.getObject(), line, true);
		// A statement in the default graph has a null context and keeps three terms.
		if (writesContexts() && st.getContext() != null) {
			line.append(' ');
			NTriplesUtil.append(st.getContext(), line, true);
		}
		// Each line ends in a bare LF, whatever the platform's line separator.
		write(line.append(" .\n").toString());
	}

	/**
	 * Whether a statement's graph is written after its object; N-Quads does.
	 */
	protected boolean writesContexts() {
		return false;
	}

	@Override
	public void handleComment(String comment) throws RDFHandlerException {
		// Each CRLF, CR or LF becomes LF plus '# ', so a comment 'a' LF 'b' is written as the two
		// lines '# a' and '# b'.
		write("# " + comment.replaceAll("\r\n|\r|\n", "\n# ") + "\n");
	}

	private void write(String text) {
		try {
			writer.write(text);
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
}
