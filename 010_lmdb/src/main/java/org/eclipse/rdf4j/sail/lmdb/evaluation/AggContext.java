/*
 * Holds the per-query state that aggregate evaluation reads: a value comparator in strict or
 * lenient mode, a cancellation token, the term authority, and a cache of values resolved by (id,
 * position bank). value() looks ids up through the source's lazyValue and keeps results in an
 * open-addressing table of three parallel arrays. Before each array allocation or retained value
 * it reserves estimated bytes from a memory account; when a reservation fails it hands back the
 * value without caching it. close() returns every reserved byte and closes memory this context
 * created. The encounter-order guards throw a fallback when a float sum or an extrema tie would
 * depend on row order.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.IdentityHashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ValueComparator;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateProcessor;
import org.eclipse.rdf4j.sail.lmdb.ValuePosition;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Aggregate evaluation context with a memory-accounted cache of resolved values.
 */
@Experimental
final class AggContext {

	/**
	 * Must be a power of two, because slots are found by masking with length minus one; the first
	 * resize threshold is 16 * 3 / 4 = 12.
	 */
	private static final int INITIAL_VALUE_CACHE_CAPACITY = 16;
	/**
	 * Fixed byte estimates used only for memory accounting, not measured object sizes.
	 */
	private static final long ARRAY_HEADER_BYTES = 16L;
	private static final long REFERENCE_BYTES = 8L;
	private static final long VALUE_OBJECT_BYTES = 64L;
	private static final long STRING_OBJECT_BYTES = 40L;
	private static final long NUMERIC_OBJECT_BYTES = 96L;

	static final Literal INTEGER_ZERO = integerLiteral(0L);

	static Literal integerLiteral(long value) {
		return SimpleValueFactory.getInstance().createLiteral(String.valueOf(value), CoreDatatype.XSD.INTEGER);
	}

	final NativeLmdbQuerySource source;
	final NativeTermAuthority termAuthority;
	final NativeCancellationToken cancellation;
	final ValueComparator comparator;
	final boolean encounterOrderChanging;
	final boolean deferDistinctValueAggregates;

	/**
	 * Either the account passed in or ownedMemory; when null, nothing is reserved or released.
	 */
	private final KernelRuntime.MemoryAccount memory;
	private final KernelRuntime.AggregateMemory ownedMemory;
	private long[] valueCacheIds;
	private Value[] valueCacheValues;
	/**
	 * Zero marks an empty slot; any other entry is the position bank plus one, so a slot's key is
	 * the pair (id, bank).
	 */
	private byte[] valueCacheStates;
	private int valueCacheSize;
	private int valueCacheThreshold = INITIAL_VALUE_CACHE_CAPACITY * 3 / 4;
	/**
	 * Bytes reserved for the current arrays; stays 0 when there is no memory account.
	 */
	private long valueCacheArrayBytes;
	private long retainedValueBytes;
	/**
	 * Set after a failed initial reservation or by close(); from then on value() bypasses the
	 * cache unless arrays already exist.
	 */
	private boolean valueCacheUnavailable;
	private IdentityHashMap<NativeCustomAggregate, AggregateProcessor<?, ?>> customFunctions;

	AggContext(NativeLmdbQuerySource source, boolean strictCompare) {
		this(source, strictCompare, false, false);
	}

	AggContext(NativeLmdbQuerySource source, boolean strictCompare, boolean encounterOrderChanging) {
		this(source, strictCompare, encounterOrderChanging, false);
	}

	AggContext(NativeLmdbQuerySource source, boolean strictCompare, boolean encounterOrderChanging,
			boolean deferDistinctValueAggregates) {
		this(source, strictCompare, encounterOrderChanging, deferDistinctValueAggregates, null);
	}

	AggContext(NativeLmdbQuerySource source, boolean strictCompare, boolean encounterOrderChanging,
			boolean deferDistinctValueAggregates, KernelRuntime.MemoryAccount memory) {
		this.source = source;
		this.cancellation = NativeCancellationToken.forSource(source);
		this.comparator = new ValueComparator(source instanceof SyntheticValueSource synthetic
				? synthetic.queryExecutionPolicy : QueryExecutionPolicy.DEFAULT);
		this.termAuthority = source instanceof SyntheticValueSource synthetic ? synthetic.keyAuthority() : null;
		this.encounterOrderChanging = encounterOrderChanging;
		this.deferDistinctValueAggregates = deferDistinctValueAggregates;
		// Created only when no account is supplied and a synthetic source has an execution
		// context; only this memory is closed by close().
		this.ownedMemory = memory == null && source instanceof SyntheticValueSource synthetic
				&& synthetic.executionContext() != null
						? KernelRuntime.AggregateMemory.forLedger(synthetic.executionContext().memoryLedger())
						: null;
		this.memory = memory != null ? memory : this.ownedMemory;
		this.comparator.setStrict(strictCompare);
	}

