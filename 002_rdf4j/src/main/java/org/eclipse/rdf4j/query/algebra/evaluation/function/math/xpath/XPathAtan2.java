/*
 * Keeps the inherited Atan2 evaluation and only overrides getURI to answer to the XPath math
 * function IRI.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.math.xpath;

import org.eclipse.rdf4j.query.algebra.evaluation.function.math.Atan2;

public class XPathAtan2 extends Atan2 {

	@Override
	public String getURI() {
		return "http://www.w3.org/2005/xpath-functions/math#atan2";
	}
}
