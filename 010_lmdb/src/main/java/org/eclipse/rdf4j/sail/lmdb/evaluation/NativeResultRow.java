/*
 * Holds one result row as cells aligned by position with a Schema of unique, non-null binding
 * names, and converts rows to and from RDF BindingSets. fromBindingSet turns each schema name into
 * a term cell, or an unbound cell when it has no value. toBindingSet accepts only RDF term cells
 * and adds just the bound ones.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;

/**
 * A fixed physical row of result cells described by a {@link Schema}.
 */
final class NativeResultRow {
	private final Schema schema;
	private final NativeResultCell[] cells;

	static final class Schema {
		private final String[] names;
		private final Map<String, Integer> indices;

		Schema(String... names) {
			// The names array is cloned and the index map copied, so later changes to the caller's
			// array cannot desynchronise them.
			this.names = names.clone();
			Map<String, Integer> indices = new HashMap<>();
			for (int index = 0; index < names.length; index++) {
				String name = Objects.requireNonNull(names[index], "result binding name");
				if (indices.put(name, index) != null) {
					throw new IllegalArgumentException("Duplicate result binding name: " + name);
				}
			}
			this.indices = Map.copyOf(indices);
		}

		int size() {
			return names.length;
		}

		String name(int index) {
			return names[index];
		}

		int index(String name) {
			// Unknown names give -1, which cell(String) turns into an unbound cell rather than an
			// error.
			return indices.getOrDefault(name, -1);
		}
	}

	NativeResultRow(String[] names, NativeResultCell[] cells) {
		this(new Schema(names), cells);
	}

	NativeResultRow(Schema schema, NativeResultCell[] cells) {
		this.schema = Objects.requireNonNull(schema, "result schema");
		if (cells.length != schema.size()) {
			throw new IllegalArgumentException("Result cell count does not match schema");
		}
		// The cells are cloned before the null checks, so the caller cannot swap in a null
		// afterwards.
		this.cells = cells.clone();
		for (NativeResultCell cell : this.cells) {
			Objects.requireNonNull(cell, "result cell");
		}
	}

	static NativeResultRow fromBindingSet(BindingSet bindings) {
		// Column order follows the iteration order of getBindingNames.
		Schema schema = new Schema(bindings.getBindingNames().toArray(String[]::new));
		return fromBindingSet(schema, bindings);
	}

	static NativeResultRow fromBindingSet(Schema schema, BindingSet bindings) {
		NativeResultCell[] cells = new NativeResultCell[schema.size()];
		for (int index = 0; index < cells.length; index++) {
			Value value = bindings.getValue(schema.name(index));
			cells[index] = value == null ? NativeResultCell.unbound() : NativeResultCell.term(value);
		}
		return new NativeResultRow(schema, cells);
	}

	Schema schema() {
		return schema;
	}

	NativeResultCell cell(int index) {
		return cells[index];
	}

	NativeResultCell cell(String name) {
		int index = schema.index(name);
		return index < 0 ? NativeResultCell.unbound() : cells[index];
	}

	BindingSet toBindingSet() {
		QueryBindingSet bindings = new QueryBindingSet(cells.length);
		for (int index = 0; index < cells.length; index++) {
			NativeResultCell cell = cells[index];
			// Lexical length cells must be consumed before results leave as RDF. RDF cells in the
			// unbound or error state are simply omitted.
			if (cell.kind() != NativeResultCell.Kind.RDF_TERM) {
				throw new IllegalStateException(
						"Unconsumed lexical summary at RDF result boundary: " + schema.name(index));
			}
			if (cell.state() == NativeResultCell.State.BOUND) {
				bindings.addBinding(schema.name(index), cell.value());
			}
		}
		return bindings;
	}
}
