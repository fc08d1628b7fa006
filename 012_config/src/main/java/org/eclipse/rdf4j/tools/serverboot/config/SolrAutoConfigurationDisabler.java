/*
 * Keeps Spring Boot's Solr auto-configuration off unless rdf4j.solr.enabled is true, by adding two
 * Solr classes to spring.autoconfigure.exclude. The context-initializer hook and the environment
 * post-processor hook both delegate to updateEnvironment, so it may run twice. On a second run the
 * excludes already hold both classes, so no further property source is added.
 */
package org.eclipse.rdf4j.tools.serverboot.config;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Ensures Spring Boot Solr auto-configuration is disabled when Solr support is not explicitly enabled via
 * configuration.
 */
public class SolrAutoConfigurationDisabler
		implements ApplicationContextInitializer<ConfigurableApplicationContext>, EnvironmentPostProcessor, Ordered {

	static final String RDF4J_SOLR_ENABLED_PROPERTY = "rdf4j.solr.enabled";
	private static final String SPRING_AUTOCONFIG_EXCLUDE = "spring.autoconfigure.exclude";
	private static final String PROPERTY_SOURCE_NAME = "rdf4jSolrAutoConfiguration";
	private static final Set<String> SOLR_AUTOCONFIG_CLASSES = Set.of(
			"org.springframework.boot.autoconfigure.solr.SolrAutoConfiguration",
			"org.springframework.boot.actuate.autoconfigure.solr.SolrHealthContributorAutoConfiguration");

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		updateEnvironment(applicationContext.getEnvironment());
	}

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		updateEnvironment(environment);
	}

	private void updateEnvironment(ConfigurableEnvironment environment) {
		// A missing property counts as false, so Solr is excluded unless it is explicitly enabled.
		boolean solrEnabled = environment.getProperty(RDF4J_SOLR_ENABLED_PROPERTY, Boolean.class, Boolean.FALSE);
		if (solrEnabled) {
			return;
		}

		LinkedHashSet<String> excludes = new LinkedHashSet<>();
		// The Binder accepts a comma-separated string or an indexed list. Existing entries are
		// trimmed, blanks are dropped and their order is kept, so they survive in the merged
		// value.
		String[] existing = Binder.get(environment).bind(SPRING_AUTOCONFIG_EXCLUDE, String[].class).orElse(null);
		if (existing != null) {
			excludes.addAll(Arrays.stream(existing)
					.map(String::trim)
					.filter(entry -> !entry.isEmpty())
					.collect(Collectors.toCollection(LinkedHashSet::new)));
		}

		// addAll returns false only when both Solr classes were already excluded.
		if (!excludes.addAll(SOLR_AUTOCONFIG_CLASSES)) {
			// all entries were already present
			return;
		}

		Map<String, Object> properties = Map.of(SPRING_AUTOCONFIG_EXCLUDE, String.join(",", excludes));
		// addFirst gives this source precedence, so the joined value replaces the earlier one
		// rather than adding to it. For example, an existing "a.B" becomes "a.B" followed by the
		// two Solr classes.
		environment.getPropertySources().addFirst(new MapPropertySource(PROPERTY_SOURCE_NAME, properties));
	}

	@Override
	public int getOrder() {
		return 0;
	}
}
