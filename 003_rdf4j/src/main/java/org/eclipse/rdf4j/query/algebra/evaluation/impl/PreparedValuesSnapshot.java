/*
 * Rewrites a query tree before evaluation in two layered passes. CaptureSession swaps each VALUES
 * block whose rows are not a recognised stable source for a clone backed by an immutable
 * PreparedRows copy, and caches each node's prepared form by identity.
 * InheritedGraphContextLowering wraps it: it first asks PreparationDemand whether any work is
 * needed, then runs the capture pass and records the names used in the result. It then renames
 * graph-context variables that subqueries inherit from an enclosing scope to freshly generated
 * parameter names. Both layers keep identity-keyed caches: invalidate drops a node and its
 * ancestors, resetTraversal clears them, and after close prepare returns its input unchanged.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.impl.ListBindingSet;

/**
 * Query-model preparation that replaces mutable inline VALUES rows with immutable snapshots and lowers the inherited
 * graph context of subqueries onto generated parameter names.
 */
final class PreparedValuesSnapshot {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private PreparedValuesSnapshot() {
	}

	/**
	 * Prepares the tree with a fresh preparation that is closed afterwards.
	 */
	static TupleExpr prepare(TupleExpr expression) {
		// Closing clears only the preparation's own maps; snapshot rows already placed into the
		// returned tree stay reachable from it.
		try (QueryEvaluationUtility.QueryModelPreparation preparation = newPreparation()) {
			return (TupleExpr) preparation.prepare(expression);
		}
	}

	/**
	 * Creates logical preparation paired with one canonical row source per inline block.
	 */
	static QueryEvaluationUtility.QueryModelPreparation newPreparation() {
		// The capture layer runs inside the lowering layer, so lowering always works on trees
		// whose inline rows are already snapshots.
		return new InheritedGraphContextLowering(new CaptureSession());
	}

	private static final class InheritedGraphContextLowering
			implements QueryEvaluationUtility.QueryModelPreparation {

		/**
		 * Inner capture preparation, invoked first on every tree that needs work.
		 */
		private final QueryEvaluationUtility.QueryModelPreparation values;
		/**
		 * Nodes already walked by the lowering pass, compared by identity, so preparing the same
		 * result again returns it without lowering twice.
		 */
		private final Set<QueryModelNode> lowered = Collections
				.newSetFromMap(new IdentityHashMap<>());
		/**
		 * Memo for firstSubqueryProjections: maps each visited node to the subquery projections
		 * below it, without descending past a subquery.
		 */
		private final Map<QueryModelNode, List<Projection>> subqueriesByNode = new IdentityHashMap<>();
		/**
		 * Every name seen in any prepared tree plus every generated parameter, so a new parameter
		 * cannot clash with them until close clears the set.
		 */
		private final Set<String> names = new LinkedHashSet<>();
		private final PreparationDemand demand = new PreparationDemand();
		// First root that needed no preparation and was returned unchanged; the nodes already checked for later
		// roots are tracked in unpreparedNodes.
		private QueryModelNode unpreparedRoot;
		private final Set<QueryModelNode> unpreparedNodes = Collections
				.newSetFromMap(new IdentityHashMap<>());
		/**
		 * Suffix for the next generated parameter; it only increases, including after
		 * resetTraversal.
		 */
		private int nextParameter;
		private boolean closed;

		private InheritedGraphContextLowering(QueryEvaluationUtility.QueryModelPreparation values) {
			this.values = values;
		}

		@Override
		public QueryModelNode prepare(QueryModelNode expression) {
			if (closed) {
				return expression;
			}
			// Fast path for a root already found to need no work, or for a node recorded while
			// checking a later root.
			if (expression == unpreparedRoot
					|| !unpreparedNodes.isEmpty() && unpreparedNodes.contains(expression)) {
				return expression;
			}
			// Demand is checked only while nothing has been lowered. The first root's own nodes
			// are not recorded (null set); later roots record what they visit in unpreparedNodes,
			// so shared subtrees are not walked again.
			if (lowered.isEmpty()) {
				if (unpreparedRoot == null) {
					if (!demand.isNeededFor(expression, null)) {
						unpreparedRoot = expression;
						return expression;
					}
				} else if (demand.isNeededFor(expression, unpreparedNodes)) {
					// Preparation is needed after all; stop tracking the skipped nodes.
					unpreparedNodes.clear();
				} else {
					return expression;
				}
			}

			// The result can differ from the input when the input itself is a mutable VALUES block
			// that the capture layer replaced with a clone.
			QueryModelNode result = values.prepare(expression);
			if (lowered.contains(result)) {
				return result;
			}
			// First walk gathers names so that lower can pick a parameter not already used
			// anywhere in the tree.
			result.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(BindingSetAssignment assignment) {
					names.addAll(assignment.getBindingNames());
				}

				@Override
				public void meet(ProjectionElem node) {
					names.add(node.getName());
					node.getProjectionAlias().ifPresent(names::add);
					super.meet(node);
				}

				@Override
				public void meet(ExtensionElem node) {
					names.add(node.getName());
					super.meet(node);
				}

				@Override
				public void meet(GroupElem node) {
					names.add(node.getName());
					super.meet(node);
				}

				@Override
				public void meet(Var node) {
					names.add(node.getName());
				}

				@Override
				public void meet(Projection node) {
					if (node.getProjectionContext() != null) {
						names.add(node.getProjectionContext().getName());
					}
					if (node.getInheritedGraphParameter() != null) {
						names.add(node.getInheritedGraphParameter());
					}
					super.meet(node);
				}
			});

