/*
 * Estimates how many statements match a statement pattern by turning its constant subject,
 * predicate, object and context into value store ids and asking the triple store for a
 * cardinality. Results are memoized in one static map shared by all instances, keyed by the triple
 * store's identity hash, its data revision and the four ids, so a new revision misses older
 * entries. A result of -1 means no estimate could be made, and 0 means some constant has no id in
 * the value store, so nothing can match.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;

final class LmdbStatementPatternCardinalitySource {

	/**
	 * 1 << 18 is 262144 entries; on reaching it the whole map is cleared instead of evicting
	 * single entries.
	 */
	private static final int SHARED_CACHE_MAX_ENTRIES = 1 << 18;
	private static final Map<SharedCardinalityKey, Double> SHARED_CARDINALITY_CACHE = new ConcurrentHashMap<>();

	private final ValueStore valueStore;
	private final TripleStore tripleStore;
	private final int tripleStoreIdentity;

	LmdbStatementPatternCardinalitySource(ValueStore valueStore, TripleStore tripleStore) {
		this.valueStore = valueStore;
		this.tripleStore = tripleStore;
		// Computed once so every cache key built by this instance carries the same store identity.
		this.tripleStoreIdentity = System.identityHashCode(tripleStore);
	}

	double estimate(StatementPattern pattern) {
		if (pattern == null) {
			return -1.0d;
		}
		Value subj = constantValue(pattern.getSubjectVar());
		// A constant of the wrong kind, such as a literal in subject position, is dropped to null
		// and so counted as an unbound wildcard.
		if (!(subj instanceof Resource)) {
			subj = null;
		}

		Value pred = constantValue(pattern.getPredicateVar());
		if (!(pred instanceof IRI)) {
			pred = null;
		}

		Value obj = constantValue(pattern.getObjectVar());

		Value ctx = constantValue(pattern.getContextVar());
		if (!(ctx instanceof Resource)) {
			ctx = null;
		}

		return estimate((Resource) subj, (IRI) pred, obj, (Resource) ctx);
	}

	/**
	 * Ids are resolved in order, and the first constant that the value store does not know returns
	 * 0 before the triple store is consulted.
	 */
	double estimate(Resource subj, IRI pred, Value obj, Resource ctx) {
		try {
			long subjId = resolveId(subj);
			if (subjId == Long.MIN_VALUE) {
				return 0.0d;
			}
			long predId = resolveId(pred);
			if (predId == Long.MIN_VALUE) {
				return 0.0d;
			}
			long objId = resolveId(obj);
			if (objId == Long.MIN_VALUE) {
				return 0.0d;
			}
			long ctxId = resolveId(ctx);
			if (ctxId == Long.MIN_VALUE) {
				return 0.0d;
			}
			return estimateIds(subjId, predId, objId, ctxId);
		} catch (IOException | RuntimeException e) {
			return -1.0d;
		}
	}

	double estimateIds(long subjId, long predId, long objId, long ctxId) {
		try {
			// Because the data revision is part of the key, entries stored before that revision
			// changes are no longer found.
			SharedCardinalityKey key = new SharedCardinalityKey(tripleStoreIdentity, tripleStore.getDataRevision(),
					subjId, predId, objId, ctxId);
			Double cached = SHARED_CARDINALITY_CACHE.get(key);
			if (cached != null) {
				return cached.doubleValue();
			}
			double cardinality = tripleStore.cardinality(subjId, predId, objId, ctxId);
			cacheSharedCardinality(key, cardinality);
			return cardinality;
		} catch (IOException | RuntimeException e) {
			return -1.0d;
		}
	}

	private static Value constantValue(Var var) {
		return var == null ? null : var.getValue();
	}

	private long resolveId(Value value) throws IOException {
		if (value == null) {
			// -1 is the id passed for an unbound position, while Long.MIN_VALUE marks a constant
			// without an id, which the callers turn into 0.
			return -1L;
		}
		long id = valueStore.getId(value);
		return id == -1L ? Long.MIN_VALUE : id;
	}

	private static void cacheSharedCardinality(SharedCardinalityKey key, double cardinality) {
		// Clearing everything at once keeps the map's size bounded without tracking which entries
		// are oldest.
		if (SHARED_CARDINALITY_CACHE.size() >= SHARED_CACHE_MAX_ENTRIES) {
			SHARED_CARDINALITY_CACHE.clear();
		}
		SHARED_CARDINALITY_CACHE.put(key, cardinality);
	}

	private static final class SharedCardinalityKey {

		private final int tripleStoreIdentity;
		private final long dataRevision;
		private final long subjId;
		private final long predId;
		private final long objId;
		private final long ctxId;
		private final int hashCode;

		private SharedCardinalityKey(int tripleStoreIdentity, long dataRevision, long subjId, long predId, long objId,
				long ctxId) {
			this.tripleStoreIdentity = tripleStoreIdentity;
			this.dataRevision = dataRevision;
			this.subjId = subjId;
			this.predId = predId;
			this.objId = objId;
			this.ctxId = ctxId;
			// The key never changes, so the 31-multiplier hash is computed once here and hashCode
			// just returns it.
			int hash = Integer.hashCode(tripleStoreIdentity);
			hash = 31 * hash + Long.hashCode(dataRevision);
			hash = 31 * hash + Long.hashCode(subjId);
			hash = 31 * hash + Long.hashCode(predId);
			hash = 31 * hash + Long.hashCode(objId);
			hash = 31 * hash + Long.hashCode(ctxId);
			hashCode = hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof SharedCardinalityKey) {
				SharedCardinalityKey other = (SharedCardinalityKey) obj;
				return tripleStoreIdentity == other.tripleStoreIdentity
						&& dataRevision == other.dataRevision
						&& subjId == other.subjId
						&& predId == other.predId
						&& objId == other.objId
						&& ctxId == other.ctxId;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
	}
}
