/*
 * Prepares a query model for one evaluation session in two layers. CaptureSession replaces each
 * BindingSetAssignment whose rows come from a source it cannot treat as repeatable with a clone
 * that reads an immutable PreparedRows copy, so later changes to the caller's rows do not reach
 * the running query. InheritedGraphContextLowering runs that pass first. It then finds subqueries
 * joined to an expression that binds their projection-context variable, and rewrites the unbound
 * graph-context variables inside them to a freshly named parameter. Both layers cache prepared
 * nodes by identity; invalidate must be called for a changed node so that it and its ancestors are
 * prepared again, and close turns prepare into a no-op.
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
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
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
 * Materializes mutable prepared VALUES inputs for an evaluation session.
 */
final class PreparedValuesSnapshot {

	private PreparedValuesSnapshot() {
	}

	/**
	 * Uses a one-shot preparation; try-with-resources closes it after the single call, which drops
	 * every cache it built.
	 */
	static TupleExpr prepare(TupleExpr expression) {
		try (QueryEvaluationUtility.QueryModelPreparation preparation = newPreparation()) {
			return (TupleExpr) preparation.prepare(expression);
		}
	}

	/**
	 * The lowering wraps the capture session, so VALUES snapshotting happens before lowering sees
	 * the tree.
	 */
	static QueryEvaluationUtility.QueryModelPreparation newPreparation() {
		return new InheritedGraphContextLowering(new CaptureSession());
	}

	private static final class InheritedGraphContextLowering implements QueryEvaluationUtility.QueryModelPreparation {
		private final QueryEvaluationUtility.QueryModelPreparation values;

		/**
		 * Identity set of nodes already walked by the lowering pass; prepare returns early when
		 * the prepared root is found here.
		 */
		private final Set<QueryModelNode> lowered = Collections.newSetFromMap(new IdentityHashMap<>());

		/**
		 * Identity cache from a node to the first-level subquery projections below it; filled by
		 * firstSubqueryProjections and cleared along the changed path by invalidate.
		 */
		private final Map<QueryModelNode, List<Projection>> subqueriesByNode = new IdentityHashMap<>();

		/**
		 * Every variable, alias, binding and parameter name seen in prepared trees; lower adds
		 * each generated parameter here, so generated names never collide with existing ones, and
		 * only close clears it.
		 */
		private final Set<String> names = new LinkedHashSet<>();

		/**
		 * Suffix counter for generated parameter names; it is never reset, so names stay distinct
		 * across resetTraversal.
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
			// Delegating first means the name scan and lowering run on the tree with snapshotted
			// VALUES nodes, whose root may differ from the argument.
			QueryModelNode prepared = values.prepare(expression);
			if (lowered.contains(prepared)) {
				return prepared;
			}

			// Names are collected before any lowering so that a generated parameter cannot shadow
			// an existing variable.
			prepared.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(BindingSetAssignment node) {
					names.addAll(node.getBindingNames());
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

			prepared.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Join node) {
					// In a Join either side may supply the subquery's graph context, so both
					// directions are tried; in a LeftJoin only the left argument can carry
					// bindings into the optional right side.
					lowerFrom(node.getRightArg(), node.getLeftArg());
					lowerFrom(node.getLeftArg(), node.getRightArg());
					super.meet(node);
				}

				@Override
				public void meet(LeftJoin node) {
					lowerFrom(node.getRightArg(), node.getLeftArg());
					super.meet(node);
				}

				// Lowers each first-level subquery in dependent whose projection-context variable
				// is unbound, not yet lowered and bound by carrier; carrier's binding names are
				// computed lazily, only once some candidate passes the first checks.
				private void lowerFrom(TupleExpr dependent, TupleExpr carrier) {
					Set<String> callerNames = null;
					for (Projection projection : firstSubqueryProjections(dependent)) {
						Var caller = projection.getProjectionContext();
						if (caller == null || caller.hasValue() || projection.getInheritedGraphParameter() != null) {
							continue;
						}
						if (callerNames == null) {
							callerNames = carrier.getBindingNames();
						}
						if (callerNames.contains(caller.getName())) {
							lower(projection);
						}
					}
				}

				@Override
				protected void meetNode(QueryModelNode node) {
					// Children are visited before the node is recorded, so a node is marked only
					// after its subtree has been walked.
					super.meetNode(node);
					lowered.add(node);
				}
			});

			return prepared;
		}

		/**
		 * Walks expression but stops at each subquery Projection instead of descending into it,
		 * leaving deeper nested selects to lower. Every node passed to meetNode caches the slice
		 * of found added while its subtree was walked, so later calls on inner nodes hit the
		 * cache; e.g. a Join over two subqueries caches both, and each subquery maps to itself.
		 */
		@Override
		public List<Projection> firstSubqueryProjections(TupleExpr expression) {
			List<Projection> known = subqueriesByNode.get(expression);
			if (known != null) {
				return known;
			}
			List<Projection> found = new ArrayList<>();
			expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Projection node) {
					if (node.isSubquery()) {
						found.add(node);
						subqueriesByNode.put(node, List.of(node));
					} else {
						super.meet(node);
					}
				}

