package org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext;

/**
 * The fn:normalize-unicode function, sharing its behaviour with {@link Normalize}.
 *
 */
public class NormalizeUnicode extends Normalize {
	@Override
	public String getURI() {
		return "http://www.w3.org/2005/xpath-functions#normalize-unicode";
	}
}
