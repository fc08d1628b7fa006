/*
 * Estimates dictionary bytes in one of two modes chosen by the distinct flag. Without it, every
 * scalar or triple record's size is summed into totalBytes. With it, each record's hash goes into
 * the HyperLogLog sketch of its size bucket, and bytes() multiplies each bucket's estimated record
 * count by the largest record size seen in that bucket. add walks a chain of nested triple terms
 * through their objects, collecting one subject-predicate header per level, and then folds the
 * hashes outward from the leaf. Any value for which storedId returns something other than -1 is
 * hashed by that id instead of its content. Several single-entry and 256-slot identity caches skip
 * repeated hashing, and none of this state is synchronized.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.function.ToLongFunction;

import org.apache.datasketches.hll.HllSketch;
import org.apache.datasketches.hll.TgtHllType;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;

/**
 * Bounded-memory estimate of the LMDB dictionary bytes needed for the values and triple terms offered to it.
 * <p>
 * Record sizes are grouped by their power-of-two bucket, each with a HyperLogLog sketch of distinct value hashes, so
 * memory use depends on the number of buckets rather than on the number of distinct values. A 256-entry identity cache
 * of strings avoids rehashing repeated lexical forms.
 * <p>
 * Values passed to {@link #skip(Value)} are only counted per bucket; their distinct count is extrapolated from the
 * sampled values with a safety margin. Values whose records are large are always sampled.
 */
final class DictionaryByteEstimate {

	/**
	 * Must be a power of two, because slots are chosen with hash & (HASH_CACHE_SIZE - 1).
	 */
	private static final int HASH_CACHE_SIZE = 256;
	/**
	 * In skip, an IRI, blank node or literal whose estimate reaches this is sampled through add;
	 * for an IRI this needs (16384 - 256) / 4 - 32 = 4000 serialized bytes, so 1334 or more chars.
	 */
	static final long LARGE_RECORD_BYTES = 16L * 1024L;
	static final double SAMPLING_MARGIN = 1.25D;

	// Per-kind salts: the same lexical form as an IRI and as a blank node yields distinct records.
	private static final long IRI_HASH = 0x9e3779b97f4a7c15L;
	private static final long BNODE_HASH = 0xc2b2ae3d27d4eb4fL;
	private static final long LITERAL_HASH = 0x165667b19e3779f9L;
	private static final long TRIPLE_HASH = 0x85ebca77c2b2ae63L;
	private static final long STORED_HASH = 0x27d4eb2f165667c5L;

	/**
	 * 164 * 4 + 256 = 912 bytes, used for values that are not IRIs, blank nodes, literals or
	 * triple terms.
	 */
	static final long UNINSPECTED_VALUE_BYTES = dictionaryBytes(164L);
	static final long UNINSPECTED_STATEMENT_BYTES = 4L * UNINSPECTED_VALUE_BYTES;
	private final boolean distinct;
	/**
	 * Returns -1 for a value that has no stored id.
	 */
	private final ToLongFunction<Value> storedId;
	private HllSketch[] sketches;
	/**
	 * Indexed by bucket, the position of the highest set bit of a record's byte estimate.
	 */
	private long[] maximumBytes;
	private String[] cachedStrings;
	private long[] cachedHashes;
	private byte[] cachedTypes;
	private String lastLabel;
	/**
	 * Single-entry cache keyed by the identity of the label String.
	 */
	private long lastLabelHash;
	private long[] tripleHeaders;
	/**
	 * Headers and leaf hash of the previous completed chain in add, used to detect an identical
	 * repeat.
	 */
	private long[] completedHeaders;
	private int completedDepth;
	private long completedLeaf;
	private String headerSubject;
	/**
	 * Single-entry cache of the last header, keyed by String identity and subject type.
	 */
	private String headerPredicate;
	private int headerSubjectType;
	private long cachedHeader;
	private long[] offeredHashes;
	/**
	 * 256 slots, each holding the last hash and size sent to a sketch, so an immediate repeat
	 * skips the sketch update.
	 */
	private long[] offeredBytes;
	private long totalBytes;
	private long exactRecords;
	private long[] unsampledOffers;
	/**
	 * Per-bucket count of every record offered in distinct mode, including repeats that reach no
	 * sketch.
	 */
	private long[] exactOffers;

