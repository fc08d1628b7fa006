/*
 * Gives the placeholder the WINF asc URI, so evaluating it directly throws an error naming it.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.window;

import org.eclipse.rdf4j.model.vocabulary.WINF;

public class WinAsc extends WindowFunctionPlaceholder {

	@Override
	public String getURI() {
		return WINF.asc.stringValue();
	}
}