	/**
	 * The first reservation is (16 + 16*8) + (16 + 16*8) + (16 + 16) = 320 bytes; if it is refused
	 * the flag is set, so later lookups do not retry.
	 */
	private boolean initializeValueCache() {
		if (valueCacheUnavailable) {
			return false;
		}
		long bytes = valueCacheMemoryBytes(INITIAL_VALUE_CACHE_CAPACITY);
		if (memory != null && !memory.tryReserve(bytes)) {
			valueCacheUnavailable = true;
			return false;
		}
		try {
			valueCacheIds = new long[INITIAL_VALUE_CACHE_CAPACITY];
			valueCacheValues = new Value[INITIAL_VALUE_CACHE_CAPACITY];
			valueCacheStates = new byte[INITIAL_VALUE_CACHE_CAPACITY];
			valueCacheArrayBytes = memory == null ? 0L : bytes;
			return true;
		} catch (RuntimeException | Error problem) {
			if (memory != null) {
				memory.release(bytes);
			}
			throw problem;
		}
	}

	Value value(long id) {
		return value(id, 0);
	}

	/**
	 * The same id under different position banks gets separate entries. A null from the source is
	 * not cached, so a missing id reaches the source again on every call.
	 */
	Value value(long id, int positionMask) {
		if (valueCacheIds == null && !initializeValueCache()) {
			return source.lazyValue(id, positionMask);
		}
		byte bankState = (byte) (ValuePosition.cacheBank(positionMask) + 1);
		int slot = valueCacheSlot(id, bankState);
		if (valueCacheStates[slot] != 0) {
			return valueCacheValues[slot];
		}
		Value value = source.lazyValue(id, positionMask);
		if (value == null) {
			return null;
		}
		long retainedBytes = 0;
		boolean retained = false;
		if (memory != null) {
			retainedBytes = ownedValueBytes(value);
			// A negative estimate (triple terms and value kinds other than literals, IRIs and
			// blank nodes) or a refused reservation yields the value uncached.
			if (retainedBytes < 0 || !memory.tryReserve(retainedBytes)) {
				return value;
			}
			retained = retainedBytes > 0;
		}
		try {
			// Growing happens before insertion, so load stays at or below three quarters and
			// probing always finds an empty slot; the slot is recomputed because capacity changed.
			if (valueCacheSize >= valueCacheThreshold) {
				if (!growValueCache()) {
					if (retained) {
						memory.release(retainedBytes);
					}
					return value;
				}
				slot = valueCacheSlot(id, bankState);
			}
			valueCacheIds[slot] = id;
			valueCacheValues[slot] = value;
			valueCacheStates[slot] = bankState;
			valueCacheSize++;
			if (retained) {
				retainedValueBytes = Math.addExact(retainedValueBytes, retainedBytes);
			}
			return value;
		} catch (RuntimeException | Error problem) {
			if (retained) {
				memory.release(retainedBytes);
			}
			throw problem;
		}
	}

	AggregateProcessor<?, ?> customFunction(NativeCustomAggregate aggregate) {
		if (customFunctions == null) {
			customFunctions = new IdentityHashMap<>();
		}
		// One processor per aggregate object, matched by identity, created on first use and reused
		// until close() drops the map.
		return customFunctions.computeIfAbsent(aggregate,
				ignored -> aggregate.newFunction(source instanceof SyntheticValueSource synthetic
						? synthetic.executionContext() : null));
	}

	private int valueCacheSlot(long id, byte bankState) {
		return valueCacheSlot(id, bankState, valueCacheIds, valueCacheStates);
	}

	/**
	 * Linear probing: starting at the mixed hash, it walks forward until it reaches an empty slot
	 * or one holding the same id and bank.
	 */
	private static int valueCacheSlot(long id, byte bankState, long[] ids, byte[] states) {
		int slot = mixValueId(id ^ bankState) & (ids.length - 1);
		while (states[slot] != 0 && (ids[slot] != id || states[slot] != bankState)) {
			slot = (slot + 1) & (ids.length - 1);
		}
		return slot;
	}

	/**
	 * The doubled arrays are reserved before the old ones are released, so the peak covers both;
	 * going from 16 to 32 reserves 272 + 272 + 48 = 592 bytes. On refusal it returns false and the
	 * old table stays in use.
	 */
	private boolean growValueCache() {
		long[] oldIds = valueCacheIds;
		Value[] oldValues = valueCacheValues;
		byte[] oldStates = valueCacheStates;
		int capacity = oldIds.length << 1;
		long replacementBytes = valueCacheMemoryBytes(capacity);
		if (memory != null && !memory.tryReserve(replacementBytes)) {
			return false;
		}
		long[] replacementIds;
		Value[] replacementValues;
		byte[] replacementStates;
		try {
			replacementIds = new long[capacity];
			replacementValues = new Value[capacity];
			replacementStates = new byte[capacity];
			// Every live entry is placed again, because its slot depends on the array length.
			for (int i = 0; i < oldIds.length; i++) {
				if (oldStates[i] != 0) {
					int slot = valueCacheSlot(oldIds[i], oldStates[i], replacementIds, replacementStates);
					replacementIds[slot] = oldIds[i];
					replacementValues[slot] = oldValues[i];
					replacementStates[slot] = oldStates[i];
				}
			}
		} catch (RuntimeException | Error problem) {
			if (memory != null) {
				memory.release(replacementBytes);
			}
			throw problem;
		}
		this.valueCacheIds = replacementIds;
		this.valueCacheValues = replacementValues;
		this.valueCacheStates = replacementStates;
		// A capacity of 32 gives a threshold of 24.
		this.valueCacheThreshold = capacity * 3 >>> 2;
		if (memory != null) {
			memory.release(this.valueCacheArrayBytes);
			this.valueCacheArrayBytes = replacementBytes;
		}
		return true;
	}