	DictionaryByteEstimate(final boolean distinct) {
		// With this default no value counts as stored.
		this(distinct, value -> -1L);
	}

	DictionaryByteEstimate(final boolean distinct, final ToLongFunction<Value> storedId) {
		this.distinct = distinct;
		this.storedId = storedId;
	}

	private boolean isStored(final Value value) {
		return value != null && storedId.applyAsLong(value) != -1L;
	}

	private long storedHash(final Value value) {
		// Equal ids always give equal hashes, whatever the value's content.
		return mix(STORED_HASH ^ storedId.applyAsLong(value));
	}

	long exactRecords() {
		return exactRecords;
	}

	/**
	 * In distinct mode, non-triple scalars are only counted per bucket, without hashing. Null and
	 * stored values are ignored, while triple terms and all values in non-distinct mode go through
	 * add.
	 */
	void skip(final Value value) {
		if (value == null || isStored(value)) {
			return;
		}
		if (distinct && !(value instanceof TripleTerm)) {
			final long bytes;
			if (value instanceof final IRI iri) {
				final String lexical = iri.stringValue();
				// For example, a 100-char IRI gives 300 + 32 = 332 serialized bytes, and 332 * 4 +
				// 256 = 1584 bytes, which falls in bucket 10.
				bytes = dictionaryBytes(utf8UpperBound(lexical) + 32L);
				if (bytes >= LARGE_RECORD_BYTES) {
					add(value);
					return;
				}
			} else if (value instanceof final BNode bnode) {
				final String lexical = bnode.getID();
				bytes = dictionaryBytes(utf8UpperBound(lexical) + 16L);
				if (bytes >= LARGE_RECORD_BYTES) {
					add(value);
					return;
				}
			} else if (value instanceof final Literal literal) {
				final String language = literal.getLanguage().orElse(null);
				final String lexical = literal.getLabel();
				bytes = dictionaryBytes(utf8UpperBound(lexical) + 32L
						+ (language == null ? 0L : utf8UpperBound(language)));
				if (bytes >= LARGE_RECORD_BYTES) {
					add(value);
					return;
				}
				// The datatype IRI is skipped as well and counted unless it is stored or large.
				skip(literal.getDatatype());
			} else {
				recordUnsampled(UNINSPECTED_VALUE_BYTES);
				return;
			}
			recordUnsampled(bytes);
		} else {
			add(value);
		}
	}

	private void recordUnsampled(final long bytes) {
		ensureBuckets();
		// Every size here is at least 256, so the bucket is 8 or higher.
		final int bucket = 63 - Long.numberOfLeadingZeros(bytes);
		maximumBytes[bucket] = Math.max(maximumBytes[bucket], bytes);
		unsampledOffers[bucket] = LmdbUtil.saturatedAdd(unsampledOffers[bucket], 1L);
	}

