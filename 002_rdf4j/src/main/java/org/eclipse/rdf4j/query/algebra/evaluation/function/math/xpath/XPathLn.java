/*
 * Keeps the inherited Ln evaluation and only overrides getURI, exposing it under the XPath
 * function named log.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.math.xpath;

import org.eclipse.rdf4j.query.algebra.evaluation.function.math.Ln;

public class XPathLn extends Ln {

	@Override
	public String getURI() {
		return "http://www.w3.org/2005/xpath-functions/math#log";
	}
}
