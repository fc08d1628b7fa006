package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The strf:rpad function, for right-padding (truncation if the string is too long).
 *
 */
public class RPad extends AbstractPadFunction {
	@Override
	public String getURI() {
		return STRF.rpad.stringValue();
	}

	@Override
	protected String truncate(String s, int target) {
		return FunctionArgs.substringByCodePoints(s, 0, target);
	}

	@Override
	protected String combine(String s, StringBuilder padding) {
		return s + padding;
	}
}
