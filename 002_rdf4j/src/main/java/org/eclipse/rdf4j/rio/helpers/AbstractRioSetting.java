package org.eclipse.rdf4j.rio.helpers;

import org.eclipse.rdf4j.rio.RioSetting;

/**
 * A setting with a fixed key, description and default value. Settings with the same key are the same setting, so a
 * value set under one constant is read under another one of that key.
 */
public abstract class AbstractRioSetting<T> implements RioSetting<T> {

	private final String key;

	private final String description;

	private final T defaultValue;

	protected AbstractRioSetting(String key, String description, T defaultValue) {
		this.key = key;
		this.description = description;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public T getDefaultValue() {
		return defaultValue;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RioSetting<?> setting && key.equals(setting.getKey());
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
