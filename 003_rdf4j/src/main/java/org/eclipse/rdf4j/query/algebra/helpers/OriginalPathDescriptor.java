/*
 * Attaches a descriptor to a lowered path expression that records the parsed syntax, the start and
 * end endpoints, a Summary derived from the syntax, and a shape fingerprint of the expression at
 * attach time. The descriptor is stored as query model metadata under this class's name. forRegion
 * returns it only while a freshly computed shape equals the recorded one, so any later change to
 * nodes, names, values, flags or nesting hides it. setParsedGroupScope changes the scope flag and
 * then re-records the shape, keeping the syntax and endpoints.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.VariableScopeChange;

@InternalUseOnly
public final class OriginalPathDescriptor {

	private final Syntax syntax;

	private final Summary summary;

	private final Endpoint start;

	private final Endpoint end;

	/**
	 * The shape list taken at construction, which forRegion compares against a fresh one.
	 */
	private final List<Shape> lowering;

	public enum Operator {
		LINK,
		NEGATED_SET,
		INVERSE,
		ALTERNATIVE,
		SEQUENCE,
		OPTIONAL,
		STAR,
		PLUS
	}

	public record Syntax(Operator operator, List<Syntax> children, List<String> predicates) {

		public Syntax {
			Objects.requireNonNull(operator);
			children = List.copyOf(children);
			predicates = List.copyOf(predicates);
		}

		/**
		 * Computed bottom-up. An alternative ORs fixed and oneVariable and ANDs equal. A sequence
		 * folds left: each step is fixed only when both sides have oneVariable, and equal is its
		 * negation. For example, a?/b? gives (true, false, false), while a/b gives (false, false,
		 * true).
		 */
		public Summary summary() {
			return switch (operator) {
				case LINK, NEGATED_SET -> new Summary(false, false, true);
				case INVERSE -> children.getFirst().summary();
				case ALTERNATIVE -> {
					boolean fixed = false;
					boolean oneVariable = false;
					boolean equal = true;
					for (var child : children) {
						var summary = child.summary();
						fixed |= summary.fixed;
						oneVariable |= summary.oneVariable;
						equal &= summary.equal;
					}
					yield new Summary(fixed, oneVariable, equal);
				}
				case SEQUENCE -> {
					var summary = children.getFirst().summary();
					for (int i = 1; i < children.size(); i++) {
						var child = children.get(i).summary();
						// Every step sets oneVariable to false, so a sequence of three or more
						// children always ends as (false, false, true).
						boolean fixed = summary.oneVariable && child.oneVariable;
						summary = new Summary(fixed, false, !fixed);
					}
					yield summary;
				}
				case OPTIONAL, STAR -> new Summary(true, true, true);
				case PLUS -> {
					boolean oneVariable = children.getFirst().summary().oneVariable;
					yield new Summary(oneVariable, oneVariable, true);
				}
			};
		}
	}

	public record Summary(boolean fixed, boolean oneVariable, boolean equal) {

		public boolean admits(
				boolean originalStartIsFixed,
				boolean originalEndIsFixed,
				boolean hasStart,
				boolean hasEnd,
				Value startValue,
				Value endValue,
				boolean startInSubject,
				boolean endInObject) {
			// Once the first check passes, a missing value on either side is decided by
			// oneVariable, and different values always pass. Equal values return equal if an
			// original endpoint was fixed, and !fixed otherwise. For example, a STAR summary
			// (true, true, true) with both ends bound to one value and no fixed original endpoint
			// yields false.
			if (!((hasStart && !startInSubject) || (hasEnd && !endInObject))) {
				return true;
			}
			if (startValue == null || endValue == null) {
				return !oneVariable;
			}
			if (!startValue.equals(endValue)) {
				return true;
			}
			return originalStartIsFixed || originalEndIsFixed ? equal : !fixed;
		}
	}

	public record Endpoint(String name, Value fixed) {

		public Endpoint(Var var) {
			this(var.getName(), var.getValue());
		}
	}

	private OriginalPathDescriptor(Syntax syntax, Var start, Var end, TupleExpr tupleExpr) {
		this(syntax, new Endpoint(start), new Endpoint(end), tupleExpr);
	}

	private OriginalPathDescriptor(Syntax syntax, Endpoint start, Endpoint end, TupleExpr tupleExpr) {
		this.syntax = syntax;
		this.summary = syntax.summary();
		this.start = start;
		this.end = end;
		this.lowering = shape(tupleExpr);
	}

	public static void attach(TupleExpr tupleExpr, Syntax syntax, Var start, Var end) {
		tupleExpr.setQueryModelMetadata(
				OriginalPathDescriptor.class.getName(),
				new OriginalPathDescriptor(syntax, start, end, tupleExpr));
	}

	/**
	 * forRegion is read before the scope flag changes, because the flag is part of the shape and a
	 * later read would no longer match.
	 */
	public static void setParsedGroupScope(TupleExpr tupleExpr, boolean variableScopeChange) {
		// Keeps the syntax and endpoints of a still valid descriptor while recording the updated shape.
		OriginalPathDescriptor descriptor = forRegion(tupleExpr);
		((VariableScopeChange) tupleExpr).setVariableScopeChange(variableScopeChange);
		if (descriptor != null) {
			tupleExpr.setQueryModelMetadata(
					OriginalPathDescriptor.class.getName(),
					new OriginalPathDescriptor(
							descriptor.syntax,
							descriptor.start,
							descriptor.end,
							tupleExpr));
		}
	}

	public static OriginalPathDescriptor forRegion(TupleExpr tupleExpr) {
		Object data = tupleExpr.getQueryModelMetadata(OriginalPathDescriptor.class.getName());
		return data instanceof OriginalPathDescriptor descriptor && descriptor.lowering.equals(shape(tupleExpr))
				? descriptor
				: null;
	}

	public Syntax syntax() {
		return syntax;
	}

	public Summary summary() {
		return summary;
	}

	public Endpoint start() {
		return start;
	}

	public Endpoint end() {
		return end;
	}

	private record Shape(Class<?> type, String signature, long flags, int projectionDepth, Value value) {
	}

	/**
	 * Walks the expression in pre-order and adds one Shape per node. projectionDepth rises around
	 * every child visit, so it records nesting depth, and the same nodes at different depths
	 * produce different shapes.
	 */
	private static List<Shape> shape(TupleExpr tupleExpr) {
		List<Shape> result = new ArrayList<>();
		AbstractQueryModelVisitor<RuntimeException> collector = new AbstractQueryModelVisitor<>() {

			private int projectionDepth;

			@Override
			protected void meetNode(QueryModelNode node) {
				long flags = node instanceof VariableScopeChange scopeChange && scopeChange.isVariableScopeChange()
						? 1L
						: 0L;
				if (node instanceof ArbitraryLengthPath path) {
					flags |= path.getMinLength() << 1;
				} else if (node instanceof Projection projection) {
					// The inherited graph parameter and the projection context are part of the shape.
					flags |= projection.isSubquery() ? 2L : 0L;
					result.add(new Shape(Projection.class, projection.getInheritedGraphParameter(), flags,
							projectionDepth, null));
					if (projection.getProjectionContext() != null) {
						projectionDepth++;
						projection.getProjectionContext().visit(this);
						projectionDepth--;
					}
				}
				if (node instanceof Var var) {
					// Var flag bits are 4 for constant, 8 for anonymous, 16 for API input and 32
					// for blank node, with the graph context depth from bit 6 upward. For example,
					// a constant anonymous var at depth 1 gives 4 + 8 + 64 = 76.
					flags |= ((long) var.getGraphContextDepth()) << 6;
					flags |= var.isBNode() ? 32L : 0L;
					flags |= var.hasApiInputOrigin() ? 16L : 0L;
					flags |= var.isAnonymous() ? 8L : 0L;
					flags |= var.isConstant() ? 4L : 0L;
					result.add(new Shape(Var.class, var.getName(), flags, projectionDepth, var.getValue()));
				} else if (node instanceof StatementPattern pattern) {
					result.add(new Shape(node.getClass(), pattern.getScope().name(), flags, projectionDepth, null));
				} else {
					result.add(new Shape(node.getClass(), node.getSignature(), flags, projectionDepth, null));
				}
				projectionDepth++;
				super.meetNode(node);
				projectionDepth--;
			}
		};
		tupleExpr.visit(collector);
		return List.copyOf(result);
	}
}
