package org.eclipse.rdf4j.workbench.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.http.client.QueryResponseHeartbeat;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryResultHandlerException;
import org.eclipse.rdf4j.query.impl.ListBindingSet;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.http.HTTPRepository;

/**
 * Writes a page's table to its {@link WorkbenchPageResultWriter}: {@link #start} names the columns, each
 * {@link #result} adds a row of plain Java values or RDF values, and {@link #end} closes the page.
 */
public class TupleResultBuilder {

	private final WorkbenchPageResultWriter writer;
	private final ValueFactory vf;
	private List<String> variables = List.of();

	public TupleResultBuilder(WorkbenchPageResultWriter writer, ValueFactory vf) {
		this.writer = writer;
		this.vf = vf;
	}

	public TupleResultBuilder start(String... variables) throws QueryResultHandlerException {
		this.variables = List.of(variables);
		writer.startQueryResult(this.variables);
		return this;
	}

	/** Adds a row; values are given in column order, null leaves a column unbound. */
	public TupleResultBuilder result(Object... values) throws QueryResultHandlerException {
		Value[] row = new Value[variables.size()];
		for (int i = 0; i < row.length && i < values.length; i++) {
			row[i] = toValue(values[i]);
		}
		writer.handleSolution(new ListBindingSet(variables, row));
		return this;
	}

	public TupleResultBuilder link(List<String> urls) throws QueryResultHandlerException {
		writer.handleLinks(urls);
		return this;
	}

	public TupleResultBuilder metadata(String name, Object value) throws QueryResultHandlerException {
		writer.metadata(name, value);
		return this;
	}

	/** Writes a progress record at once, between the page's other records. */
	public TupleResultBuilder progressMetadata(Map<String, ?> values) throws QueryResultHandlerException {
		writer.progressMetadata(values);
		return this;
	}

	/** Writes the progress that the beat makes at each beat of the heartbeat, until the heartbeat stops. */
	public void startResponseHeartbeat(QueryResponseHeartbeat heartbeat, Runnable beat) {
		heartbeat.start(beat);
	}

	public TupleResultBuilder namespaces(List<Namespace> namespaces) throws QueryResultHandlerException {
		for (Namespace namespace : namespaces) {
			writer.handleNamespace(namespace.getPrefix(), namespace.getName());
		}
		return this;
	}

	/**
	 * Asks the connection's repository to tell stored blank nodes from those that a query makes (a remote repository
	 * does so on request; a local one always does).
	 */
	public static void enableRepositoryOrigins(RepositoryConnection connection) {
		HTTPRepository.setBNodeOriginEnabled(connection, true);
	}

	/** Recognises blank-node references made by the connection's repository. */
	public TupleResultBuilder repositoryOrigins(RepositoryConnection connection) {
		return repositoryOrigins(connection.getValueFactory());
	}

	public TupleResultBuilder repositoryOrigins(ValueFactory factory) {
		writer.repositoryOrigins(factory);
		return this;
	}

	/**
	 * The given namespaces, followed by the workbench's standard namespaces whose prefix they do not declare.
	 */
	public Iterable<Namespace> withConfiguredNamespaces(Iterable<? extends Namespace> namespaces) {
		List<Namespace> merged = new ArrayList<>();
		Set<String> prefixes = new HashSet<>();
		for (Namespace namespace : namespaces) {
			merged.add(namespace);
			prefixes.add(namespace.getPrefix());
		}
		for (Namespace namespace : WorkbenchDefaultNamespaces.get()) {
			if (prefixes.add(namespace.getPrefix())) {
				merged.add(namespace);
			}
		}
		return merged;
	}

	public void end() throws QueryResultHandlerException {
		writer.endQueryResult();
	}

	private Value toValue(Object value) {
		if (value == null || value instanceof Value) {
			return (Value) value;
		}
		if (value instanceof Boolean bool) {
			return vf.createLiteral(bool);
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short) {
			return vf.createLiteral(((Number) value).longValue());
		}
		return vf.createLiteral(value.toString());
	}
}
