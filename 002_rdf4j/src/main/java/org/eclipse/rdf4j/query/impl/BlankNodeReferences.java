package org.eclipse.rdf4j.query.impl;

/**
 * The query syntax that names a stored blank node by its raw identifier: {@code <_:id>}.
 */
public final class BlankNodeReferences {

	private BlankNodeReferences() {
	}

	/**
	 * @throws IllegalArgumentException when the identifier holds a character that the syntax cannot carry
	 */
	public static String toReference(String rawID) {
		if (rawID.isEmpty() || rawID.chars().anyMatch(c -> c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)) {
			throw new IllegalArgumentException("Blank node identifier cannot be written as a reference: " + rawID);
		}
		return "<_:" + rawID + ">";
	}
}
