/*
 * Decorates an RDFHandler, forwarding each callback unchanged and counting the statements passed
 * through handleStatement; wasInvoked reports whether startRDF has been called. The wrap factory
 * keeps the delegate's sink interface visible. A ByteSink delegate gets a subclass forwarding the
 * format and output stream, a CharSink delegate one forwarding the format and writer. This lets
 * instanceof checks on the wrapper still work. A delegate that is both kinds takes the ByteSink
 * path because that test comes first.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import java.io.OutputStream;
import java.io.Writer;

import org.eclipse.rdf4j.common.io.ByteSink;
import org.eclipse.rdf4j.common.io.CharSink;
import org.eclipse.rdf4j.common.lang.FileFormat;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFHandler;
import org.eclipse.rdf4j.rio.RDFHandlerException;

class CountingRDFHandler implements RDFHandler {

	static CountingRDFHandler wrap(RDFHandler delegate) {
		if (delegate instanceof ByteSink) {
			return new ByteSinkCountingRDFHandler(delegate);
		}
		if (delegate instanceof CharSink) {
			return new CharSinkCountingRDFHandler(delegate);
		}
		return new CountingRDFHandler(delegate);
	}

	private final RDFHandler delegate;

	private CountingRDFHandler(RDFHandler delegate) {
		this.delegate = delegate;
	}

	private long count = 0;

	private boolean started = false;

	long getCount() {
		return count;
	}

	boolean wasInvoked() {
		return started;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		// The flag is set before delegating, so wasInvoked returns true even if the delegate's
		// startRDF throws.
		started = true;
		delegate.startRDF();
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		delegate.endRDF();
	}

	@Override
	public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
		delegate.handleNamespace(prefix, uri);
	}

	@Override
	public void handleStatement(Statement st) throws RDFHandlerException {
		delegate.handleStatement(st);
		// The count is raised after the delegate returns, so a statement whose handling throws is
		// not counted.
		++count;
	}

	@Override
	public void handleComment(String comment) throws RDFHandlerException {
		delegate.handleComment(comment);
	}

	private static final class ByteSinkCountingRDFHandler extends CountingRDFHandler implements ByteSink {

		private final ByteSink sink;

		ByteSinkCountingRDFHandler(RDFHandler delegate) {
			super(delegate);
			this.sink = (ByteSink) delegate;
		}

		@Override
		public FileFormat getFileFormat() {
			return sink.getFileFormat();
		}

		@Override
		public boolean acceptsFileFormat(FileFormat format) {
			return sink.acceptsFileFormat(format);
		}

		@Override
		public OutputStream getOutputStream() {
			return sink.getOutputStream();
		}
	}

	private static final class CharSinkCountingRDFHandler extends CountingRDFHandler implements CharSink {

		private final CharSink sink;

		CharSinkCountingRDFHandler(RDFHandler delegate) {
			super(delegate);
			this.sink = (CharSink) delegate;
		}

		@Override
		public FileFormat getFileFormat() {
			return sink.getFileFormat();
		}

		@Override
		public boolean acceptsFileFormat(FileFormat format) {
			return sink.acceptsFileFormat(format);
		}

		@Override
		public Writer getWriter() {
			return sink.getWriter();
		}
	}
}
