package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.AnnotationTripleRef;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.DescribeOperator;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.ReifiedTripleRef;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TripleRef;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.Window;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;

/**
 * A triage table over the core RDF4J algebra classes instead of a scattered list of hand-written {@code instanceof}
 * checks: every listed tuple expression class has an explicit {@link Kind}.
 */
@Experimental
final class LmdbNativeAlgebraCensus {

	/**
	 * Coverage classification of one algebra class: the native row pipeline (leaves and joins), the post-processing
	 * roots that wrap a native body, and the islands that stay outside it.
	 */
	enum Kind {
		/** Compiled through the native row pipeline. */
		NATIVE,
		/** Compiled through the post-processing roots around a native body. */
		ROOT,
		/** Rejection inside a native row pipeline: the subtree stays an island. */
		ISLAND,
		/** Rejection that is never native-able: the island boundary is permanent. */
		PERMANENT_ISLAND
	}

	/**
	 * Map.ofEntries throws at class initialisation on a duplicate key, so each class must appear
	 * exactly once. The group headings are only labels; the Kind value in each entry is what
	 * counts.
	 */
	private static final Map<Class<? extends TupleExpr>, Kind> CLASSIFICATION = Map.ofEntries(

			// Native row pipeline: leaves, joins, filters, extensions, paths.
			Map.entry(SingletonSet.class, Kind.NATIVE), Map.entry(StatementPattern.class, Kind.NATIVE),
			Map.entry(Graph.class, Kind.NATIVE), Map.entry(Join.class, Kind.NATIVE),
			Map.entry(LeftJoin.class, Kind.NATIVE), Map.entry(Union.class, Kind.NATIVE),
			Map.entry(Difference.class, Kind.NATIVE), Map.entry(Filter.class, Kind.NATIVE),
			Map.entry(Extension.class, Kind.NATIVE), Map.entry(BindingSetAssignment.class, Kind.NATIVE),
			Map.entry(ArbitraryLengthPath.class, Kind.NATIVE), Map.entry(EmptySet.class, Kind.NATIVE),

			// Post-processing roots: wrap a native body.
			Map.entry(QueryRoot.class, Kind.ROOT), Map.entry(Projection.class, Kind.ROOT),
			Map.entry(MultiProjection.class, Kind.ROOT), Map.entry(DescribeOperator.class, Kind.ROOT),
			Map.entry(Distinct.class, Kind.ROOT), Map.entry(Reduced.class, Kind.ROOT), Map.entry(Order.class, Kind.ROOT),
			Map.entry(Slice.class, Kind.ROOT), Map.entry(Group.class, Kind.ROOT), Map.entry(Window.class, Kind.ROOT),

			// ZeroLengthPath is native; Intersection is an island.
			Map.entry(ZeroLengthPath.class, Kind.NATIVE), Map.entry(Intersection.class, Kind.ISLAND),

			// Reified/annotated triple access is native; SERVICE stays a permanent island.
			Map.entry(TripleRef.class, Kind.NATIVE), Map.entry(ReifiedTripleRef.class, Kind.NATIVE),
			Map.entry(AnnotationTripleRef.class, Kind.NATIVE), Map.entry(Service.class, Kind.PERMANENT_ISLAND),

			// table functions and lateral joins
			Map.entry(TupleFunctionCall.class, Kind.NATIVE), Map.entry(Lateral.class, Kind.NATIVE)
	);

	private LmdbNativeAlgebraCensus() {
	}

	/** Looks up the exact algebra class; returns {@code null} for a class without a classification. */
	static Kind classify(final Class<? extends TupleExpr> algebraClass) {
		// The match is on the exact class only: a subclass that is not listed gets null, not its
		// superclass's kind. Callers must treat null as unclassified, and a null argument throws
		// NullPointerException from this immutable map.
		return CLASSIFICATION.get(algebraClass);
	}
}
