/*
 * Inserts small literal-value anchors, as BindingSetAssignment nodes, into an ordered list of join
 * arguments, one per qualifying deferred filter. For each filter, add checks selectivity and
 * materializability and locates the separator-delimited segment holding the filter's pattern. It
 * rejects the segment when it already assigns the name, holds a path context binding, or cannot
 * guarantee the binding for a non-empty anchor. It also rejects it when the pattern's subject has
 * an incoming graph edge, directly or inside an EXISTS filter. Otherwise the anchor is inserted in
 * place. The list is modified inside the loop, so later filters see anchors added for earlier
 * ones.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

final class LmdbSmallLiteralFilterAnchors {

	private LmdbSmallLiteralFilterAnchors() {
	}

	/**
	 * Treats no variables as bound from outside, so outer bindings never suppress the
	 * incoming-edge checks.
	 */
	static void add(List<TupleExpr> joinArgs, List<DeferredFilter> filters) {
		add(joinArgs, filters, Set.of());
	}

	static void add(List<TupleExpr> joinArgs, List<DeferredFilter> filters, Set<String> outerBoundVars) {
		if (filters.isEmpty()) {
			return;
		}
		for (DeferredFilter filter : filters) {
			BindingSetAssignment anchor = LmdbJoinPlanSupport.smallLiteralFilterAnchor(filter.condition);
			if (anchor == null || !LmdbJoinPlanSupport.isSelectiveSmallLiteralFilterAnchor(filter.passEstimate)) {
				continue;
			}
			// Only the first binding name of the anchor is considered by every later check.
			String bindingName = anchor.getBindingNames().iterator().next();
			if (!LmdbJoinPlanSupport.canMaterializeSmallLiteralFilterAnchor(filter.patternLocalBase,
					bindingName)) {
				continue;
			}
			int[] segment = findAnchorSegment(joinArgs, filter, bindingName);
			// A failing check just skips this filter. A non-empty anchor also needs some segment
			// argument that assuredly binds the name; an empty anchor does not.
			if (segment == null || segmentHasBindingSetAssignment(joinArgs, segment, bindingName)
					|| segmentContainsPathContextBinding(joinArgs, segment, bindingName)
					|| !(isEmptyBindingSetAssignment(anchor) || segmentMustBind(joinArgs, segment, bindingName))
					|| literalAnchorWouldDriveAcrossIncomingGraphEdge(joinArgs, segment, filter, bindingName,
							outerBoundVars)
					|| literalAnchorWouldDriveAcrossNestedIncomingGraphEdge(joinArgs, segment, filters, filter,
							bindingName, outerBoundVars)) {
				continue;
			}
			// Inserting shifts later arguments right; segments are recomputed per filter, so
			// indices from earlier filters are never reused.
			joinArgs.add(anchorInsertionIndex(joinArgs, segment, filter, bindingName), anchor);
		}
	}

	/**
	 * Returns inclusive start and end bounds of the first segment with an argument that binds the
	 * name and, when the filter has a local base pattern, contains that pattern. Separators never
	 * fall inside a segment.
	 */
	private static int[] findAnchorSegment(List<TupleExpr> joinArgs, DeferredFilter filter, String bindingName) {
		int segmentStart = 0;
		// Running to size() closes the final segment, which has no trailing separator. Example:
		// args A, separator, B with B matching gives bounds 2 and 2.
		for (int i = 0; i <= joinArgs.size(); i++) {
			if (i < joinArgs.size() && !LmdbJoinPlanSupport.isJoinOrderSeparator(joinArgs.get(i))) {
				continue;
			}

			for (int j = segmentStart; j < i; j++) {
				TupleExpr joinArg = joinArgs.get(j);
				if (joinArg.getBindingNames().contains(bindingName)
						&& (filter.patternLocalBase == null
								|| LmdbJoinPlanSupport.collectPatternIdentities(joinArg)
										.contains(filter.patternLocalBase))) {
					return new int[] { segmentStart, i - 1 };
				}
			}
			segmentStart = i + 1;
		}
		return null;
	}

	private static boolean segmentHasBindingSetAssignment(List<TupleExpr> joinArgs, int[] segment, String bindingName) {
		for (int i = segment[0]; i <= segment[1]; i++) {
			Optional<Set<String>> bindingNames = LmdbJoinPlanSupport
					.positionableBindingSetAssignmentNames(joinArgs.get(i));
			if (bindingNames.isPresent() && bindingNames.get().contains(bindingName)) {
				return true;
			}
		}
		return false;
	}

	private static boolean segmentContainsPathContextBinding(List<TupleExpr> joinArgs, int[] segment,
			String bindingName) {
		for (int i = segment[0]; i <= segment[1]; i++) {
			if (LmdbJoinPlanSupport.containsPathContextBinding(joinArgs.get(i), bindingName)) {
				return true;
			}
		}
		return false;
	}

	private static boolean segmentMustBind(List<TupleExpr> joinArgs, int[] segment, String bindingName) {
		for (int i = segment[0]; i <= segment[1]; i++) {
			if (joinArgs.get(i).getAssuredBindingNames().contains(bindingName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the filtered name is the pattern's unbound object and the pattern cannot drive a
	 * literal object anchor. The subject must be free in this scope, and another pattern in the
	 * segment must use the subject as its object, an incoming edge.
	 */
	private static boolean literalAnchorWouldDriveAcrossIncomingGraphEdge(List<TupleExpr> joinArgs, int[] segment,
			DeferredFilter filter, String bindingName, Set<String> outerBoundVars) {
		StatementPattern pattern = filter.patternLocalBase;
		if (pattern == null || !bindingName.equals(unboundName(pattern.getObjectVar()))) {
			return false;
		}
		if (LmdbJoinPlanSupport.canDriveLiteralObjectFilterAnchor(pattern)) {
			return false;
		}
		String subjectName = unboundName(pattern.getSubjectVar());
		// A subject bound from outside or by an existing assignment already has values, so this
		// check does not reject.
		if (subjectName == null || outerBoundVars.contains(subjectName)
				|| segmentHasBindingSetAssignment(joinArgs, segment, subjectName)) {
			return false;
		}
		for (int i = segment[0]; i <= segment[1]; i++) {
			for (StatementPattern candidate : LmdbJoinPlanSupport.collectPatternIdentities(joinArgs.get(i))) {
				if (candidate != pattern && subjectName.equals(unboundName(candidate.getObjectVar()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same test as above, but looks for the incoming edge inside the subquery of another EXISTS
	 * filter that requires the subject variable.
	 */
	private static boolean literalAnchorWouldDriveAcrossNestedIncomingGraphEdge(List<TupleExpr> joinArgs,
			int[] segment, List<DeferredFilter> filters, DeferredFilter filter, String bindingName,
			Set<String> outerBoundVars) {
		StatementPattern pattern = filter.patternLocalBase;
		if (pattern == null || !bindingName.equals(unboundName(pattern.getObjectVar()))) {
			return false;
		}
		if (LmdbJoinPlanSupport.canDriveLiteralObjectFilterAnchor(pattern)) {
			return false;
		}
		String subjectName = unboundName(pattern.getSubjectVar());
		if (subjectName == null || outerBoundVars.contains(subjectName)
				|| segmentHasBindingSetAssignment(joinArgs, segment, subjectName)) {
			return false;
		}
		for (DeferredFilter candidateFilter : filters) {
			if (candidateFilter == filter
					|| !(candidateFilter.condition instanceof Exists)
					|| !candidateFilter.requiredVars.contains(subjectName)) {
				continue;
			}
			Exists exists = (Exists) candidateFilter.condition;
			for (StatementPattern candidate : LmdbJoinPlanSupport.collectPatternIdentities(exists.getSubQuery())) {
				if (subjectName.equals(unboundName(candidate.getObjectVar()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prefers the argument holding the filter's pattern, then the first argument mentioning the
	 * name anywhere, else the segment start; the anchor goes directly before the chosen argument.
	 */
	private static int anchorInsertionIndex(List<TupleExpr> joinArgs, int[] segment, DeferredFilter filter,
			String bindingName) {
		for (int i = segment[0]; i <= segment[1]; i++) {
			if (filter.patternLocalBase != null && LmdbJoinPlanSupport.collectPatternIdentities(joinArgs.get(i))
					.contains(filter.patternLocalBase)) {
				return i;
			}
		}
		for (int i = segment[0]; i <= segment[1]; i++) {
			if (VarNameCollector.process(joinArgs.get(i)).contains(bindingName)) {
				return i;
			}
		}
		return segment[0];
	}

	private static boolean isEmptyBindingSetAssignment(BindingSetAssignment assignment) {
		return !assignment.getBindingSets().iterator().hasNext();
	}

	/**
	 * Returns null for absent or constant vars, so they never match a binding name.
	 */
	private static String unboundName(Var var) {
		return var != null && !var.hasValue() ? var.getName() : null;
	}
}