			// Second walk lowers subqueries. The meetNode override marks each node after its
			// children, so the whole result ends up in lowered.
			result.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Projection node) {
					Var caller = node.getProjectionContext();
					// Lowers a subquery whose caller context is unbound and not yet lowered, when
					// the context is itself inherited (depth above 0) or the subquery does not
					// bind that name.
					if (node.isSubquery() && caller != null && !caller.hasValue()
							&& node.getInheritedGraphParameter() == null &&
							(caller.getGraphContextDepth() > 0 || !node.getBindingNames().contains(caller.getName()))) {
						lower(node);
					}
					super.meet(node);
				}

				@Override
				public void meet(Join node) {
					// In a join either side can bind the graph name the other side's subquery
					// inherits, so both directions are tried; a LeftJoin only lets the left side
					// feed the right.
					lowerFrom(node.getRightArg(), node.getLeftArg());
					lowerFrom(node.getLeftArg(), node.getRightArg());
					super.meet(node);
				}

				@Override
				public void meet(LeftJoin node) {
					lowerFrom(node.getRightArg(), node.getLeftArg());
					super.meet(node);
				}

				// Lowers the nearest subqueries in dependent whose unbound caller name is bound by
				// carrier; carrier's binding names are computed lazily, only once a candidate
				// appears.
				private void lowerFrom(TupleExpr dependent, TupleExpr carrier) {
					Set<String> callerNames = null;
					for (Projection subquery : firstSubqueryProjections(dependent)) {
						Var caller = subquery.getProjectionContext();
						if (caller != null && !caller.hasValue()
								&& subquery.getInheritedGraphParameter() == null) {
							if (callerNames == null) {
								callerNames = carrier.getBindingNames();
							}
							if (callerNames.contains(caller.getName())) {
								lower(subquery);
							}
						}
					}
				}

				@Override
				protected void meetNode(QueryModelNode node) {
					super.meetNode(node);
					lowered.add(node);
				}
			});
			return result;
		}

		@Override
		public List<Projection> firstSubqueryProjections(TupleExpr expression) {
			// Results are memoized per node. For Join(S1, B), where S1 is a subquery and B
			// contains none, the walk stores S1 -> [S1], B -> [] and the join -> [S1].
			List<Projection> known = subqueriesByNode.get(expression);
			if (known != null) {
				return known;
			}
			List<Projection> found = new ArrayList<>();
			expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Projection projection) {
					if (projection.isSubquery()) {
						found.add(projection);
						// A subquery maps to itself alone, so later lookups stop there and never
						// reach its body.
						subqueriesByNode.put(projection, List.of(projection));
					} else {
						super.meet(projection);
					}
				}

				@Override
				protected void meetNode(QueryModelNode node) {
					List<Projection> cached = subqueriesByNode.get(node);
					if (cached != null) {
						found.addAll(cached);
						return;
					}
					// The node's own entry is the slice of found added while its children were
					// visited.
					int before = found.size();
					super.meetNode(node);
					subqueriesByNode.put(node,
							before == found.size() ? List.of() : List.copyOf(found.subList(before, found.size())));
				}
			});
			// Normally the root's entry was written by meetNode; the copied list covers a root
			// whose visit did not pass through meetNode.
			return subqueriesByNode.getOrDefault(expression, List.copyOf(found));
		}

		/**
		 * Renames inherited graph-context references inside the subquery body to one generated
		 * parameter. It marks the projection only if at least one reference was rewritten.
		 */
		private void lower(Projection projection) {
			String parameter;
			// Skips any candidate already in names; if "_rdf4j_graph_context_0" is taken, the
			// counter moves on to 1 and tries again.
			do {
				parameter = "_rdf4j_graph_context_" + (nextParameter++);
			} while (!names.add(parameter));
			String generated = parameter;
			Var source = projection.getProjectionContext();
			int callerDepth = source.getGraphContextDepth();
			// A one-element array lets the anonymous visitor count rewrites.
			int[] changed = { 0 };

			projection.getArg().visit(new AbstractQueryModelVisitor<RuntimeException>() {
				// Each nested subquery entered adds one to the graph-context depth expected of
				// references that belong to the lowered caller.
				private int nestedSelects;

				@Override
				public void meet(Projection node) {
					if (!node.isSubquery()) {
						super.meet(node);
						return;
					}
					int before = changed[0];
					nestedSelects++;
					super.meet(node);
					Var parentCarrier = node.getProjectionContext();
					if (changed[0] > before && parentCarrier != null &&
							parentCarrier.getGraphContextDepth() == callerDepth + nestedSelects) {
						node.setProjectionContext(parameter(parentCarrier));
						node.setInheritedGraphParameter(generated);
					}
					nestedSelects--;
				}

				@Override
				public void meet(ProjectionElem node) {
					// A projection element naming the caller at the expected legacy depth is
					// renamed and its legacy depth reset to 0.
					if (node.getLegacyGraphContextDepth() == callerDepth + 1 + nestedSelects &&
							node.getName().equals(source.getName())) {
						node.setName(generated);
						node.setLegacyGraphContextDepth(0);
						changed[0]++;
					}
					super.meet(node);
				}

				@Override
				public void meet(Lateral node) {
					// Lateral nodes rename their own inputs; only a reported change is counted.
					if (node.lowerLegacyGraphInput(source.getName(), callerDepth + 1 + nestedSelects,
							generated)) {
						changed[0]++;
					}
					super.meet(node);
				}

				@Override
				public void meet(StatementPattern node) {
					// Statement patterns are not descended into further; the context variable is
					// swapped in place in the tree.
					Var replacement = inherited(node.getContextVar());
					if (replacement != null) {
						node.getContextVar().replaceWith(replacement);
					}
				}

				@Override
				public void meet(ArbitraryLengthPath node) {
					Var replacement = inherited(node.getContextVar());
					if (replacement != null) {
						node.setContextVar(replacement);
					}
					super.meet(node);
				}

				@Override
				public void meet(ZeroLengthPath node) {
					Var replacement = inherited(node.getContextVar());
					if (replacement != null) {
						node.setContextVar(replacement);
					}
				}

				// Returns null for an absent or bound context, or one at another depth. With
				// callerDepth 2 and no nested selects, only depth-3 contexts are rewritten.
				private Var inherited(Var context) {
					if (context == null || context.hasValue() ||
							context.getGraphContextDepth() != callerDepth + 1 + nestedSelects) {
						return null;
					}
					changed[0]++;
					return parameter(context);
				}

				private Var parameter(Var original) {
					// The replacement keeps the original's value, constant and blank-node flags,
					// depth and scope-change marker, and changes only the name.
					Var replacement = Var.of(generated, original.getValue(), true, original.isConstant(),
							original.isBNode());
					replacement.setGraphContextDepth(original.getGraphContextDepth());
					replacement.setVariableScopeChange(original.isVariableScopeChange());
					return replacement;
				}
			});
			// If nothing matched, the parameter stays unset; the generated name is consumed but
			// unused.
			if (changed[0] > 0) {
				projection.setInheritedGraphParameter(generated);
			}
		}

		@Override
		public void invalidate(QueryModelNode expression) {
			// A change beneath any ancestor makes its cached answers stale, so the node and its
			// whole parent chain are dropped from both layers' caches.
			unpreparedRoot = null;
			if (!unpreparedNodes.isEmpty()) {
				for (QueryModelNode current = expression; current != null; current = current.getParentNode()) {
					unpreparedNodes.remove(current);
				}
			}
			values.invalidate(expression);
			for (QueryModelNode current = expression; current != null; current = current.getParentNode()) {
				lowered.remove(current);
				subqueriesByNode.remove(current);
			}
		}

		@Override
		public void resetTraversal() {
			unpreparedRoot = null;
			if (!unpreparedNodes.isEmpty()) {
				unpreparedNodes.clear();
			}
			values.resetTraversal();
			if (!lowered.isEmpty()) {
				lowered.clear();
			}
			if (!subqueriesByNode.isEmpty()) {
				subqueriesByNode.clear();
			}
		}

		@Override
		public void close() {
			// After this call prepare returns its input unchanged; names is cleared here as well.
			closed = true;
			unpreparedRoot = null;
			if (!unpreparedNodes.isEmpty()) {
				unpreparedNodes.clear();
			}
			values.close();
			if (!lowered.isEmpty()) {
				lowered.clear();
			}
			if (!subqueriesByNode.isEmpty()) {
				subqueriesByNode.clear();
			}
			names.clear();
		}

	}

	/**
	 * Determines whether a tree contains mutable inline rows or subqueries that require preparation, recording the
	 * visited nodes in the given set.
	 */
	private static final class PreparationDemand extends AbstractQueryModelVisitor<RuntimeException> {

		private boolean needed;
		private Set<QueryModelNode> passed;

		/**
		 * Resets needed for each call; passed may be null, in which case nothing is recorded.
		 */
		boolean isNeededFor(QueryModelNode expression, Set<QueryModelNode> alreadyPassed) {
			needed = false;
			passed = alreadyPassed;
			try {
				expression.visit(this);
			} finally {
				passed = null;
			}
			return needed;
		}

		@Override
		public void meet(BindingSetAssignment node) {
			Iterable<BindingSet> rows = node.getBindingSets();
			// A mutable row source means a snapshot is needed; a stable block is recorded as
			// checked.
			if (rows != null && !(rows instanceof PreparedRows) &&
					!PreparedValuesSnapshot.isStableRowSource(rows)) {
				needed = true;
			} else if (passed != null) {
				passed.add(node);
			}
		}

		@Override
		public void meet(Projection node) {
			// Any subquery may need lowering, so demand is reported without looking inside it.
			if (node.isSubquery()) {
				needed = true;
			} else {
				super.meet(node);
			}
		}

		@Override
		public void meet(StatementPattern node) {
			if (passed != null) {
				passed.add(node);
			}
		}

		@Override
		public void meet(ProjectionElemList node) {
			// Projection elements are not traversed.
		}

		@Override
		public void meet(Var node) {
		}

		@Override
		protected void meetNode(QueryModelNode node) {
			// Stops once demand is found and skips nodes already recorded; the node is recorded
			// before its children are visited.
			if (needed || passed != null && !passed.add(node)) {
				return;
			}
			super.meetNode(node);
		}

	}

	private static final class CaptureSession implements QueryEvaluationUtility.QueryModelPreparation {

		/**
		 * Maps each original node to its prepared form; prepared and unchanged nodes map to
		 * themselves.
		 */
		private final Map<QueryModelNode, QueryModelNode> preparedNodes = new IdentityHashMap<>();
		/**
		 * One snapshot per distinct row source by identity, so blocks sharing a source share a
		 * snapshot; resetTraversal keeps these.
		 */
		private final Map<Iterable<BindingSet>, PreparedRows> capturedRows = new IdentityHashMap<>();
		private boolean closed;

		@Override
		public QueryModelNode prepare(QueryModelNode expression) {
			if (closed) {
				return expression;
			}
			QueryModelNode replacement = preparedNodes.get(expression);
			if (replacement != null) {
				return replacement;
			}

			expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				protected void meetNode(QueryModelNode node) {
					// Subtrees already prepared are skipped; a node is marked only after its
					// children are done.
					if (!preparedNodes.containsKey(node)) {
						super.meetNode(node);
						preparedNodes.put(node, node);
					}
				}

				@Override
				public void meet(BindingSetAssignment node) {
					QueryModelNode retainedNode = preparedNodes.get(node);
					if (retainedNode == node) {
						// Already prepared.
						return;
					}
					Iterable<BindingSet> rows = node.getBindingSets();
					if (rows == null || rows instanceof PreparedRows || isStableRowSource(rows)) {
						preparedNodes.put(node, node);
						return;
					}
					// Rows are copied when a source is first seen; a later change to the source
					// does not reach the snapshot.
					PreparedRows snapshot = capturedRows.computeIfAbsent(rows, PreparedRows::new);
					BindingSetAssignment snapshotNode = node.clone();
					snapshotNode.setBindingSets(snapshot);
					preparedNodes.put(node, snapshotNode);
					preparedNodes.put(snapshotNode, snapshotNode);
					// The root is not replaced in the tree; its snapshot is returned through the
					// map lookup below.
					if (node != expression) {
						node.replaceWith(snapshotNode);
					}
				}
			});
			// A root never marked by the visitor is recorded as its own prepared form.
			preparedNodes.putIfAbsent(expression, expression);
			return preparedNodes.get(expression);
		}

		@Override
		public void invalidate(QueryModelNode expression) {
			for (QueryModelNode current = expression; current != null; current = current.getParentNode()) {
				preparedNodes.remove(current);
			}
		}

		@Override
		public void resetTraversal() {
			if (!preparedNodes.isEmpty()) {
				preparedNodes.clear();
			}
		}

		@Override
		public void close() {
			closed = true;
			if (!preparedNodes.isEmpty()) {
				preparedNodes.clear();
			}
			if (!capturedRows.isEmpty()) {
				capturedRows.clear();
			}
		}
	}

	/**
	 * An empty list counts as stable; a null row or any ListBindingSet subclass makes a list
	 * unstable.
	 */
	private static boolean isStableRowSource(Iterable<BindingSet> rows) {
		if (rows instanceof BindingSetAssignment.RepeatableBindingSetSource) {
			return true;
		}
		if (!(rows instanceof List<?>)) {
			return false;
		}
		List<?> list = (List<?>) rows;
		for (Object row : list) {
			if (row != EmptyBindingSet.getInstance() &&
					(row == null || row.getClass() != ListBindingSet.class)) {
				return false;
			}
		}
		// Only the empty singleton and plain ListBindingSet rows count as stable.
		return true;
	}

	/**
	 * Eager, unmodifiable copy of the rows; as a repeatable source it is accepted as stable by
	 * every later check.
	 */
	private static final class PreparedRows extends AbstractList<BindingSet>
			implements Serializable, BindingSetAssignment.RepeatableBindingSetSource {

		private static final long serialVersionUID = 1L;
		private final List<BindingSet> rows;

		private PreparedRows(Iterable<BindingSet> rows) {
			List<BindingSet> captured = new ArrayList<>();
			for (BindingSet row : rows) {
				// Values are read in the same order as the copied names, so positions in the two
				// lists line up.
				List<String> names = new ArrayList<>(row.getBindingNames());
				List<Value> values = new ArrayList<>(names.size());
				for (String name : names) {
					values.add(row.getValue(name));
				}
				captured.add(new SnapshotRow(names, values));
			}
			this.rows = Collections.unmodifiableList(captured);
		}

		@Override
		public BindingSet get(int index) {
			return rows.get(index);
		}

		@Override
		public int size() {
			return rows.size();
		}
	}

	/**
	 * getBindingNames returns a fixed, insertion-ordered set built once from the captured names.
	 */
	private static final class SnapshotRow extends ListBindingSet {

		private static final long serialVersionUID = 1L;
		private final Set<String> names;

		private SnapshotRow(List<String> names, List<Value> values) {
			super(Collections.unmodifiableList(names), Collections.unmodifiableList(values));
			this.names = Collections.unmodifiableSet(new LinkedHashSet<>(names));
		}

		@Override
		public Set<String> getBindingNames() {
			return names;
		}
	}
}
