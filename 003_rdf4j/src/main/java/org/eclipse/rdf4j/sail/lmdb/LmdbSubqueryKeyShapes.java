/*
 * Recognizes a subquery projection that passes its names through unchanged over a chain of
 * extensions on a group with exactly one grouping variable. It returns that variable only when the
 * projection also outputs it as an assured binding and no extension or aggregate defines it, and
 * returns null otherwise.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
@InternalUseOnly
public final class LmdbSubqueryKeyShapes {

	private LmdbSubqueryKeyShapes() {
	}

	/**
	 * Recognize a one-row-per-key subquery shape, returning its key variable if safe for LMDB-specific rewrites.
	 *
	 * @param operand relation to inspect
	 * @return key variable, or {@code null}
	 */
	public static String oneRowPerKeyVariable(TupleExpr operand) {
		// Projections that carry a graph parameter or projection context are rejected outright.
		if (!(operand instanceof Projection projection) || !projection.isSubquery()
				|| projection.getInheritedGraphParameter() != null
				|| projection.getProjectionContext() != null) {
			return null;
		}
		for (ProjectionElem element : projection.getProjectionElemList().getElements()) {
			// An alias that differs from its source name would make the outer binding names differ
			// from the group's names.
			if (element.getProjectionAlias()
					.filter(alias -> !alias.equals(element.getName()))
					.isPresent()) {
				return null;
			}
		}

		// Collects the names bound by each extension between the projection and the group.
		Set<String> extended = new HashSet<>();
		TupleExpr current = projection.getArg();
		while (current instanceof Extension) {
			Extension extension = (Extension) current;
			for (ExtensionElem element : extension.getElements()) {
				extended.add(element.getName());
			}
			current = extension.getArg();
		}
		if (!(current instanceof Group)) {
			return null;
		}
		Group group = (Group) current;
		// A single grouping variable gives at most one row per value of that variable.
		if (group.getGroupBindingNames().size() != 1) {
			return null;
		}
		String joinKey = group.getGroupBindingNames().iterator().next();
		// A key that is rebound by an extension or an aggregate no longer holds the grouped value.
		if (extended.contains(joinKey) || group.getAggregateBindingNames().contains(joinKey)) {
			return null;
		}
		if (!projection.getBindingNames().contains(joinKey) || !projection.getAssuredBindingNames().contains(joinKey)) {
			return null;
		}
		return joinKey;
	}
}
