/*
 * Maps the long ids used during native LMDB evaluation to RDF values and compares them. kind sorts
 * each id into unbound, null context, planner catalogue, runtime context or store, and that class
 * decides where valueOf reads. termRef, sameRdfTerm, the hash methods and probeDisposition all
 * build on that split. Ids from another authority are carried over unchanged when they share an id
 * space, and are otherwise re-interned by value through a resolver that is created lazily and
 * shared.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;

/**
 * Native term authority over a concrete LMDB source, a planner-local catalogue and a runtime execution context.
 *
 * <p>
 * Ids are classified as store, plan or runtime ids; values are resolved from the matching owner, and canonical term
 * keys are used for equality when the source guarantees canonical ids.
 */
@Experimental
final class LmdbNativeTermAuthority implements NativeTermAuthority {

	private final NativeLmdbQuerySource store;
	private final PlanValueCatalog catalog;
	private final NativeExecutionContext context;
	private final NativeCanonicalTermKeys canonicalKeys;
	// Identity-only token of a complete synthetic id space that may be shared with other authorities.
	private final Object completeSyntheticIdSpace;
	/**
	 * Created on first use under double-checked locking. The field is volatile so a thread that
	 * reads it without the lock sees a fully built resolver.
	 */
	private volatile NativeValueResolver values;

	LmdbNativeTermAuthority(final NativeLmdbQuerySource store, final PlanValueCatalog catalog,
			final NativeExecutionContext context) {
		this(store, catalog, context, null);
	}

	LmdbNativeTermAuthority(final NativeLmdbQuerySource store, final PlanValueCatalog catalog,
			final NativeExecutionContext context, final Object completeSyntheticIdSpace) {

		this.store = store;
		this.catalog = catalog;
		this.context = context;
		this.completeSyntheticIdSpace = completeSyntheticIdSpace;
		// Canonical keys are built only when the store guarantees canonical ids and is not a
		// SyntheticValueSource. Otherwise the null field makes equality and hashing go through
		// termRef.
		this.canonicalKeys = store.hasCanonicalIds() && !(store instanceof SyntheticValueSource)
				? new NativeCanonicalTermKeys(store, catalog, context)
				: null;
	}

	NativeExecutionContext executionContext() {
		return context;
	}

	@Override
	public Object token() {
		return this;
	}

	@Override
	public NativeIdKind kind(final long id) {
		// -1 marks an unbound id
		if (id == -1L) {
			return NativeIdKind.UNKNOWN;
		}
		if (id == 0L) {
			return NativeIdKind.NULL_CONTEXT;
		}
		// The catalogue is checked before the runtime context, so an id known to both is
		// classified PLAN. Any other id is taken as a store id without further checks.
		if (catalog.contains((id))) {
			return NativeIdKind.PLAN;
		}
		if (context.contains(id)) {
			return NativeIdKind.RUNTIME;
		}
		return NativeIdKind.STORE;
	}

	@Override
	public long idOfOrIntern(final Value value) {
		if (value == null) {
			return 0L;
		}
		return valueResolver().intern(value);
	}

	NativeValueResolver valueResolver() {
		NativeValueResolver resolver = values;
		if (resolver == null) {
			synchronized (this) {
				resolver = values;
				if (resolver == null) {
					values = resolver = context.valueResolver(store, catalog);
				}
			}
		}
		return resolver;
	}

	@Override
	public Value valueOf(final long id) {
		return switch (kind(id)) {
		case STORE -> store.lazyValue(id);
		case PLAN -> catalog.valueOf(id);
		case RUNTIME -> context.valueOf(id);
		default -> null;
		};
	}

	@Override
	public NativeTermRef termRef(final long id) {
		final NativeIdKind idKind = kind(id);
		final Value value = valueOf(id);
		if (value == null) {
			return null;
		}
		// Only a store id whose value is not a language-tagged literal is marked canonical.
		// Language-tagged literals and catalogue or runtime values get an authoritative reference.
		final boolean canonical = idKind == NativeIdKind.STORE
				&& (!(value instanceof Literal) || ((Literal) value).getLanguage().isEmpty());
		return canonical
				? NativeTermRef.canonical(token(), id, value)
				: NativeTermRef.authoritative(token(), id, value);
	}

	@Override
	public boolean sameRdfTerm(final long leftId, final long rightId) {
		if (leftId == rightId) {
			return true;
		}
		// Equal ids have already returned true. A different id paired with unbound or the null
		// context can never match, so no value is resolved.
		if (leftId == -1L || rightId == -1L || leftId == 0L || rightId == 0L) {
			return false;
		}
		if (canonicalKeys != null) {
			return canonicalKeys.key(leftId) == canonicalKeys.key(rightId);
		}
		final NativeTermRef left = termRef(leftId);
		final NativeTermRef right = termRef(rightId);
		return left != null && right != null && left.sameRdfTerm(right);
	}

	@Override
	public long rdfTermHash(final long id) {
		final NativeTermRef term = termRef(id);
		// When no value resolves, for example for an unbound or null-context id, the raw id serves
		// as the hash.
		return term != null ? term.rdfTermHash() : id;
	}

	@Override
	public boolean supportsCanonicalTermKeys() {
		return canonicalKeys != null;
	}

	@Override
	public long canonicalTermKey(final long id) {
		if (canonicalKeys == null) {
			throw new UnsupportedOperationException("backing source does not guarantee canonical term ids");
		}
		return canonicalKeys.key(id);
	}

	@Override
	public long termHashKey(final long id) {
		return canonicalKeys != null ? canonicalKeys.key(id) : rdfTermHash(id);
	}

	/**
	 * An unresolved key, or a language-tagged literal held in the catalogue or runtime context,
	 * needs its value checked during the probe. Other catalogue and runtime ids cannot occur in
	 * the store. Store, unbound and null-context ids are probed directly.
	 */
	@Override
	public TermProbeDisposition probeDisposition(final long id) {
		if (context.isUnresolvedKey(id)) {
			return TermProbeDisposition.VALUE_GUARDED_PROBE;
		}
		return switch (kind(id)) {
		case PLAN, RUNTIME -> {
			final Value value = valueOf(id);
			if (value instanceof Literal && ((Literal) value).getLanguage().isPresent()) {
				yield TermProbeDisposition.VALUE_GUARDED_PROBE;
			}
			yield TermProbeDisposition.DEFINITELY_STORE_ABSENT;
		}
		default -> TermProbeDisposition.DIRECT_STORE_ID;
		};
	}

	/**
	 * The order matters. The same authority returns the id unchanged, and unbound or null-context
	 * ids pass through. A shared synthetic id space with the same catalogue also keeps the id.
	 * Only otherwise is the value fetched from the source and interned here, with -1 when the
	 * source has no value.
	 */
	@Override
	public long importId(final NativeTermAuthority source, final long sourceId) {
		if (source.token() == token()) {
			return sourceId;
		}
		if (sourceId == -1L || sourceId == 0L) {
			return sourceId;
		}
		// Ids carry over unchanged when both authorities share the same complete synthetic id space and catalogue.
		if (source instanceof LmdbNativeTermAuthority other
				&& completeSyntheticIdSpace != null
				&& completeSyntheticIdSpace == other.completeSyntheticIdSpace
				&& catalog == other.catalog) {
			return sourceId;
		}
		final Value value = source.valueOf(sourceId);
		return value != null ? idOfOrIntern(value) : -1L;
	}
}
