/*
 * Stores statements as a table of distinct values plus a flat int array of four value indexes per
 * statement (subject, predicate, object, context, with -1 for the default graph). A Builder
 * interns each value by checking an identity cache first and an equality map second, giving IDs in
 * first-seen order with a triple term's parts ahead of the triple term itself. It can also index
 * quads in an open-addressing table to drop duplicates. The list reads from the live Builder until
 * values(), quads() or predicateValueIndexes() freeze it into arrays; after that add throws.
 * predicateValueIndexes lists the distinct predicate IDs, most frequent first.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.RandomAccess;
import java.util.function.Consumer;

import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * A statement list stored as a table of distinct values and quads of value indexes.
 *
 * <p>
 * While a {@link Builder} is attached, statements can still be added; once the values or quads are requested the
 * batch is frozen into arrays and becomes immutable.
 */
final class PreparedStatementBatch extends AbstractList<Statement> implements RandomAccess {
	/**
	 * Safe as a marker because value indexes start at 0.
	 */
	private static final int NULL_CONTEXT_ID = -1;

	private Value[] values;
	private int[] quads;
	private int[] predicateValueIndexes;
	/**
	 * Non-null while the batch still accepts statements; freeze sets it to null, and from then on
	 * values and quads are the source.
	 */
	private Builder builder;

	private PreparedStatementBatch(Builder builder) {
		this.builder = builder;
	}

	/** Copies all statements, passing each statement's context to the consumer. */
	static PreparedStatementBatch copyOf(Iterable<? extends Statement> statements, int expectedSize,
			Consumer<Resource> contextConsumer) {
		// Uses add, not addDistinct, so duplicate statements are kept; the consumer receives null
		// for default-graph statements.
		Builder builder = new Builder(expectedSize);
		for (Statement statement : statements) {
			Resource subject = statement.getSubject();
			IRI predicate = statement.getPredicate();
			Value object = statement.getObject();
			Resource context = statement.getContext();
			builder.add(subject, predicate, object, context);
			contextConsumer.accept(context);
		}
		return builder.build();
	}

	static Builder builder() {
		return new Builder(1024);
	}

	static Builder builder(int expectedSize) {
		return new Builder(expectedSize);
	}

	static final class Builder {
		/**
		 * Stores ID + 1, because get on this map returns 0 for a missing key.
		 */
		private final ObjectIntHashMap<Value> valueIds;
		private final IdentityValueIntCache identityValueIds = new IdentityValueIntCache();
		private final ArrayList<Value> values;
		private int[] quads;
		/**
		 * Open-addressing slots holding statement index + 1, with 0 meaning empty; the length is a
		 * power of two. It stays null until the first distinct add.
		 */
		private int[] statementTable;
		private int count;

		private Builder(int expectedSize) {
			// For example, expectedSize 1000 gives value capacities of 500 and 4000 quad ints;
			// expectedSize 0 is treated as 1, giving capacities of 16 and 4 ints.
			int initialStatements = Math.max(1, expectedSize);
			valueIds = new ObjectIntHashMap<>(Math.max(16, initialStatements / 2));
			values = new ArrayList<>(Math.max(16, initialStatements / 2));
			quads = new int[Math.multiplyExact(initialStatements, 4)];
		}

		boolean add(Resource subject, IRI predicate, Value object, Resource context) {
			return add(subject, predicate, object, context, false);
		}

		boolean addDistinct(Resource subject, IRI predicate, Value object, Resource context) {
			return add(subject, predicate, object, context, true);
		}

