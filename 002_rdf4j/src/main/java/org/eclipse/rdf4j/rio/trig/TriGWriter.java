/*
 * Writes TriG by reusing the Turtle writer and opening a brace block whenever the graph changes
 * between statements. startContext does nothing for the current graph; otherwise it closes the
 * pending statement and any open block, then opens a block for a named graph. Statements in the
 * default graph are written outside any block.
 */
package org.eclipse.rdf4j.rio.trig;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Objects;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.eclipse.rdf4j.rio.turtle.TurtleWriter;

/**
 * Writes TriG: Turtle with the statements of each named graph in a block {@code <graph> { ... }}.
 */
public class TriGWriter extends TurtleWriter {

	private Resource currentContext;

	public TriGWriter(OutputStream out) {
		super(out);
	}

	public TriGWriter(Writer writer) {
		super(writer);
	}

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.TRIG;
	}

	@Override
	protected Resource contextOf(Statement st) {
		return st.getContext();
	}

	@Override
	protected void startContext(Resource context) {
		if (Objects.equals(context, currentContext)) {
			return;
		}
		closeStatement();
		if (currentContext != null) {
			write("}\n");
			depth = 0;
		}
		if (context != null) {
			write(NTriplesUtil.toNTriplesString(context) + " {\n");
			depth = 1;
		}
		currentContext = context;
	}
}
