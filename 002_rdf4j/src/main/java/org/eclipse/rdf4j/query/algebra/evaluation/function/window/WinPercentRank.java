/*
 * Gives the placeholder the WINF percentRank URI, so evaluating it directly throws an error naming
 * that URI.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.window;

import org.eclipse.rdf4j.model.vocabulary.WINF;

public class WinPercentRank extends WindowFunctionPlaceholder {

	@Override
	public String getURI() {
		return WINF.percentRank.stringValue();
	}
}
