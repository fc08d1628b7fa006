/*
 * Keeps Tan's one-argument Math.tan evaluation and only overrides getURI to answer to the XPath
 * math function IRI.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.math.xpath;

import org.eclipse.rdf4j.query.algebra.evaluation.function.math.Tan;

public class XPathTan extends Tan {

	@Override
	public String getURI() {
		return "http://www.w3.org/2005/xpath-functions/math#tan";
	}
}
