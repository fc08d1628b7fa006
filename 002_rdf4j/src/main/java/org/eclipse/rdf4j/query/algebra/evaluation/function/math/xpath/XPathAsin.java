/*
 * Keeps the inherited Asin evaluation and only overrides getURI to answer to the XPath math
 * function IRI.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.math.xpath;

import org.eclipse.rdf4j.query.algebra.evaluation.function.math.Asin;

public class XPathAsin extends Asin {

	@Override
	public String getURI() {
		return "http://www.w3.org/2005/xpath-functions/math#asin";
	}
}