	void add(Value value) {
		Value checkpoint = value;
		long power = 1L;
		long length = 0L;
		int depth = 0;
		// A repeat is possible only if an earlier chain has completed.
		boolean repeated = completedHeaders != null;
		// Descends through each triple term's object until it reaches a non-triple value or a
		// stored triple term.
		while (value instanceof final TripleTerm triple && !isStored(value)) {
			if (distinct) {
				final long header = header(triple.getSubject(), triple.getPredicate());
				if (tripleHeaders == null) {
					tripleHeaders = new long[16];
				} else if (depth == tripleHeaders.length) {
					// The array doubles in size; multiplyExact throws rather than wrapping.
					tripleHeaders = Arrays.copyOf(tripleHeaders, Math.multiplyExact(depth, 2));
				}
				// Stays true only while every level so far has the same header as the previous
				// chain at that depth.
				repeated = repeated && depth < completedDepth && completedHeaders[depth] == header;
				tripleHeaders[depth++] = header;
			} else {
				scalar(triple.getSubject());
				scalar(triple.getPredicate());
				// Each level adds one record of dictionaryBytes(64) = 512 bytes.
				record(0L, dictionaryBytes(64L));
			}
			value = triple.getObject();
			// Brent-style cycle detection over the object chain
			if (value == checkpoint) {
				throw new IllegalArgumentException("Cyclic triple term cannot be estimated");
			}
			if (++length == power) {
				// The checkpoint moves forward after 1, 2, 4, 8 … steps. Once the step count
				// exceeds the cycle length, the walk returns to the checkpoint by identity and
				// throws.
				checkpoint = value;
				// Capped so that power never overflows.
				power = power > Long.MAX_VALUE / 2L ? Long.MAX_VALUE : power * 2L;
				length = 0L;
			}
		}
		final long objectHash;
		if (value instanceof TripleTerm) {
			// A triple term is left here only if it is stored, so its id provides the hash.
			objectHash = storedHash(value);
		} else {
			objectHash = scalar(value);
		}
		if (depth == 0) {
			// A plain scalar was already recorded by scalar, so nothing more is needed.
			return;
		}
		if (repeated && depth == completedDepth && objectHash == completedLeaf) {
			// An identical chain only adds depth offers of 512 bytes each and leaves the sketches
			// unchanged.
			recordExactOffers(dictionaryBytes(64L), depth);
			return;
		}
		if (completedHeaders == null || completedHeaders.length < depth) {
			// Allocated at tripleHeaders' size, which is always at least depth.
			completedHeaders = new long[tripleHeaders.length];
		}
		System.arraycopy(tripleHeaders, 0, completedHeaders, 0, depth);
		completedDepth = depth;
		completedLeaf = objectHash;
		long current = objectHash;
		while (depth > 0) {
			// Each level mixes its header with the rotated hash of the level below. At depth 2,
			// for example, h1 = mix(headers[1] ^ rotl(leaf, 17)) and h0 = mix(headers[0] ^
			// rotl(h1, 17)), which records two records.
			current = mix(tripleHeaders[--depth] ^ Long.rotateLeft(current, 17));
			record(current, dictionaryBytes(64L));
		}
	}

	private long header(final Resource subject, final IRI predicate) {
		if (isStored(subject) || isStored(predicate)) {
			// Stored parts are combined through scalar, so they are hashed by id.
			return mix(TRIPLE_HASH ^ scalar(subject) ^ Long.rotateLeft(scalar(predicate), 21));
		}
		final String subjectLexical;
		final int subjectType;
		final long subjectSalt;
		final long overhead;
		if (subject instanceof final IRI iri) {
			subjectLexical = iri.stringValue();
			subjectType = 1;
			subjectSalt = IRI_HASH;
			overhead = 32L;
		} else if (subject instanceof final BNode bnode) {
			subjectLexical = bnode.getID();
			subjectType = 2;
			subjectSalt = BNODE_HASH;
			overhead = 16L;
		} else {
			return mix(TRIPLE_HASH ^ scalar(subject) ^ Long.rotateLeft(scalar(predicate), 21));
		}
		final String predicateLexical = predicate.stringValue();
		// String identity is compared, not equals(), so only the same instances hit.
		if (subjectLexical == headerSubject && subjectType == headerSubjectType
				&& predicateLexical == headerPredicate) {
			// Offers are still counted so that bucket offer totals match the path that hashes.
			recordExactOffers(dictionaryBytes(utf8UpperBound(subjectLexical) + overhead), 1L);
			recordExactOffers(dictionaryBytes(utf8UpperBound(predicateLexical) + 32L), 1L);
			return cachedHeader;
		}
		final long subjectHash = stringScalar(subjectLexical, subjectSalt, subjectType, overhead);
		final long predicateHash = stringScalar(predicateLexical, IRI_HASH, 1, 32L);
		cachedHeader = mix(TRIPLE_HASH ^ subjectHash ^ Long.rotateLeft(predicateHash, 21));
		headerSubject = subjectLexical;
		headerSubjectType = subjectType;
		headerPredicate = predicateLexical;
		return cachedHeader;
	}

