/*
 * Collects every Group in a query tree, then rewrites each one whose argument is a join containing
 * exactly one one-row-per-key subquery. If the rest of the join meets that subquery only through
 * its key, never mentions its other outputs, and the group keys cover those outputs, the group and
 * its matching aggregate extension elements move into a new subquery over the rest. That new
 * subquery is joined back to the original one, and extensions that stood above the group are
 * restacked over the new join. Any failed check leaves that group untouched.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Rewrites a group over {@code subquery JOIN rest} to {@code subquery JOIN (group over rest)} when the subquery yields
 * one row per its single group-key variable and that key is the only variable it shares with the rest of the join.
 * <p>
 * The aggregates and their extension elements move into a new subquery projection below the join.
 */
@Experimental
@InternalUseOnly
public final class LmdbSubqueryGroupPushdownOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		// Groups are gathered first and rewritten afterwards, so replacing nodes does not
		// interfere with the traversal that finds them.
		List<Group> groups = new ArrayList<>();
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Group node) {
				groups.add(node);
				// Continuing into the group's argument also collects nested groups, outer ones
				// before inner ones.
				super.meet(node);
			}
		});
		for (Group group : groups) {
			rewrite(group);
		}
	}

	private static void rewrite(Group group) {
		if (!(group.getArg() instanceof Join) || group.getGroupElements().isEmpty()) {
			return;
		}

		List<TupleExpr> operands = new ArrayList<>();
		// Nested joins are flattened into one operand list, but merge joins and scope-changing
		// joins stay as single operands.
		collectOperands(group.getArg(), operands);
		Projection sub = null;
		String joinKey = null;
		for (TupleExpr operand : operands) {
			String key = LmdbSubqueryKeyShapes.oneRowPerKeyVariable(operand);
			if (key == null) {
				continue;
			}
			// A second qualifying subquery makes the choice ambiguous, so the rewrite is
			// abandoned.
			if (sub != null) {
				return;
			}
			sub = (Projection) operand;
			joinKey = key;
		}
		if (sub == null) {
			return;
		}

		List<TupleExpr> rest = new ArrayList<>(operands);
		rest.remove(sub);
		if (rest.isEmpty()) {
			return;
		}

		Set<String> subNames = sub.getBindingNames();
		Set<String> subOther = new LinkedHashSet<>(subNames);
		subOther.remove(joinKey);

		Set<String> restNames = new HashSet<>();
		Set<String> restAssured = new HashSet<>();
		Set<String> restMentioned = new HashSet<>();
		for (TupleExpr operand : rest) {
			restNames.addAll(operand.getBindingNames());
			restAssured.addAll(operand.getAssuredBindingNames());
			restMentioned.addAll(VarNameCollector.process(operand));
		}

		// The original join must join the rest with the subquery on the subquery key only.
		Set<String> shared = new HashSet<>(subNames);
		// For example, if the subquery binds {s, cnt} and the rest binds {s, o}, then shared is
		// {s}, and this passes only if s is the subquery key.
		shared.retainAll(restNames);
		if (shared.size() != 1 || !shared.contains(joinKey)) {
			return;
		}

		// Pushing the group below the join is only equivalent if the rest never mentions the subquery's non-key
		// variables.
		for (String name : subOther) {
			// The check uses every variable mentioned anywhere in the rest, not only bound ones,
			// so a filter reading a subquery output also blocks the rewrite.
			if (restMentioned.contains(name)) {
				return;
			}
		}
		// The key must be assured on both sides, so the join never matches rows where it is
		// unbound.
		if (!sub.getAssuredBindingNames().contains(joinKey) || !restAssured.contains(joinKey)) {
			return;
		}

		Set<String> keys = group.getGroupBindingNames();
		// For example, with keys {s, cnt} and subOther {cnt}, the check passes and pushedKeys
		// becomes [s].
		if (!keys.contains(joinKey) || !keys.containsAll(subOther)) {
			return;
		}

		// The join key stays among the pushed keys because it was removed from subOther.
		List<String> pushedKeys = new ArrayList<>();
		for (String key : keys) {
			if (!subOther.contains(key)) {
				pushedKeys.add(key);
			}
		}

		List<GroupElem> groupElements = new ArrayList<>(group.getGroupElements());
		for (GroupElem groupElement : groupElements) {
			// Aggregate names must not collide with any existing binding or key, or the moved
			// aggregates would shadow or be joined on them.
			if (subNames.contains(groupElement.getName()) || keys.contains(groupElement.getName())
					|| restNames.contains(groupElement.getName())) {
				return;
			}
			for (String name : VarNameCollector.process(groupElement.getOperator())) {
				if (subOther.contains(name)) {
					return;
				}
			}
		}

		List<Extension> chain = new ArrayList<>();
		TupleExpr top = group;
		// Climbs through the extensions stacked directly over the group, leaving top at the
		// highest one; chain is ordered bottom to top.
		while (top.getParentNode() instanceof Extension && ((Extension) top.getParentNode()).getArg() == top) {
			Extension extension = (Extension) top.getParentNode();
			chain.add(extension);
			top = extension;
		}

		List<ExtensionElem> moved = new ArrayList<>();
		for (GroupElem groupElement : groupElements) {
			ExtensionElem match = null;
			for (Extension extension : chain) {
				for (ExtensionElem element : extension.getElements()) {
					// An extension element matches when it has the same name and an equal
					// aggregate expression; if several match, the last one seen wins.
					if (element.getName().equals(groupElement.getName())
							&& element.getExpr() instanceof AggregateOperator
							&& element.getExpr().equals(groupElement.getOperator())) {
						match = element;
					}
				}
			}
			if (match == null) {
				return;
			}
			moved.add(match);
		}

		TupleExpr restOp = rest.get(0);
		for (int i = 1; i < rest.size(); i++) {
			restOp = new Join(restOp, rest.get(i));
		}

		// The group elements themselves are reused by the new group rather than copied.
		Group pushed = new Group(restOp, pushedKeys);
		for (GroupElem groupElement : groupElements) {
			pushed.addGroupElement(groupElement);
		}
		Extension pushedExtension = new Extension(pushed);
		for (ExtensionElem element : moved) {
			pushedExtension.addElement(element);
		}

		ProjectionElemList projected = new ProjectionElemList();
		for (String key : pushedKeys) {
			projected.addElement(new ProjectionElem(key));
		}
		for (GroupElem groupElement : groupElements) {
			ProjectionElem aggregate = new ProjectionElem(groupElement.getName());
			aggregate.setAggregateOperatorInExpression(true);
			projected.addElement(aggregate);
		}
		// The flag marks the projection as a subquery; it exposes the pushed keys followed by the
		// aggregate names.
		Projection pushedSubquery = new Projection(pushedExtension, projected, true);

		TupleExpr replacement = new Join(sub, pushedSubquery);
		// Restacking bottom to top keeps the original order, and any extension left with no
		// elements is dropped.
		for (Extension extension : chain) {
			List<ExtensionElem> remaining = new ArrayList<>(extension.getElements());
			remaining.removeAll(moved);
			if (!remaining.isEmpty()) {
				extension.setElements(remaining);
				extension.setArg(replacement);
				replacement = extension;
			}
		}
		// When the topmost extension kept elements it is already the replacement and still
		// attached to its parent, so no swap is needed.
		if (replacement != top) {
			top.replaceWith(replacement);
		}
	}

	private static void collectOperands(TupleExpr tupleExpr, List<TupleExpr> operands) {
		// A scope-changing join is kept whole so that its variables are not treated as shared with
		// the surrounding join.
		if (tupleExpr instanceof Join && !((Join) tupleExpr).isMergeJoin()
				&& !TupleExprs.isVariableScopeChange((Join) tupleExpr)) {
			collectOperands(((Join) tupleExpr).getLeftArg(), operands);
			collectOperands(((Join) tupleExpr).getRightArg(), operands);
		} else {
			operands.add(tupleExpr);
		}
	}
}
