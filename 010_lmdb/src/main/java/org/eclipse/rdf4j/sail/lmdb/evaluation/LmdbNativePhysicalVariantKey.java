/*
 * Defines an immutable, totally ordered key for one physical execution variant, made of a strategy
 * family token, an unsigned 64-bit operator fingerprint, a properties token, several non-negative
 * bucket integers, five mode enums and two flags. Keys are created only through the nested
 * Builder: its setters just store values, and the private constructor strips, defaults and checks
 * them. toBuilder and withConsumptionFraction derive new keys instead of changing existing ones.
 * equals, compareTo and the cached hash all cover the same seventeen fields, so compareTo returns
 * zero exactly when equals is true and the key behaves the same in hashed and sorted collections.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

final class LmdbNativePhysicalVariantKey implements Comparable<LmdbNativePhysicalVariantKey> {
	/**
	 * The declaration order of the constants in these enums is part of the key's sort order,
	 * because compareTo compares modes by ordinal. Reordering or inserting constants changes how
	 * existing keys sort.
	 */
	enum GroupingMode {
		NONE,
		HASHED,
		STREAMING_GROUPS,
		PARTITIONED_GROUPS
	}

	enum DistinctMode {
		NONE,
		HASH,
		MONOTONIC,
		CONSTANT_ONCE,
		UNIQUE
	}

	enum SortMode {
		NONE,
		PRESERVED,
		ENFORCED,
		PARTIAL
	}

	enum ExecutionMode {
		INTERPRETED,
		BATCH,
		GENERATED,
		FACTORIZED,
		PARALLEL,
		NESTED_FALLBACK
	}

	enum CompilationCacheState {
		NOT_APPLICABLE,
		CACHE_HIT,
		CACHE_MISS,
		COMPILATION_FAILED
	}

	private final String strategyFamily;
	private final long structuralOperatorFingerprint;
	private final String physicalOrderAndProperties;
	private final int boundMaskClass;
	private final int domainArityBucket;
	private final int fanoutBucket;
	private final int cardinalityBucket;
	private final GroupingMode groupingMode;
	private final DistinctMode distinctMode;
	private final SortMode sortMode;
	private final ExecutionMode executionMode;
	private final CompilationCacheState compilationCacheState;
	private final int workerBucket;
	private final int consumptionFractionBucket;
	private final int activeQueryBucket;
	private final boolean propertyPreserving;
	private final boolean requiresHashing;
	/**
	 * Computed once at the end of construction. This is valid because every field it covers is
	 * final and holds a primitive, a String or an enum constant.
	 */
	private final int hashCode;

	/**
	 * Null or blank strategyFamily, and negative counters, throw IllegalArgumentException. A
	 * consumption bucket outside 0..100 also throws IllegalArgumentException. A null mode throws
	 * NullPointerException. A null physicalOrderAndProperties becomes the empty string.
	 */
	private LmdbNativePhysicalVariantKey(Builder builder) {
		this.strategyFamily = requiredStableToken(builder.strategyFamily, "strategyFamily");
		this.structuralOperatorFingerprint = builder.structuralOperatorFingerprint;
		this.physicalOrderAndProperties = stableToken(builder.physicalOrderAndProperties);
		this.boundMaskClass = nonNegative(builder.boundMaskClass, "boundMaskClass");
		this.domainArityBucket = nonNegative(builder.domainArityBucket, "domainArityBucket");
		this.fanoutBucket = nonNegative(builder.fanoutBucket, "fanoutBucket");
		this.cardinalityBucket = nonNegative(builder.cardinalityBucket, "cardinalityBucket");
		this.groupingMode = Objects.requireNonNull(builder.groupingMode, "groupingMode");
		this.distinctMode = Objects.requireNonNull(builder.distinctMode, "distinctMode");
		this.sortMode = Objects.requireNonNull(builder.sortMode, "sortMode");
		this.executionMode = Objects.requireNonNull(builder.executionMode, "executionMode");
		this.compilationCacheState = Objects.requireNonNull(
				builder.compilationCacheState, "compilationCacheState"
		);
		this.workerBucket = nonNegative(builder.workerBucket, "workerBucket");
		// The inclusive range 0..100 matches the percentage scale that withConsumptionFraction
		// produces.
		this.consumptionFractionBucket = bucket(
				builder.consumptionFractionBucket, 0, 100, "consumptionFractionBucket"
		);
		this.activeQueryBucket = nonNegative(builder.activeQueryBucket, "activeQueryBucket");
		this.propertyPreserving = builder.propertyPreserving;
		this.requiresHashing = builder.requiresHashing;
		// Must stay the last step, since computeHashCode reads every field assigned above.
		this.hashCode = computeHashCode();
	}

	/**
	 * Nothing is checked here; a null or whitespace-only family is rejected only when build()
	 * runs.
	 */
	static Builder builder(String strategyFamily) {
		return new Builder(strategyFamily);
	}

	String strategyFamily() {
		return strategyFamily;
	}

	long structuralOperatorFingerprint() {
		return structuralOperatorFingerprint;
	}

	String physicalOrderAndProperties() {
		return physicalOrderAndProperties;
	}

	int boundMaskClass() {
		return boundMaskClass;
	}

	int domainArityBucket() {
		return domainArityBucket;
	}

	int fanoutBucket() {
		return fanoutBucket;
	}

	int cardinalityBucket() {
		return cardinalityBucket;
	}

	GroupingMode groupingMode() {
		return groupingMode;
	}

	DistinctMode distinctMode() {
		return distinctMode;
	}

	SortMode sortMode() {
		return sortMode;
	}

	ExecutionMode executionMode() {
		return executionMode;
	}

	CompilationCacheState compilationCacheState() {
		return compilationCacheState;
	}

	int workerBucket() {
		return workerBucket;
	}

	int consumptionFractionBucket() {
		return consumptionFractionBucket;
	}

	int activeQueryBucket() {
		return activeQueryBucket;
	}

	boolean propertyPreserving() {
		return propertyPreserving;
	}

	boolean requiresHashing() {
		return requiresHashing;
	}

	/**
	 * Rejects NaN, infinities and values outside [0,1], then rounds to a whole percentage and
	 * copies every other field. For example, 0.456 gives 45.6, which rounds to 46, and 0.125 gives
	 * 12.5, which rounds up to 13.
	 */
	LmdbNativePhysicalVariantKey withConsumptionFraction(double fraction) {
		if (!Double.isFinite(fraction) || fraction < 0.0d || fraction > 1.0d) {
			throw new IllegalArgumentException("fraction must be in [0,1]: " + fraction);
		}
		return toBuilder()
				.consumptionFractionBucket((int) Math.round(fraction * 100.0d))
				.build();
	}

	/**
	 * Copies every field. The strings were already stripped, so building the result unchanged
	 * yields a key equal to this one.
	 */
	Builder toBuilder() {
		return new Builder(strategyFamily)
				.structuralOperatorFingerprint(structuralOperatorFingerprint)
				.physicalOrderAndProperties(physicalOrderAndProperties)
				.boundMaskClass(boundMaskClass)
				.domainArityBucket(domainArityBucket)
				.fanoutBucket(fanoutBucket)
				.cardinalityBucket(cardinalityBucket)
				.groupingMode(groupingMode)
				.distinctMode(distinctMode)
				.sortMode(sortMode)
				.executionMode(executionMode)
				.compilationCacheState(compilationCacheState)
				.workerBucket(workerBucket)
				.consumptionFractionBucket(consumptionFractionBucket)
				.activeQueryBucket(activeQueryBucket)
				.propertyPreserving(propertyPreserving)
				.requiresHashing(requiresHashing);
	}

	@Override
	public int compareTo(LmdbNativePhysicalVariantKey other) {
		int comparison = strategyFamily.compareTo(other.strategyFamily);
		if (comparison != 0) {
			return comparison;
		}
		// The unsigned comparison makes a fingerprint with its top bit set, such as
		// 0x8000000000000000, sort after 0x7fffffffffffffff. This matches the unsigned hex form
		// printed by toString.
		comparison = Long.compareUnsigned(structuralOperatorFingerprint, other.structuralOperatorFingerprint);
		if (comparison != 0) {
			return comparison;
		}
		comparison = physicalOrderAndProperties.compareTo(other.physicalOrderAndProperties);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(boundMaskClass, other.boundMaskClass);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(domainArityBucket, other.domainArityBucket);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(fanoutBucket, other.fanoutBucket);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(cardinalityBucket, other.cardinalityBucket);
		if (comparison != 0) {
			return comparison;
		}
		// Enum compareTo uses declaration order, so GroupingMode.NONE sorts before HASHED.
		comparison = groupingMode.compareTo(other.groupingMode);
		if (comparison != 0) {
			return comparison;
		}
		comparison = distinctMode.compareTo(other.distinctMode);
		if (comparison != 0) {
			return comparison;
		}
		comparison = sortMode.compareTo(other.sortMode);
		if (comparison != 0) {
			return comparison;
		}
		comparison = executionMode.compareTo(other.executionMode);
		if (comparison != 0) {
			return comparison;
		}
		comparison = compilationCacheState.compareTo(other.compilationCacheState);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(workerBucket, other.workerBucket);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(consumptionFractionBucket, other.consumptionFractionBucket);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(activeQueryBucket, other.activeQueryBucket);
		if (comparison != 0) {
			return comparison;
		}
		// Boolean.compare puts false before true, so keys with propertyPreserving false sort ahead
		// of keys with it true.
		comparison = Boolean.compare(propertyPreserving, other.propertyPreserving);
		return comparison != 0 ? comparison : Boolean.compare(requiresHashing, other.requiresHashing);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof LmdbNativePhysicalVariantKey)) {
			return false;
		}
		LmdbNativePhysicalVariantKey that = (LmdbNativePhysicalVariantKey) object;
		// These are the same seventeen fields that compareTo and computeHashCode use, so equal
		// keys always hash alike and compare as zero.
		return structuralOperatorFingerprint == that.structuralOperatorFingerprint
				&& boundMaskClass == that.boundMaskClass
				&& domainArityBucket == that.domainArityBucket
				&& fanoutBucket == that.fanoutBucket
				&& cardinalityBucket == that.cardinalityBucket
				&& workerBucket == that.workerBucket
				&& consumptionFractionBucket == that.consumptionFractionBucket
				&& activeQueryBucket == that.activeQueryBucket
				&& propertyPreserving == that.propertyPreserving
				&& requiresHashing == that.requiresHashing
				&& strategyFamily.equals(that.strategyFamily)
				&& physicalOrderAndProperties.equals(that.physicalOrderAndProperties)
				&& groupingMode == that.groupingMode
				&& distinctMode == that.distinctMode
				&& sortMode == that.sortMode
				&& executionMode == that.executionMode
				&& compilationCacheState == that.compilationCacheState;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Combines the fields with the usual multiply-by-31 scheme, in the same order as compareTo.
	 * Enum hashCode is the identity hash, so the resulting value can differ from one JVM run to
	 * the next.
	 */
	private int computeHashCode() {
		int result = strategyFamily.hashCode();
		result = 31 * result + Long.hashCode(structuralOperatorFingerprint);
		result = 31 * result + physicalOrderAndProperties.hashCode();
		result = 31 * result + boundMaskClass;
		result = 31 * result + domainArityBucket;
		result = 31 * result + fanoutBucket;
		result = 31 * result + cardinalityBucket;
		result = 31 * result + groupingMode.hashCode();
		result = 31 * result + distinctMode.hashCode();
		result = 31 * result + sortMode.hashCode();
		result = 31 * result + executionMode.hashCode();
		result = 31 * result + compilationCacheState.hashCode();
		result = 31 * result + workerBucket;
		result = 31 * result + consumptionFractionBucket;
		result = 31 * result + activeQueryBucket;
		result = 31 * result + Boolean.hashCode(propertyPreserving);
		return 31 * result + Boolean.hashCode(requiresHashing);
	}

	/**
	 * Joins all fields with ':' and prints the fingerprint as unsigned hex, so -1 appears as
	 * ffffffffffffffff. The two flags are shown as P or R and H or N.
	 */
	@Override
	public String toString() {
		return strategyFamily + ':'
				+ Long.toUnsignedString(structuralOperatorFingerprint, 16) + ':'
				+ physicalOrderAndProperties + ':'
				+ boundMaskClass + ':'
				+ domainArityBucket + ':'
				+ fanoutBucket + ':'
				+ cardinalityBucket + ':'
				+ groupingMode + ':'
				+ distinctMode + ':'
				+ sortMode + ':'
				+ executionMode + ':'
				+ compilationCacheState + ':'
				+ workerBucket + ':'
				+ consumptionFractionBucket + ':'
				+ activeQueryBucket + ':'
				+ (propertyPreserving ? 'P' : 'R') + ':'
				+ (requiresHashing ? 'H' : 'N');
	}

	private static int nonNegative(int value, String name) {
		if (value < 0) {
			throw new IllegalArgumentException(name + " must be non-negative: " + value);
		}
		return value;
	}

	/**
	 * Both bounds are inclusive, so 0 and 100 pass and 101 throws.
	 */
	private static int bucket(int value, int min, int max, String name) {
		if (value < min || value > max) {
			throw new IllegalArgumentException(name + " must be in [" + min + ',' + max + "]: " + value);
		}
		return value;
	}

	/**
	 * Null and whitespace-only input both reduce to the empty string and are rejected, so "   "
	 * fails like null does.
	 */
	private static String requiredStableToken(String value, String name) {
		String result = stableToken(value);
		if (result.isEmpty()) {
			throw new IllegalArgumentException(name + " must not be empty");
		}
		return result;
	}

	/**
	 * Stripping leading and trailing whitespace makes " hash " and "hash" produce equal keys.
	 */
	private static String stableToken(String value) {
		return value == null ? "" : value.strip();
	}

	/**
	 * A mutable, unvalidated holder. Each build() creates a new key from the current values, so
	 * one builder can produce several keys.
	 */
	static final class Builder {
		private final String strategyFamily;
		private long structuralOperatorFingerprint;
		private String physicalOrderAndProperties = "";
		private int boundMaskClass;
		private int domainArityBucket;
		private int fanoutBucket;
		private int cardinalityBucket;
		private GroupingMode groupingMode = GroupingMode.NONE;
		private DistinctMode distinctMode = DistinctMode.NONE;
		private SortMode sortMode = SortMode.NONE;
		private ExecutionMode executionMode = ExecutionMode.INTERPRETED;
		private CompilationCacheState compilationCacheState = CompilationCacheState.NOT_APPLICABLE;
		private int workerBucket;
		/**
		 * Defaults to the upper bound of the allowed range, which is the bucket
		 * withConsumptionFraction gives for a fraction of 1.0.
		 */
		private int consumptionFractionBucket = 100;
		private int activeQueryBucket;
		private boolean propertyPreserving = true;
		private boolean requiresHashing;

		private Builder(String strategyFamily) {
			this.strategyFamily = strategyFamily;
		}

		Builder structuralOperatorFingerprint(long value) {
			this.structuralOperatorFingerprint = value;
			return this;
		}

		Builder physicalOrderAndProperties(String value) {
			this.physicalOrderAndProperties = value;
			return this;
		}

		Builder boundMaskClass(int value) {
			this.boundMaskClass = value;
			return this;
		}

		Builder domainArityBucket(int value) {
			this.domainArityBucket = value;
			return this;
		}

		Builder fanoutBucket(int value) {
			this.fanoutBucket = value;
			return this;
		}

		Builder cardinalityBucket(int value) {
			this.cardinalityBucket = value;
			return this;
		}

		Builder groupingMode(GroupingMode value) {
			this.groupingMode = value;
			return this;
		}

		Builder distinctMode(DistinctMode value) {
			this.distinctMode = value;
			return this;
		}

		Builder sortMode(SortMode value) {
			this.sortMode = value;
			return this;
		}

		Builder executionMode(ExecutionMode value) {
			this.executionMode = value;
			return this;
		}

		Builder compilationCacheState(CompilationCacheState value) {
			this.compilationCacheState = value;
			return this;
		}

		Builder workerBucket(int value) {
			this.workerBucket = value;
			return this;
		}

		Builder consumptionFractionBucket(int value) {
			this.consumptionFractionBucket = value;
			return this;
		}

		Builder activeQueryBucket(int value) {
			this.activeQueryBucket = value;
			return this;
		}

		Builder propertyPreserving(boolean value) {
			this.propertyPreserving = value;
			return this;
		}

		Builder requiresHashing(boolean value) {
			this.requiresHashing = value;
			return this;
		}

		/**
		 * All validation happens here, through the private constructor, so this call is where bad
		 * builder input throws.
		 */
		LmdbNativePhysicalVariantKey build() {
			return new LmdbNativePhysicalVariantKey(this);
		}
	}
}
