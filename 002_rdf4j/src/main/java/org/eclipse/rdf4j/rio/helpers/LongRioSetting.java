package org.eclipse.rdf4j.rio.helpers;

/**
 * A setting whose value is a Long.
 */
public class LongRioSetting extends AbstractRioSetting<Long> {

	public LongRioSetting(String key, String description, Long defaultValue) {
		super(key, description, defaultValue);
	}
}
