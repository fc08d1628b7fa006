/*
 * Describes a repository configuration tree as data ready for JSON. describe walks from the
 * RepositoryConfig through its implementation, sail and delegate configurations using an explicit
 * stack. It emits one Group per recognised configuration, with a slash-separated path id such as
 * "repository/implementation/sail". Each group's options come from ConfigProperty annotations
 * gathered across the configuration class's superclasses and interfaces. toJson serialises the
 * finished record.
 */
package org.eclipse.rdf4j.workbench.commands;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.ConfigProperty;
import org.eclipse.rdf4j.common.annotation.Configurable;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.eclipse.rdf4j.repository.config.DelegatingRepositoryImplConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryImplConfig;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.sail.config.DelegatingSailImplConfig;
import org.eclipse.rdf4j.sail.config.SailImplConfig;

import tools.jackson.databind.ObjectMapper;

/**
 * A structured reference to the configuration options of a repository and the implementations it composes. Groups are
 * discovered, while each group's option metadata is supplied by the corresponding implementation configuration class.
 */
record ConfigReference(List<ConfigReference.Group> groups) {

	/**
	 * One shared mapper, used only for serialisation.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/** An entry on the explicit work stack; an exit entry removes its configuration from the active set. */
	private record Pending(String id, Object configuration, boolean exit) {
	}

	static ConfigReference describe(RepositoryConfig configuration) {
		List<Group> groups = new ArrayList<>();
		// Identity set of configurations on the current path only. It stops cycles, but an object
		// reached through two separate branches is still described twice.
		Set<Object> active = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<Pending> pending = new ArrayDeque<>();
		if (configuration != null) {
			add(pending, "repository", configuration);
		}
		while (!pending.isEmpty()) {
			Pending entry = pending.removeFirst();
			Object config = entry.configuration();
			if (entry.exit()) {
				active.remove(config);
				continue;
			}
			// A configuration that is already its own ancestor is skipped, without pushing a
			// second exit entry.
			if (!active.add(config)) {
				continue;
			}
			// The exit entry is pushed before the children, so every descendant is handled before
			// this configuration leaves the active set.
			pending.addFirst(new Pending(entry.id(), config, true));
			String type;
			String title;
			if (config instanceof RepositoryConfig repository) {
				type = CONFIG.Rep.Repository.stringValue();
				title = "Repository";
				add(pending, entry.id() + "/implementation", repository.getRepositoryImplConfig());
			} else if (config instanceof RepositoryImplConfig implConfig) {
				type = implConfig.getType();
				title = title(type, config.getClass());
				// Both children go on the front of the stack, so a delegate pushed after the sail
				// is processed, and listed, before it.
				if (implConfig instanceof SailRepositoryConfig sailRepository) {
					add(pending, entry.id() + "/sail", sailRepository.getSailImplConfig());
				}
				if (implConfig instanceof DelegatingRepositoryImplConfig delegating) {
					add(pending, entry.id() + "/delegate", delegating.getDelegate());
				}
			} else if (config instanceof SailImplConfig sail) {
				type = sail.getType();
				title = title(type, config.getClass());
				if (sail instanceof DelegatingSailImplConfig delegating) {
					add(pending, entry.id() + "/delegate", delegating.getDelegate());
				}
			} else {
				// An unrecognised type produces no group, but its exit entry is already pushed, so
				// the active set stays consistent.
				continue;
			}
			Class<?> configClass = config.getClass();
			Configurable marker = configClass.getDeclaredAnnotation(Configurable.class);
			// complete is true only when the class itself declares Configurable; an inherited
			// marker is not seen by getDeclaredAnnotation.
			groups.add(new Group(entry.id(), title, type, configClass.getName(),
					marker == null ? "" : marker.description(), marker != null, options(configClass)));
		}
		return new ConfigReference(List.copyOf(groups));
	}

	/** This reference as JSON. */
	String toJson() {
		// The call declares no checked exception; a serialisation failure escapes as an unchecked
		// exception.
		return JSON.writeValueAsString(this);
	}

	private static String title(String type, Class<?> configClass) {
		// A null or blank type falls back to the class's simple name.
		return type != null && !type.isBlank() ? type : configClass.getSimpleName();
	}

	private static void add(Deque<Pending> pending, String id, Object configuration) {
		if (configuration != null) {
			pending.addFirst(new Pending(id, configuration, false));
		}
	}

	private static List<Option> options(Class<?> configClass) {
		Set<Class<?>> hierarchy = new LinkedHashSet<>();
		collectHierarchy(configClass, hierarchy);
		Map<PropertyKey, Option> properties = new LinkedHashMap<>();
		for (Class<?> type : hierarchy) {
			// Declared annotations only, read by type so repeated ConfigProperty annotations are
			// all returned. Because the hierarchy is ordered ancestors first, a subclass entry
			// with the same path and predicate overwrites the inherited one.
			for (ConfigProperty property : type.getDeclaredAnnotationsByType(ConfigProperty.class)) {
				List<String> path = List.of(property.path());
				properties.put(new PropertyKey(path, property.predicate()),
						new Option(property.predicate(), property.description(), property.datatype(),
								property.valueType(), List.of(property.examples()), List.of(property.aliases()),
								property.multiple(), property.required(), path, property.parameterFamily(),
								property.examplePredicate()));
			}
		}
		// Joining with a NUL separator makes shorter paths sort first: ["a"] becomes "a" and sorts
		// before "a\0b" from ["a","b"]. Ties are broken by predicate.
		return properties.values().stream()
				.sorted(Comparator.comparing((Option option) -> String.join("\0", option.path()))
						.thenComparing(Option::predicate)
				).toList();
	}

	/**
	 * Adds superclasses, then interfaces, before the class itself, so a subclass's metadata replaces inherited
	 * metadata for the same property.
	 */
	private static void collectHierarchy(Class<?> type, Set<Class<?>> hierarchy) {
		// The contains check stops an interface reachable by several routes from being visited
		// again.
		if (type == null || hierarchy.contains(type)) {
			return;
		}
		collectHierarchy(type.getSuperclass(), hierarchy);
		// Interfaces are visited in name order, so the result does not depend on declaration
		// order.
		Arrays.stream(type.getInterfaces()).sorted(Comparator.comparing(Class::getName))
				.forEach(parent -> collectHierarchy(parent, hierarchy));
		hierarchy.add(type);
	}

	record Group(String id, String title, String type, String className, String description, boolean complete,
			List<Option> options) {
	}

	record Option(String predicate, String description, String datatype, String valueType, List<String> examples,
			List<String> aliases, boolean multiple, boolean required, List<String> path, boolean parameterFamily,
			String examplePredicate) {
	}

	private record PropertyKey(List<String> path, String predicate) {
	}
}