	private long scalar(final Value value) {
		if (value == null) {
			// Null returns hash 0 and records nothing.
			return 0L;
		}
		if (value.isTripleTerm()) {
			throw new IllegalArgumentException("A triple term cannot be a subject, predicate or datatype");
		}
		if (isStored(value)) {
			return storedHash(value);
		}
		final Value.Type type = value.getType();
		switch (type) {
			case IRI:
				return stringScalar(value.stringValue(), IRI_HASH, 1, 32L);
			case BNode:
				return stringScalar(((BNode) value).getID(), BNODE_HASH, 2, 16L);
			case Literal:
				return literal((Literal) value);
		}
		final long bytes = UNINSPECTED_VALUE_BYTES;
		// The identity hash makes equal but distinct objects count as separate records.
		final long hash = System.identityHashCode(value);
		record(hash, bytes);
		return hash;
	}

	private long stringScalar(final String lexical, final long salt, final int type, final long overhead) {
		// In non-distinct mode the size is summed and the hash is always 0.
		if (!distinct) {
			record(0L, dictionaryBytes(utf8UpperBound(lexical) + overhead));
			return 0L;
		}
		final int index = stringCacheIndex(lexical);
		if (findCachedString(lexical, type, index)) {
			recordExactOffers(dictionaryBytes(utf8UpperBound(lexical) + overhead), 1L);
			return cachedHashes[index];
		}
		// lexicalHash caches the unsalted hash in the same slot with type 0, because the same
		// instance gives the same index. The next two lines overwrite that slot with the salted
		// hash and this type, while cachedStrings already holds the string.
		final long hash = mix(salt ^ lexicalHash(lexical));
		record(hash, dictionaryBytes(utf8UpperBound(lexical) + overhead));
		cachedHashes[index] = hash;
		cachedTypes[index] = (byte) type;
		return hash;
	}

	private long literal(final Literal literal) {
		final String label = literal.getLabel();
		final String language = literal.getLanguage().orElse(null);
		final long datatypeHash = scalar(literal.getDatatype());
		final long bytes = dictionaryBytes(
				utf8UpperBound(label) + 32L + (language == null ? 0L : utf8UpperBound(language)));
		// Label, datatype, language and base direction are all mixed in; in non-distinct mode the
		// hash is 0.
		final long hash = distinct ? mix(
				LITERAL_HASH ^ labelHash(label)
						^ Long.rotateLeft(datatypeHash, 13)
						^ (language == null ? 0L : Long.rotateLeft(languageHash(language), 31))
						^ literal.getBaseDirection().ordinal()) : 0L;
		record(hash, bytes);
		return hash;
	}

	private void record(final long hash, final long bytes) {
		if (!distinct) {
			totalBytes = LmdbUtil.saturatedAdd(totalBytes, bytes);
			return;
		}
		final int bucket = recordExactOffers(bytes, 1L);
		// Offers are counted first, so a skipped duplicate still adds to exactOffers.
		final int index = (int) hash & (HASH_CACHE_SIZE - 1);
		if (offeredHashes != null && offeredHashes[index] == hash
				&& offeredBytes[index] == bytes) {
			return;
		}
		recordDistinct(hash, bytes, index, bucket);
	}

