package org.eclipse.rdf4j.rio.helpers;

/**
 * A setting whose value is a Boolean.
 */
public class BooleanRioSetting extends AbstractRioSetting<Boolean> {

	public BooleanRioSetting(String key, String description, Boolean defaultValue) {
		super(key, description, defaultValue);
	}
}
