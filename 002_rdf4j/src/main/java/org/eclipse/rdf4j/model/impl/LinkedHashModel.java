/*
 * A model that is itself a LinkedHashSet of statements, so iteration follows insertion order and
 * statement equality drops duplicates. Prefixes map to namespaces in a separate map keyed by
 * prefix, so setting a prefix again replaces its namespace. add, contains and filter take patterns
 * in which a null part matches anything. Matching is a linear scan over every statement, and
 * filter copies the matching statements and all namespaces into a new model.
 */
package org.eclipse.rdf4j.model.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;

/**
 * A model that keeps its statements in insertion order.
 */
public class LinkedHashModel extends LinkedHashSet<Statement> implements Model {

	private static final long serialVersionUID = 1L;

	private final Map<String, Namespace> namespaces = new LinkedHashMap<>();

	public LinkedHashModel() {
	}

	public LinkedHashModel(Collection<? extends Statement> statements) {
		// The superclass copies the statements; namespaces are taken over only when the source is
		// itself a Model.
		super(statements);
		if (statements instanceof Model model) {
			model.getNamespaces().forEach(namespace -> namespaces.put(namespace.getPrefix(), namespace));
		}
	}

	@Override
	public Set<Namespace> getNamespaces() {
		// Returns a new set, so changing it does not change the model's namespaces.
		return new LinkedHashSet<>(namespaces.values());
	}

	@Override
	public void setNamespace(String prefix, String name) {
		namespaces.put(prefix, new SimpleNamespace(prefix, name));
	}

	@Override
	public boolean add(Resource subject, IRI predicate, Value object, Resource... contexts) {
		SimpleValueFactory factory = SimpleValueFactory.getInstance();
		// With no contexts, one statement without a context is added; with several, one statement
		// per context. The result is true if any of them was new.
		if (contexts.length == 0) {
			return add(factory.createStatement(subject, predicate, object));
		}
		boolean changed = false;
		for (Resource context : contexts) {
			changed |= add(factory.createStatement(subject, predicate, object, context));
		}
		return changed;
	}

	@Override
	public boolean contains(Resource subject, IRI predicate, Value object, Resource... contexts) {
		return stream().anyMatch(statement -> matches(statement, subject, predicate, object, contexts));
	}

	@Override
	public Model filter(Resource subject, IRI predicate, Value object, Resource... contexts) {
		LinkedHashModel result = new LinkedHashModel();
		// The result gets its own map, but it shares the same namespace objects.
		result.namespaces.putAll(namespaces);
		for (Statement statement : this) {
			if (matches(statement, subject, predicate, object, contexts)) {
				result.add(statement);
			}
		}
		return result;
	}

	@Override
	public Set<Resource> subjects() {
		return stream().map(Statement::getSubject).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public Set<Value> objects() {
		return stream().map(Statement::getObject).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public Set<Resource> contexts() {
		Set<Resource> result = new LinkedHashSet<>();
		// A statement without a context adds null, so the returned set can contain null.
		forEach(statement -> result.add(statement.getContext()));
		return result;
	}

	private static boolean matches(Statement statement, Resource subject, IRI predicate, Value object,
			Resource... contexts) {
		// For example, contexts (c1, null) match statements in c1 and statements with no context;
		// a null or empty array matches any context.
		return (subject == null || subject.equals(statement.getSubject()))
				&& (predicate == null || predicate.equals(statement.getPredicate()))
				&& (object == null || object.equals(statement.getObject()))
				&& (contexts == null || contexts.length == 0 || Arrays.stream(contexts)
						.anyMatch(context -> Objects.equals(context, statement.getContext())));
	}
}
