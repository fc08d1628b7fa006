/*
 * Gives the placeholder the WINF lead URI, so evaluating it directly throws an error naming it.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.window;

import org.eclipse.rdf4j.model.vocabulary.WINF;

public class WinLead extends WindowFunctionPlaceholder {

	@Override
	public String getURI() {
		return WINF.lead.stringValue();
	}
}
