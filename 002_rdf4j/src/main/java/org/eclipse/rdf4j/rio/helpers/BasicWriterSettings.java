package org.eclipse.rdf4j.rio.helpers;

import org.eclipse.rdf4j.rio.RioSetting;

/**
 * Settings that writers read.
 */
public final class BasicWriterSettings {

	/**
	 * Whether the output is laid out for people: statements grouped by subject and predicate, one per line.
	 */
	public static final RioSetting<Boolean> PRETTY_PRINT = new BooleanRioSetting(
			"org.eclipse.rdf4j.rio.pretty_print", "Pretty print", true);

	/**
	 * Whether a blank node that is the object of exactly one statement is written in place, as {@code [ ... ]}.
	 */
	public static final RioSetting<Boolean> INLINE_BLANK_NODES = new BooleanRioSetting(
			"org.eclipse.rdf4j.rio.inline_blank_nodes", "Inline blank nodes", false);

	private BasicWriterSettings() {
	}
}
