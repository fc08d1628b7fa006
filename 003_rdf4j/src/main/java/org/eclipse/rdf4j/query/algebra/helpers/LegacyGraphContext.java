/*
 * Walks a query tree and, inside each projection that declares an inherited graph parameter,
 * replaces references to that parameter with copies of the projection's graph context variable.
 * Each copy is tagged with a graph context depth one above the caller's. While that projection's
 * subtree is visited, visibleContexts maps the parameter name to the copy; the mapping is removed
 * when the visit returns. Projection contexts, statement pattern and path context variables,
 * projection element names and lateral right-hand inputs are all rewritten against that map. Entry
 * is through expose, which uses a fresh visitor, so no mapping outlives one call.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;

/**
 * Replaces occurrences of inherited graph parameters with the projection's graph context, recording the graph context
 * depth on the affected variables, projection elements and lateral inputs.
 */
@InternalUseOnly
public final class LegacyGraphContext extends AbstractQueryModelVisitor<RuntimeException> {

	/**
	 * Maps a parameter name to the context occurrence that replaces it; an entry is present only
	 * while the declaring projection's subtree is being visited.
	 */
	private final Map<String, Var> visibleContexts = new HashMap<>();

	private LegacyGraphContext() {
	}

	public static void expose(QueryModelNode expression) {
		expression.visit(new LegacyGraphContext());
	}

	@Override
	public void meet(Projection projection) {
		// The projection's own context may refer to an outer projection's parameter, so it is
		// resolved first and the depth below is computed from the visible context.
		Var caller = projection.getProjectionContext();
		Var visible = historicalOccurrence(caller);
		if (visible != null) {
			projection.setProjectionContext(visible);
			caller = visible;
		}
		String parameter = projection.getInheritedGraphParameter();
		if (parameter != null && caller != null) {
			// Example: a caller at depth 0 makes every occurrence of the parameter depth 1.
			// incrementExact throws ArithmeticException instead of wrapping at Integer.MAX_VALUE.
			Var context = historicalOccurrence(caller, caller,
					Math.incrementExact(caller.getGraphContextDepth()));
			visibleContexts.put(parameter, context);
			// Cleared so that a later visit of this projection does not declare the parameter a
			// second time.
			projection.setInheritedGraphParameter(null);
			try {
				super.meet(projection);
			} finally {
				// Removal in finally keeps the mapping limited to this subtree even if visiting
				// throws.
				visibleContexts.remove(parameter);
			}
			return;
		}
		super.meet(projection);
	}

	@Override
	public void meet(StatementPattern pattern) {
		Var context = historicalOccurrence(pattern.getContextVar());
		if (context != null) {
			pattern.getContextVar().replaceWith(context);
		}
	}

	@Override
	public void meet(ArbitraryLengthPath path) {
		Var context = historicalOccurrence(path.getContextVar());
		if (context != null) {
			path.setContextVar(context);
		}
		// Children are still visited, so patterns inside the path expression get their contexts
		// rewritten too.
		super.meet(path);
	}

	@Override
	public void meet(ZeroLengthPath path) {
		Var context = historicalOccurrence(path.getContextVar());
		if (context != null) {
			path.setContextVar(context);
		}
	}

	@Override
	public void meet(ProjectionElem element) {
		Var context = visibleContexts.get(element.getName());
		if (context != null) {
			// The element is renamed to the context's name and records its depth, so the
			// projection outputs the context in place of the parameter.
			element.setName(context.getName());
			element.setLegacyGraphContextDepth(context.getGraphContextDepth());
		}
		super.meet(element);
	}

	@Override
	public void meet(Lateral lateral) {
		// Outside any declaring projection there is nothing to map, so the inputs are left as they
		// are.
		if (!visibleContexts.isEmpty()) {
			LinkedHashSet<String> ordinaryInputs = new LinkedHashSet<>();
			ArrayList<Lateral.LegacyGraphInput> graphInputs = new ArrayList<>();
			// Example: inputs {x, g}, where g maps to context c at depth 1, give ordinary inputs
			// {x} and the graph input (c, 1).
			for (String name : lateral.getRightInputBindingNames()) {
				Var context = visibleContexts.get(name);
				if (context == null) {
					ordinaryInputs.add(name);
				} else {
					graphInputs.add(new Lateral.LegacyGraphInput(context.getName(), context.getGraphContextDepth()));
				}
			}
			if (!graphInputs.isEmpty()) {
				lateral.setLegacyGraphInputs(ordinaryInputs, graphInputs);
			}
		}
		super.meet(lateral);
	}

	private Var historicalOccurrence(Var original) {
		// Returns null for a null variable or for a name that is not a visible parameter, and
		// callers then leave the node unchanged.
		Var visible = original == null ? null : visibleContexts.get(original.getName());
		return visible == null ? null
				: historicalOccurrence(original, visible, original.getGraphContextDepth());
	}

	private static Var historicalOccurrence(Var original, Var visible, int depth) {
		// Cloned so that each occurrence is a separate node. It takes the given depth and the
		// original's scope-change flag, and everything else comes from the visible context.
		Var occurrence = visible.clone();
		occurrence.setLegacyGraphContextDepth(depth);
		occurrence.setVariableScopeChange(original.isVariableScopeChange());
		return occurrence;
	}
}
