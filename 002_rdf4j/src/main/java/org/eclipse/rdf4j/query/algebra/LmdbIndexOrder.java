package org.eclipse.rdf4j.query.algebra;

/**
 * The ordering function of the LMDB store, STABLE_INDEX(?var): ordering by it asks for the results in the store's
 * stable index order of the variable instead of a sort by value.
 */
public final class LmdbIndexOrder {

	/**
	 * The IRI of the ordering function.
	 */
	public static final String FUNCTION_URI = "http://rdf4j.org/function/lmdb#stableIndex";

	private LmdbIndexOrder() {
	}

	/**
	 * Whether the expression is a call of the ordering function.
	 */
	public static boolean isFunctionCall(ValueExpr expr) {
		return expr instanceof FunctionCall call && FUNCTION_URI.equals(call.getURI());
	}
}
