/*
 * Gives the placeholder the WINF rowNumber URI, so evaluating it directly throws an error naming
 * that URI.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.window;

import org.eclipse.rdf4j.model.vocabulary.WINF;

public class WinRowNumber extends WindowFunctionPlaceholder {

	@Override
	public String getURI() {
		return WINF.rowNumber.stringValue();
	}
}
