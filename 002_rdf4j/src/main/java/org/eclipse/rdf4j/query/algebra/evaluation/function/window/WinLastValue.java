/*
 * Gives the placeholder the WINF lastValue URI, so evaluating it directly throws an error naming
 * that URI.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.window;

import org.eclipse.rdf4j.model.vocabulary.WINF;

public class WinLastValue extends WindowFunctionPlaceholder {

	@Override
	public String getURI() {
		return WINF.lastValue.stringValue();
	}
}
