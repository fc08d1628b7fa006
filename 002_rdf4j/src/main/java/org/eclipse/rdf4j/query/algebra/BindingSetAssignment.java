package org.eclipse.rdf4j.query.algebra;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.query.BindingSet;

/**
 * A fixed sequence of binding sets, as written in a VALUES block.
 */
public class BindingSetAssignment extends AbstractQueryModelNode implements TupleExpr {

	private static final long serialVersionUID = 1L;

	/**
	 * Marks a source of binding sets that gives the same rows each time it is iterated.
	 */
	public interface RepeatableBindingSetSource extends Iterable<BindingSet> {
	}

	private Set<String> declaredBindingNames;

	private Iterable<BindingSet> bindingSets;

	/**
	 * The names of the VALUES header, or the names bound in the rows when no header was set.
	 */
	public Set<String> getDeclaredBindingNames() {
		return declaredBindingNames != null ? declaredBindingNames : getPossibleBindingNames();
	}

	public void setDeclaredBindingNames(Set<String> bindingNames) {
		this.declaredBindingNames = new LinkedHashSet<>(bindingNames);
	}

	/**
	 * Whether the names were declared, rather than taken from the rows.
	 */
	public boolean hasExplicitBindingNames() {
		return declaredBindingNames != null;
	}

	public void setBindingNames(Set<String> bindingNames) {
		setDeclaredBindingNames(bindingNames);
	}

	/**
	 * The declared names and every name that a row binds.
	 */
	public Set<String> getPossibleBindingNames() {
		Set<String> names = new LinkedHashSet<>();
		if (declaredBindingNames != null) {
			names.addAll(declaredBindingNames);
		}
		if (bindingSets != null && hasRepeatableBindingSets()) {
			for (BindingSet row : bindingSets) {
				names.addAll(row.getBindingNames());
			}
		}
		return names;
	}

	public Iterable<BindingSet> getBindingSets() {
		return bindingSets;
	}

	public void setBindingSets(Iterable<BindingSet> bindingSets) {
		this.bindingSets = bindingSets;
	}

	/**
	 * Whether the rows can be read more than once: a collection or a repeatable source.
	 */
	public boolean hasRepeatableBindingSets() {
		return bindingSets instanceof Collection || bindingSets instanceof RepeatableBindingSetSource;
	}

	@Override
	public Set<String> getBindingNames() {
		return getDeclaredBindingNames();
	}

	/**
	 * The names that every row binds; none when the rows cannot be read twice.
	 */
	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> names = new LinkedHashSet<>(getBindingNames());
		if (bindingSets == null || !hasRepeatableBindingSets()) {
			return new LinkedHashSet<>();
		}
		for (BindingSet row : bindingSets) {
			names.retainAll(row.getBindingNames());
		}
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		return "BindingSetAssignment " + getBindingNames() + (hasRepeatableBindingSets() ? " " + bindingSets : "");
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BindingSetAssignment assignment
				&& Objects.equals(declaredBindingNames, assignment.declaredBindingNames)
				&& Objects.equals(bindingSets, assignment.bindingSets);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(declaredBindingNames) ^ Objects.hashCode(bindingSets);
	}

	@Override
	public BindingSetAssignment clone() {
		BindingSetAssignment copy = (BindingSetAssignment) super.clone();
		if (declaredBindingNames != null) {
			copy.declaredBindingNames = new LinkedHashSet<>(declaredBindingNames);
		}
		return copy;
	}
}
