package org.eclipse.rdf4j.rio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of a parser or writer. A setting that is not set has its default value.
 */
public class RioConfig {

	private final Map<RioSetting<Object>, Object> settings = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(RioSetting<T> setting) {
		return settings.containsKey(setting) ? (T) settings.get(setting) : setting.getDefaultValue();
	}

	@SuppressWarnings("unchecked")
	public <T> RioConfig set(RioSetting<T> setting, T value) {
		settings.put((RioSetting<Object>) setting, value);
		return this;
	}

	public boolean isSet(RioSetting<?> setting) {
		return settings.containsKey(setting);
	}

	/**
	 * The settings that were set explicitly, with their values.
	 */
	public Map<RioSetting<Object>, Object> getSettings() {
		return Collections.unmodifiableMap(settings);
	}
}