		private boolean add(Resource subject, IRI predicate, Value object, Resource context, boolean filterDuplicate) {
			// A rejected duplicate adds no values, since all four of its values are already
			// interned.
			int subjectId = valueId(subject, valueIds, identityValueIds, values);
			int predicateId = valueId(predicate, valueIds, identityValueIds, values);
			int objectId = valueId(object, valueIds, identityValueIds, values);
			int contextId = context == null ? NULL_CONTEXT_ID : valueId(context, valueIds, identityValueIds, values);
			int statementSlot = -1;
			if (filterDuplicate || statementTable != null) {
				// The table is built on the first addDistinct and also indexes statements added
				// earlier or later by add. Among earlier duplicates, the first one is kept.
				ensureStatementTable();
				// Keeps the table at most half full. For example, length 16 with count 8 needs 18
				// > 16 slots and doubles to 32.
				if (Math.multiplyExact(count + 1, 2) > statementTable.length) {
					growStatementTable();
				}
				statementSlot = statementSlot(subjectId, predicateId, objectId, contextId);
				if (statementTable[statementSlot] != 0) {
					if (filterDuplicate) {
						return false;
					}
					// A plain add still appends the duplicate but leaves it unindexed, so the slot
					// keeps pointing at the earlier statement.
					statementSlot = -1;
				}
			}
			int offset = Math.multiplyExact(count, 4);
			if (offset == quads.length) {
				quads = Arrays.copyOf(quads, Math.multiplyExact(quads.length, 2));
			}
			quads[offset] = subjectId;
			quads[offset + 1] = predicateId;
			quads[offset + 2] = objectId;
			quads[offset + 3] = contextId;
			if (statementSlot >= 0) {
				// Stored as count + 1 so that 0 can mean an empty slot.
				statementTable[statementSlot] = count + 1;
			}
			count++;
			return true;
		}

		boolean isEmpty() {
			return count == 0;
		}

		PreparedStatementBatch build() {
			return new PreparedStatementBatch(this);
		}

		private int statementSlot(int subjectId, int predicateId, int objectId, int contextId) {
			// Linear probing with a power-of-two mask returns either the first empty slot or the
			// slot of an equal quad; the half-full limit guarantees an empty slot, so the loop
			// ends.
			int slot = statementHash(subjectId, predicateId, objectId, contextId) & (statementTable.length - 1);
			while (true) {
				int entry = statementTable[slot];
				if (entry == 0) {
					return slot;
				}
				int offset = Math.multiplyExact(entry - 1, 4);
				if (quads[offset] == subjectId && quads[offset + 1] == predicateId && quads[offset + 2] == objectId
						&& quads[offset + 3] == contextId) {
					return slot;
				}
				slot = (slot + 1) & (statementTable.length - 1);
			}
		}

		private void growStatementTable() {
			// Rehashes every stored statement into a table twice as long.
			statementTable = new int[Math.multiplyExact(statementTable.length, 2)];
			for (int statementIndex = 0; statementIndex < count; statementIndex++) {
				int offset = Math.multiplyExact(statementIndex, 4);
				int slot = statementSlot(
						quads[offset],
						quads[offset + 1],
						quads[offset + 2],
						quads[offset + 3]);
				statementTable[slot] = statementIndex + 1;
			}
		}

		private void ensureStatementTable() {
			if (statementTable != null) {
				return;
			}

			// Sized for the statements so far plus the one being added.
			statementTable = new int[statementTableSize(count + 1)];
			for (int statementIndex = 0; statementIndex < count; statementIndex++) {
				int offset = Math.multiplyExact(statementIndex, 4);
				int slot = statementSlot(
						quads[offset],
						quads[offset + 1],
						quads[offset + 2],
						quads[offset + 3]);
				// When duplicates were already stored by plain add, only the first one is indexed.
				if (statementTable[slot] == 0) {
					statementTable[slot] = statementIndex + 1;
				}
			}
		}

		private static int statementTableSize(int expectedStatements) {
			// For example, 5 statements give required 16, highestOneBit(15) = 8, size 16; 20
			// statements give 40, highestOneBit(39) = 32, size 64. The size is capped at 2^30.
			int required = Math.max(16, Math.multiplyExact(expectedStatements, 2));
			int highest = Integer.highestOneBit(required - 1);
			return highest >= (1 << 29) ? 1 << 30 : highest << 1;
		}

		private static int statementHash(int subjectId, int predicateId, int objectId, int contextId) {
			// The four IDs are combined polynomially, then the bits are mixed so that nearby IDs
			// spread across the masked low bits.
			int hash = 31 * (31 * (31 * subjectId + predicateId) + objectId) + contextId;
			hash ^= hash >>> 16;
			hash *= 0x7feb352d;
			hash ^= hash >>> 15;
			return hash;
		}
	}

