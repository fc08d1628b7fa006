package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * Resolves the terms of one query to ids: a stored value keeps its store id, a plan constant its catalog id, and
 * any other value is interned in the execution context's runtime-value table. Query-scoped values are resolved
 * through their representative, so equal terms meet under one id.
 */
final class NativeValueResolver {

	/** The key under which an execution context keeps one resolver per store and catalog. */
	record Scope(NativeLmdbQuerySource store, PlanValueCatalog catalog) {
	}

	private final NativeLmdbQuerySource store;
	private final PlanValueCatalog catalog;
	private final NativeExecutionContext context;

	NativeValueResolver(NativeLmdbQuerySource store, PlanValueCatalog catalog, NativeExecutionContext context) {
		this.store = store;
		this.catalog = catalog;
		this.context = context;
	}

	/** The id of a stored or constant value, or -1 when it has none yet. */
	long lookup(Value value, int positionMask) throws QueryEvaluationException {
		if (value == null) {
			return -1L;
		}
		Value term = context.authoritativeQueryScopedValue(value);
		long id = store.idOf(term, positionMask);
		if (id != -1L) {
			return id;
		}
		return catalog.idOf(term);
	}

	long intern(Value value) {
		return intern(value, 0);
	}

	/** The id of the value, interning it as a runtime value when neither store nor plan holds it. */
	long intern(Value value, int positionMask) {
		long id = lookup(value, positionMask);
		return id != -1L ? id : context.internValue(context.authoritativeQueryScopedValue(value));
	}

	/** The store id of the value, or -1 when the store does not hold it. */
	long storeId(Value value) {
		return value == null ? -1L : store.idOf(value);
	}
}
