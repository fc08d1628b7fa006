/*
 * Computes ten raised to the single numeric argument through UnaryDoubleFunction, returning a
 * double literal, e.g. exp10(2) gives 100.0.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.math.xpath;

import org.eclipse.rdf4j.query.algebra.evaluation.function.math.UnaryDoubleFunction;

public class XPathExp10 extends UnaryDoubleFunction {

	@Override
	public String getURI() {
		return "http://www.w3.org/2005/xpath-functions/math#exp10";
	}

	@Override
	protected double compute(double arg) {
		return Math.pow(10, arg);
	}
}