	private static int valueId(Value value, ObjectIntHashMap<Value> valueIds, IdentityValueIntCache identityValueIds,
			ArrayList<Value> values) {
		// The identity cache is checked first; its slot is reused to record the value once it is
		// found or added.
		int identitySlot = identityValueIds.slot(value);
		int existing = identityValueIds.get(value, identitySlot);
		if (existing != 0) {
			return existing - 1;
		}
		existing = valueIds.get(value);
		if (existing != 0) {
			identityValueIds.put(value, existing, identitySlot);
			return existing - 1;
		}

		// Parts are interned first, so a new triple term with three new parts gives them IDs 0, 1
		// and 2 and takes 3 itself.
		if (value instanceof TripleTerm triple) {
			valueId(triple.getSubject(), valueIds, identityValueIds, values);
			valueId(triple.getPredicate(), valueIds, identityValueIds, values);
			valueId(triple.getObject(), valueIds, identityValueIds, values);
		}
		int id = values.size();
		int storedId = id + 1;
		valueIds.put(value, storedId);
		identityValueIds.put(value, storedId, identitySlot);
		values.add(value);
		return id;
	}

	@Override
	public boolean add(Statement statement) {
		Builder current = builder;
		if (current == null) {
			throw new UnsupportedOperationException("A consumed prepared statement batch is immutable");
		}
		// Through the List API, duplicates are rejected and false is returned.
		return current.addDistinct(statement.getSubject(), statement.getPredicate(), statement.getObject(),
				statement.getContext());
	}

	@Override
	public Statement get(int index) {
		Builder current = builder;
		int offset = Math.multiplyExact(index, 4);
		// Reads from the Builder while one is attached, otherwise from the frozen arrays.
		int[] currentQuads = current == null ? quads : current.quads;
		Resource subject = (Resource) value(current, currentQuads[offset]);
		IRI predicate = (IRI) value(current, currentQuads[offset + 1]);
		Value object = value(current, currentQuads[offset + 2]);
		int contextId = currentQuads[offset + 3];
		Resource context = contextId == NULL_CONTEXT_ID ? null : (Resource) value(current, contextId);
		return SimpleValueFactory.getInstance().createStatement(subject, predicate, object, context);
	}

	@Override
	public int size() {
		Builder current = builder;
		// Frozen quads are trimmed to exactly four ints per statement, so length / 4 equals the
		// count.
		return current == null ? quads.length / 4 : current.count;
	}

	Value[] values() {
		freeze();
		return values;
	}

	int[] quads() {
		freeze();
		return quads;
	}

	int[] predicateValueIndexes() {
		freeze();
		if (predicateValueIndexes == null) {
			// Counts how often each value index appears at predicate offset 1 of each quad and
			// collects the distinct ones in first-seen order. The stable insertion sort then
			// orders them by descending count, with ties keeping first-seen order. For example,
			// predicates 5, 7, 5 give [5, 7]. The result is cached.
			boolean[] seen = new boolean[values.length];
			int[] frequencies = new int[values.length];
			int[] indexes = new int[Math.min(16, values.length)];
			int count = 0;
			for (int quadOffset = 1; quadOffset < quads.length; quadOffset += 4) {
				int valueIndex = quads[quadOffset];
				frequencies[valueIndex]++;
				if (!seen[valueIndex]) {
					seen[valueIndex] = true;
					if (count == indexes.length) {
						indexes = Arrays.copyOf(indexes, Math.max(1, indexes.length * 2));
					}
					indexes[count++] = valueIndex;
				}
			}

			for (int i = 1; i < count; i++) {
				int valueIndex = indexes[i];
				int frequency = frequencies[valueIndex];
				int insertAt = i;
				while (insertAt > 0 && frequencies[indexes[insertAt - 1]] < frequency) {
					indexes[insertAt] = indexes[insertAt - 1];
					insertAt--;
				}
				indexes[insertAt] = valueIndex;
			}
			// Trimmed to the number of distinct predicates.
			predicateValueIndexes = count == indexes.length ? indexes : Arrays.copyOf(indexes, count);
		}
		return predicateValueIndexes;
	}

	private int valueCount() {
		Builder current = builder;
		return current == null ? values.length : current.values.size();
	}

	private Value value(Builder current, int id) {
		return current == null ? values[id] : current.values.get(id);
	}

	private void freeze() {
		Builder current = builder;
		// Runs only once; the Builder and its maps and tables are dropped, and the quads are
		// copied only when the array has unused room.
		if (current != null) {
			values = current.values.toArray(Value[]::new);
			int usedQuadSlots = Math.multiplyExact(current.count, 4);
			quads = current.quads.length == usedQuadSlots ? current.quads
					: Arrays.copyOf(current.quads, usedQuadSlots);
			builder = null;
		}
	}
}
