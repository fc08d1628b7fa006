/*
 * Groups three mutable lists that callers fill in place: join arguments, deferred filters and
 * filters kept only for costing.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

final class CollectedJoinArgs {
	final List<TupleExpr> joinArgs = new ArrayList<>();
	final List<Filter> deferredFilters = new ArrayList<>();
	final List<Filter> costingOnlyFilters = new ArrayList<>();
}
