/*
 * Wraps a BindingSet so it can serve as a hash key when deduplicating solutions, and makes that
 * key serializable. The hash is a sum over the bindings, so iteration order does not affect it,
 * while equality is left to BindingSet.equals. Because the set itself is transient, writeObject
 * stores a length-prefixed nested stream holding the count followed by name/value pairs, and
 * readObject rebuilds it as a QueryBindingSet.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;

/** A serializable key for distinct binding sets. */
@InternalUseOnly
public final class DistinctBindingSetKey implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Skipped by default serialization; its contents travel through writeObject and readObject
	 * instead.
	 */
	private transient BindingSet bindings;

	public DistinctBindingSetKey(BindingSet bindings) {
		this.bindings = bindings;
	}

	BindingSet bindings() {
		return bindings;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (Binding binding : bindings) {
			// Addition makes the hash independent of order, and overflow simply wraps. Example:
			// x=v and y=w give (hash(x)^hash(v)) + (hash(y)^hash(w)) in either iteration order.
			hash += binding.getName().hashCode() ^ binding.getValue().hashCode();
		}
		return hash;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DistinctBindingSetKey key && bindings.equals(key.bindings);
	}

	private void writeObject(ObjectOutputStream output) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream values = new ObjectOutputStream(bytes)) {
			// The count is written first, and readObject reads exactly that many name/value pairs
			// back.
			int size = bindings.size();
			values.writeInt(size);
			int written = 0;
			for (Binding binding : bindings) {
				values.writeObject(binding.getName());
				values.writeObject(binding.getValue());
				written++;
			}
			// If iteration yields fewer bindings than size() reports, names that are bound without
			// a value are appended, each paired with null.
			if (written < size) {
				writeExplicitNulls(values);
			}
		}
		// The length prefix lets readObject read exactly these bytes and parse them in a separate
		// inner stream.
		output.writeInt(bytes.size());
		output.write(bytes.toByteArray());
	}

	private void writeExplicitNulls(ObjectOutputStream output) throws IOException {
		Set<String> nonNullNames = new HashSet<>();
		for (Binding binding : bindings) {
			nonNullNames.add(binding.getName());
		}
		for (String name : bindings.getBindingNames()) {
			if (!nonNullNames.contains(name) && bindings.hasBinding(name)) {
				output.writeObject(name);
				output.writeObject(null);
			}
		}
	}

	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		byte[] bytes = new byte[input.readInt()];
		input.readFully(bytes);
		try (ObjectInputStream values = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			int size = values.readInt();
			// After deserialization the key always holds a QueryBindingSet, whatever type the
			// original binding set was.
			QueryBindingSet snapshot = new QueryBindingSet(size);
			for (int i = 0; i < size; i++) {
				snapshot.addBinding((String) values.readObject(), (Value) values.readObject());
			}
			bindings = snapshot;
		}
	}
}
