package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

/**
 * A failure of the store behind a {@link SketchStatementSource}, carried unchecked through the sketch builder.
 */
public class SketchStatementSourceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SketchStatementSourceException(Throwable cause) {
		super(cause);
	}
}
