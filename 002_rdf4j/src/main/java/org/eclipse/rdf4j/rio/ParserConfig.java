package org.eclipse.rdf4j.rio;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings of a parser, and the settings whose checks only report an error that the parser then skips.
 */
public class ParserConfig extends RioConfig {

	private Set<RioSetting<?>> nonFatalErrors = new HashSet<>();

	public void setNonFatalErrors(Set<RioSetting<?>> nonFatalErrors) {
		this.nonFatalErrors = new HashSet<>(nonFatalErrors);
	}

	public void addNonFatalError(RioSetting<?> setting) {
		nonFatalErrors.add(setting);
	}

	public Set<RioSetting<?>> getNonFatalErrors() {
		return Set.copyOf(nonFatalErrors);
	}

	public boolean isNonFatalError(RioSetting<?> setting) {
		return nonFatalErrors.contains(setting);
	}
}