				@Override
				protected void meetNode(QueryModelNode node) {
					List<Projection> cached = subqueriesByNode.get(node);
					if (cached != null) {
						found.addAll(cached);
						return;
					}
					int before = found.size();
					super.meetNode(node);
					subqueriesByNode.put(node, List.copyOf(found.subList(before, found.size())));
				}
			});
			// getOrDefault covers a root that never reached meetNode by returning a copy of what
			// the walk found.
			return subqueriesByNode.getOrDefault(expression, List.copyOf(found));
		}

		/**
		 * Rewrites the subquery body so graph contexts inherited from the caller read a new
		 * parameter variable; the naming loop skips taken names, e.g. if _rdf4j_graph_context_0
		 * already occurs, the counter moves on to 1.
		 */
		private void lower(Projection projection) {
			String parameter;
			do {
				parameter = "_rdf4j_graph_context_" + nextParameter++;
			} while (!names.add(parameter));
			String target = parameter;
			// Context variables exactly one level below the caller's depth belong to this
			// subquery, and each enclosed select adds one more level.
			int callerDepth = projection.getProjectionContext().getGraphContextDepth();
			// Single-element array so the anonymous visitor can count replacements.
			int[] changed = { 0 };
			projection.getArg().visit(new AbstractQueryModelVisitor<RuntimeException>() {
				private int nestedSelects;

				@Override
				public void meet(Projection node) {
					if (!node.isSubquery()) {
						super.meet(node);
						return;
					}
					// Counts changes made inside this nested select. Its projection context is
					// rewired only if something changed and that context sits at the matching
					// depth, e.g. caller depth 0 with one nested select expects depth 1.
					int before = changed[0];
					nestedSelects++;
					super.meet(node);
					Var caller = node.getProjectionContext();
					if (changed[0] > before && caller != null
							&& caller.getGraphContextDepth() == callerDepth + nestedSelects) {
						node.setProjectionContext(parameter(caller));
						node.setInheritedGraphParameter(target);
					}
					nestedSelects--;
				}

				// A context at depth callerDepth + 1 + nestedSelects is replaced by the parameter;
				// children of StatementPattern and ZeroLengthPath are not walked further, while
				// those of ArbitraryLengthPath are.
				@Override
				public void meet(StatementPattern node) {
					Var context = inherited(node.getContextVar());
					if (context != null) {
						node.getContextVar().replaceWith(context);
					}
				}

				@Override
				public void meet(ArbitraryLengthPath node) {
					Var context = inherited(node.getContextVar());
					if (context != null) {
						node.setContextVar(context);
					}
					super.meet(node);
				}

				@Override
				public void meet(ZeroLengthPath node) {
					Var context = inherited(node.getContextVar());
					if (context != null) {
						node.setContextVar(context);
					}
				}

				// Returns null, leaving the variable as is, when it is absent, already has a value
				// or sits at another depth; otherwise counts one change and returns the
				// replacement.
				private Var inherited(Var context) {
					if (context == null || context.hasValue()
							|| context.getGraphContextDepth() != callerDepth + 1 + nestedSelects) {
						return null;
					}
					changed[0]++;
					return parameter(context);
				}

				// Copies the original's value, constant and bnode flags, graph-context depth and
				// scope-change flag, so the replacement differs only in its name.
				private Var parameter(Var original) {
					Var replacement = Var.of(target, original.getValue(), true, original.isConstant(),
							original.isBNode());
					replacement.setGraphContextDepth(original.getGraphContextDepth());
					replacement.setVariableScopeChange(original.isVariableScopeChange());
					return replacement;
				}
			});
			// The parameter is recorded on the projection only when at least one variable was
			// rewritten; that record is also what makes lowerFrom skip the projection on later
			// passes.
			if (changed[0] > 0) {
				projection.setInheritedGraphParameter(target);
			}
		}

		/**
		 * Forgets the changed node and every ancestor in both layers, because a change anywhere
		 * below makes their cached lowering and subquery lists stale.
		 */
		@Override
		public void invalidate(QueryModelNode changedNode) {
			values.invalidate(changedNode);
			for (QueryModelNode node = changedNode; node != null; node = node.getParentNode()) {
				lowered.remove(node);
				subqueriesByNode.remove(node);
			}
		}

		/**
		 * Drops the traversal caches but keeps names and the counter, so later parameters still
		 * avoid earlier ones.
		 */
		@Override
		public void resetTraversal() {
			values.resetTraversal();
			lowered.clear();
			subqueriesByNode.clear();
		}

		/**
		 * After close, prepare returns its argument unchanged in both layers.
		 */
		@Override
		public void close() {
			closed = true;
			values.close();
			lowered.clear();
			subqueriesByNode.clear();
			names.clear();
		}
	}

	/**
	 * Per-evaluation memory captured during preparation.
	 */
	private static final class CaptureSession implements QueryEvaluationUtility.QueryModelPreparation {
		/**
		 * Maps each visited node to its prepared form: the node itself, or for a captured VALUES
		 * node the clone that reads snapshot rows; the clone maps to itself.
		 */
		private final Map<QueryModelNode, QueryModelNode> preparedNodes = new IdentityHashMap<>();
		/**
		 * One snapshot per source identity, so VALUES nodes sharing a row source share one
		 * PreparedRows.
		 */
		private final Map<Iterable<BindingSet>, PreparedRows> capturedRows = new IdentityHashMap<>();
		private boolean closed;

		@Override
		public QueryModelNode prepare(QueryModelNode expression) {
			if (closed) {
				return expression;
			}
			QueryModelNode known = preparedNodes.get(expression);
			if (known != null) {
				return known;
			}
			// Nodes already in preparedNodes are skipped together with their subtree; other nodes
			// are recorded after their children.
			expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				protected void meetNode(QueryModelNode node) {
					if (!preparedNodes.containsKey(node)) {
						super.meetNode(node);
						preparedNodes.put(node, node);
					}
				}

				// Already-prepared nodes and stable sources are kept as they are; otherwise the
				// rows are copied once and a clone takes the node's place in the tree.
				@Override
				public void meet(BindingSetAssignment node) {
					QueryModelNode prepared = preparedNodes.get(node);
					if (prepared == node) {
						return;
					}
					Iterable<BindingSet> source = node.getBindingSets();
					if (source == null || source instanceof PreparedRows || isStableRowSource(source)) {
						preparedNodes.put(node, node);
						return;
					}
					PreparedRows rows = capturedRows.computeIfAbsent(source, PreparedRows::new);
					BindingSetAssignment capturedNode = node.clone();
					capturedNode.setBindingSets(rows);
					preparedNodes.put(node, capturedNode);
					preparedNodes.put(capturedNode, capturedNode);
					// The root has no parent slot to be replaced in, so its clone is returned
					// through preparedNodes instead.
					if (node != expression) {
						node.replaceWith(capturedNode);
					}
				}
			});
			// Ensures the root resolves to itself when the walk did not record it.
			preparedNodes.putIfAbsent(expression, expression);
			return preparedNodes.get(expression);
		}

		@Override
		public void invalidate(QueryModelNode changedNode) {
			for (QueryModelNode current = changedNode; current != null; current = current.getParentNode()) {
				preparedNodes.remove(current);
			}
		}

		@Override
		public void resetTraversal() {
			preparedNodes.clear();
		}

		@Override
		public void close() {
			closed = true;
			preparedNodes.clear();
			capturedRows.clear();
		}
	}

	/**
	 * A source counts as repeatable if it declares so, or if it is a List whose rows are all the
	 * empty binding set singleton or exactly ListBindingSet; subclasses and null rows fail the
	 * check, and an empty list passes.
	 */
	private static boolean isStableRowSource(Iterable<BindingSet> source) {
		if (source instanceof BindingSetAssignment.RepeatableBindingSetSource) {
			return true;
		}
		if (source instanceof List<?> rows) {
			for (Object row : rows) {
				if (row != EmptyBindingSet.getInstance()
						&& (row == null || row.getClass() != ListBindingSet.class)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Unmodifiable copy of rows read once from a source; the repeatable marker lets consumers of
	 * BindingSetAssignment iterate it more than once.
	 */
	private static final class PreparedRows extends AbstractList<BindingSet> implements Serializable,
			BindingSetAssignment.RepeatableBindingSetSource {
		private static final long serialVersionUID = 1L;

		private final List<BindingSet> rows;

		private PreparedRows(Iterable<BindingSet> source) {
			List<BindingSet> captured = new ArrayList<>();
			for (BindingSet row : source) {
				// Names and values are copied into fresh lists so later changes to the source row
				// do not show through.
				List<String> names = new ArrayList<>(row.getBindingNames());
				List<Value> values = new ArrayList<>(names.size());
				for (String name : names) {
					values.add(row.getValue(name));
				}
				captured.add(new SnapshotRow(names, values));
			}
			rows = Collections.unmodifiableList(captured);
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
	 * Binding names are exposed as an ordered set built from the copied names, so a name listed
	 * twice appears only once.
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