	private int recordExactOffers(final long bytes, final long count) {
		ensureBuckets();
		final int bucket = 63 - Long.numberOfLeadingZeros(bytes);
		exactOffers[bucket] = LmdbUtil.saturatedAdd(exactOffers[bucket], count);
		return bucket;
	}

	private void ensureBuckets() {
		if (sketches == null) {
			sketches = new HllSketch[64];
			maximumBytes = new long[64];
			exactOffers = new long[64];
			unsampledOffers = new long[64];
		}
	}

	private void recordDistinct(final long hash, final long bytes, final int index, final int bucket) {
		var sketch = sketches[bucket];
		if (sketch == null) {
			// Sketches are created lazily, one per bucket that receives a hashed record.
			sketch = new HllSketch(10, TgtHllType.HLL_8);
			sketches[bucket] = sketch;
		}
		if (offeredHashes == null) {
			offeredHashes = new long[HASH_CACHE_SIZE];
			offeredBytes = new long[HASH_CACHE_SIZE];
		}
		sketch.update(hash);
		// Counts sketch updates, not distinct values.
		exactRecords++;
		offeredHashes[index] = hash;
		offeredBytes[index] = bytes;
		maximumBytes[bucket] = Math.max(maximumBytes[bucket], bytes);
	}

	long bytes() {
		long estimate = totalBytes;
		if (sketches != null) {
			for (int bucket = 0; bucket < sketches.length; bucket++) {
				final var sketch = sketches[bucket];
				final long unsampled = unsampledOffers[bucket];
				if (sketch != null || unsampled != 0L) {
					long count;
					if (sketch == null) {
						// With no sketch, every unsampled offer counts in full.
						count = unsampled;
					} else {
						final long distinct = Math.min(exactOffers[bucket], Math.max(1L,
								Math.round(sketch.getUpperBound(3))));
						count = distinct;
						if (unsampled != 0L) {
							final double ratio = (double) unsampled / exactOffers[bucket];
							final long extrapolated = (long) Math.ceil(distinct * ratio * SAMPLING_MARGIN);
							count = Math.min(LmdbUtil.saturatedAdd(exactOffers[bucket], unsampled),
									LmdbUtil.saturatedAdd(distinct, Math.max(0L, extrapolated)));
						}
					}
					// Each counted record is priced at the bucket's largest size.
					estimate = LmdbUtil.saturatedAdd(estimate, saturatedMultiply(count, maximumBytes[bucket]));
				}
			}
		}
		return estimate;
	}

	private long lexicalHash(final String value) {
		final int index = stringCacheIndex(value);
		// Type 0 marks an unsalted lexical hash, which keeps it apart from salted entries of the
		// same String.
		if (findCachedString(value, 0, index)) {
			return cachedHashes[index];
		}
		return uncachedLexicalHash(value, index);
	}

	private long labelHash(final String label) {
		if (label != lastLabel) {
			lastLabelHash = lexicalHash(label);
			lastLabel = label;
		}
		return lastLabelHash;
	}

	private long uncachedLexicalHash(final String value, final int index) {
		initializeStringCache();
		long hash = 0xcbf29ce484222325L;
		int i = 0;
		final int length = value.length();
		// Packs four chars into one 64-bit word per round, then handles the remainder; a 6-char
		// string takes one word and two single chars.
		for (; i <= length - 4; i += 4) {
			final long word = value.charAt(i) | (long) value.charAt(i + 1) << 16
					| (long) value.charAt(i + 2) << 32 | (long) value.charAt(i + 3) << 48;
			hash = (hash ^ word) * 0x100000001b3L;
		}
		for (; i < length; i++) {
			hash = (hash ^ value.charAt(i)) * 0x100000001b3L;
		}
		hash = mix(hash ^ length);
		cacheString(value, hash, 0, index);
		return hash;
	}

