package org.eclipse.rdf4j.rio.helpers;

/**
 * A setting whose value is a String.
 */
public class StringRioSetting extends AbstractRioSetting<String> {

	public StringRioSetting(String key, String description, String defaultValue) {
		super(key, description, defaultValue);
	}
}
