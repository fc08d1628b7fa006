package org.eclipse.rdf4j.rio.helpers;

import org.eclipse.rdf4j.rio.RioSetting;

/**
 * Settings that every parser reads.
 */
public final class BasicParserSettings {

	/**
	 * Whether a literal's label must be a valid value of its (built-in) datatype.
	 */
	public static final RioSetting<Boolean> VERIFY_DATATYPE_VALUES = new BooleanRioSetting(
			"org.eclipse.rdf4j.rio.verify_datatype_values", "Verify recognised datatype values", false);

	/**
	 * Whether a literal whose datatype is not a built-in one is an error.
	 */
	public static final RioSetting<Boolean> FAIL_ON_UNKNOWN_DATATYPES = new BooleanRioSetting(
			"org.eclipse.rdf4j.rio.fail_on_unknown_datatypes", "Fail on unknown datatypes", false);

	/**
	 * When set to an IRI, blank nodes become IRIs under {@code <origin>/.well-known/genid/}.
	 */
	public static final RioSetting<String> SKOLEMIZE_ORIGIN = new StringRioSetting(
			"org.eclipse.rdf4j.rio.skolemize_origin", "Replace blank nodes with well known genid IRIs", "");

	private BasicParserSettings() {
	}
}