	private long languageHash(final String language) {
		final int index = stringCacheIndex(language);
		// Type 3 keeps language entries apart from other hashes of the same String.
		if (findCachedString(language, 3, index)) {
			return cachedHashes[index];
		}
		initializeStringCache();
		long hash = 0xcbf29ce484222325L;
		for (int i = 0; i < language.length();) {
			final int codePoint = language.codePointAt(i);
			// Case is folded per code point, so "EN" and "en" hash alike.
			final int folded = Character.toLowerCase(Character.toUpperCase(codePoint));
			hash = (hash ^ folded) * 0x100000001b3L;
			i += Character.charCount(codePoint);
		}
		hash = mix(hash ^ language.length());
		cacheString(language, hash, 3, index);
		return hash;
	}

	private static int stringCacheIndex(final String value) {
		// Slots are chosen by identity, so equal strings that are different instances usually
		// miss.
		return System.identityHashCode(value) & (HASH_CACHE_SIZE - 1);
	}

	private boolean findCachedString(final String value, final int type, final int index) {
		return cachedStrings != null && cachedStrings[index] == value && cachedTypes[index] == type;
	}

	private void cacheString(final String value, final long hash, final int type, final int index) {
		cachedStrings[index] = value;
		cachedHashes[index] = hash;
		cachedTypes[index] = (byte) type;
	}

	private void initializeStringCache() {
		if (cachedStrings == null) {
			cachedStrings = new String[HASH_CACHE_SIZE];
			cachedHashes = new long[HASH_CACHE_SIZE];
			cachedTypes = new byte[HASH_CACHE_SIZE];
		}
	}

	static long utf8UpperBound(final String value) {
		// At most three UTF-8 bytes per UTF-16 char.
		return 3L * value.length();
	}

	/**
	 * Four times the serialized size plus a fixed 256-byte overhead, saturating on overflow.
	 */
	private static long dictionaryBytes(final long serializedBytes) {
		// For example, 64 serialized bytes become 64 * 4 + 256 = 512.
		return LmdbUtil.saturatedAdd(saturatedMultiply(serializedBytes, 4L), 256L);
	}

	/**
	 * Upper bound of the dictionary bytes for a bulk value with the given encoded payload size.
	 */
	static long bulkPayloadUpperBound(final long encodedPayloadBytes) {
		// Unlike dictionaryBytes, the input arithmetic throws ArithmeticException on overflow. For
		// example, 10 payload bytes give 62 and then 504.
		return dictionaryBytes(Math.addExact(Math.multiplyExact(encodedPayloadBytes, 3L), 32L));
	}

	/**
	 * Upper bound of the dictionary bytes for a bulk value of the given canonical size and triple-term depth,
	 * including its scalar component records and one record per nesting level.
	 */
	static long bulkCanonicalClosureUpperBound(final long canonicalBytes, final long termDepth) {
		// For depth 1, this gives 4 scalar records of 384 bytes each, one 512-byte component, and
		// the lexical bytes from canonicalBytes * 3.
		final long scalarRecords = Math.addExact(Math.multiplyExact(termDepth, 2L), 2L);
		final long lexical = dictionaryBytes(Math.multiplyExact(canonicalBytes, 3L));
		final long scalars = Math.multiplyExact(scalarRecords, dictionaryBytes(32L));
		final long components =
				Math.multiplyExact(termDepth, dictionaryBytes(64L));
		return Math.addExact(lexical, Math.addExact(scalars, components));
	}

	private static long saturatedMultiply(final long left, final long right) {
		// A zero multiplier yields 0; a product that would exceed Long.MAX_VALUE yields
		// Long.MAX_VALUE.
		return right != 0L && left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
	}

	private static long mix(long value) {
		// The xor-shift and multiply rounds spread the input bits across the whole word, so
		// similar inputs land far apart in the sketches and slot indexes.
		value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
		value = (value ^ (value >>> 33)) * 0xc4ceb9fe1a85ec53L;
		return value ^ (value >>> 33);
	}
}
