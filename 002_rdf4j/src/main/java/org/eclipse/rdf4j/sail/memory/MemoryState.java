package org.eclipse.rdf4j.sail.memory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;

/**
 * One committed state of a memory store's statements and namespaces. It never changes: a commit makes a new one. The
 * indexes by subject, predicate and object are built on the first read that needs them.
 */
final class MemoryState {

	static final MemoryState EMPTY = new MemoryState(new LinkedHashSet<>(), new LinkedHashMap<>());

	private final Set<Statement> statements;

	private final Map<String, String> namespaces;

	private Map<Value, List<Statement>> bySubject;

	private Map<Value, List<Statement>> byPredicate;

	private Map<Value, List<Statement>> byObject;

	private MemoryState(Set<Statement> statements, Map<String, String> namespaces) {
		this.statements = statements;
		this.namespaces = namespaces;
	}

	Map<String, String> namespaces() {
		return namespaces;
	}

	Collection<Statement> statements() {
		return statements;
	}

	/**
	 * The statements among which all that match the pattern are: those of the most selective bound position.
	 */
	synchronized Collection<Statement> candidates(Resource subj, IRI pred, Value obj) {
		if (statements.isEmpty() || subj == null && pred == null && obj == null) {
			return statements;
		}
		if (bySubject == null) {
			bySubject = new HashMap<>();
			byPredicate = new HashMap<>();
			byObject = new HashMap<>();
			for (Statement statement : statements) {
				bySubject.computeIfAbsent(statement.getSubject(), k -> new ArrayList<>()).add(statement);
				byPredicate.computeIfAbsent(statement.getPredicate(), k -> new ArrayList<>()).add(statement);
				byObject.computeIfAbsent(statement.getObject(), k -> new ArrayList<>()).add(statement);
			}
		}
		Collection<Statement> best = statements;
		best = narrower(best, bySubject, subj);
		best = narrower(best, byPredicate, pred);
		return narrower(best, byObject, obj);
	}

	private static Collection<Statement> narrower(Collection<Statement> best, Map<Value, List<Statement>> index,
			Value value) {
		if (value == null) {
			return best;
		}
		List<Statement> indexed = index.getOrDefault(value, List.of());
		return indexed.size() < best.size() ? indexed : best;
	}

	Builder toBuilder() {
		return new Builder(new LinkedHashSet<>(statements), new LinkedHashMap<>(namespaces));
	}

	/**
	 * The next state, made by applying a transaction's changes to a copy of this one.
	 */
	record Builder(Set<Statement> statements, Map<String, String> namespaces) {

		MemoryState build() {
			return new MemoryState(statements, namespaces);
		}
	}
}
