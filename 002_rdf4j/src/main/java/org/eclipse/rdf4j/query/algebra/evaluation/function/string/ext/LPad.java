package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * strf:lpad - pads a string to a target length on the left, repeating the padding string as needed. A negative or
 * zero target length yields the empty string; a longer string is truncated to its leftmost code points.
 */
public class LPad extends AbstractPadFunction {

	@Override
	public String getURI() {
		return STRF.lpad.stringValue();
	}

	@Override
	protected String truncate(String text, int length) {
		// keep the leftmost length code points
		return FunctionArgs.substringByCodePoints(text, 0, length);
	}

	@Override
	protected String combine(String text, StringBuilder padding) {
		// The padding goes before the text: lpad("ab", 5, "xy") gives "xyxab".
		return padding.append(text).toString();
	}
}