	/**
	 * With no memory account it only sets the flag. Otherwise it releases the retained-value and
	 * array bytes, closes owned memory and drops the arrays, so later lookups go straight to the
	 * source.
	 */
	void close() {
		valueCacheUnavailable = true;
		if (memory == null) {
			return;
		}
		if (retainedValueBytes > 0) {
			memory.release(retainedValueBytes);
			retainedValueBytes = 0;
		}
		if (valueCacheArrayBytes > 0) {
			memory.release(valueCacheArrayBytes);
			valueCacheArrayBytes = 0;
		}
		if (ownedMemory != null) {
			ownedMemory.close();
		}
		valueCacheIds = null;
		valueCacheValues = null;
		valueCacheStates = null;
		valueCacheSize = 0;
		customFunctions = null;
	}

	/**
	 * The estimate is the object charge plus the label, language and datatype strings; numeric
	 * literals add 96 plus 4 bytes per label character. For "42"^^xsd:integer: 64 + 44 + 0 +
	 * datatype-string bytes + 96 + 8. A result of -1 means the value is not cached.
	 */
	static long ownedValueBytes(Value value) {
		if (value == null) {
			return 0L;
		}
		if (value.isTripleTerm()) {
			return -1L;
		}
		if (value instanceof Literal literal) {
			long bytes = VALUE_OBJECT_BYTES;
			String label = literal.getLabel();
			bytes = Math.addExact(bytes, stringBytes(label));
			bytes = Math.addExact(bytes, stringBytes(literal.getLanguage().orElse(null)));
			bytes = Math.addExact(bytes, stringBytes(literal.getDatatype().stringValue()));
			CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
			if (datatype != null && datatype.isNumericDatatype()) {
				bytes = Math.addExact(bytes, NUMERIC_OBJECT_BYTES);
				bytes = Math.addExact(bytes, Math.multiplyExact(4L, label.length()));
			}
			return bytes;
		}
		if (value.isIRI() || value.isBNode()) {
			return Math.addExact(VALUE_OBJECT_BYTES, stringBytes(value.stringValue()));
		}
		return -1L;
	}

	private static long valueCacheMemoryBytes(int capacity) {
		long bytes = arrayBytes(capacity, Long.BYTES);
		bytes = Math.addExact(bytes, arrayBytes(capacity, REFERENCE_BYTES));
		return Math.addExact(bytes, arrayBytes(capacity, Byte.BYTES));
	}

	private static long arrayBytes(int length, long elementBytes) {
		return Math.addExact(ARRAY_HEADER_BYTES, Math.multiplyExact((long) length, elementBytes));
	}

	/**
	 * Two bytes per char plus a header; a null string, such as a missing language tag, costs 0.
	 */
	private static long stringBytes(String value) {
		return value == null ? 0L : Math.addExact(STRING_OBJECT_BYTES, Math.multiplyExact(2L, value.length()));
	}

	/**
	 * Spreads nearby ids across slots with xor-shift and multiply rounds, keeping only the low 32
	 * bits.
	 */
	private static int mixValueId(long value) {
		value ^= value >>> 33;
		value *= 0xff51afd7ed558ccdL;
		value ^= value >>> 33;
		value *= 0xc4ceb9fe1a85ec53L;
		value ^= value >>> 33;
		return (int) value;
	}

	void preserveFloatingEncounterOrder(Literal literal) {
		if (!encounterOrderChanging) {
			return;
		}
		CoreDatatype.XSD datatype = literal.getCoreDatatype().asXSDDatatypeOrNull();
		if (datatype != CoreDatatype.XSD.FLOAT && datatype != CoreDatatype.XSD.DOUBLE) {
			return;
		}
		// A floating contribution to SUM or AVG depends on encounter order, which may change here.
		throw EncounterOrderFallback.floatingSumOrAvg();
	}

	/**
	 * Throws only when order may change, the comparator ranks the two values equal, and they are
	 * different terms.
	 */
	void preserveExtremaRepresentative(Value candidate, Value current, int comparison) {
		if (encounterOrderChanging && comparison == 0 && !candidate.equals(current)) {
			// Equal-rank distinct terms make the MIN or MAX representative depend on encounter order.
			throw EncounterOrderFallback.distinctTermExtremaTie();
		}
	}
}
