package org.eclipse.rdf4j.query.algebra;

import java.util.Objects;
import java.util.Optional;

/**
 * One projected name: the name in the argument's results, and the name it gets in the projection when that differs.
 */
public class ProjectionElem extends AbstractQueryModelNode {

	private static final long serialVersionUID = 1L;

	private String name;

	private String projectionAlias;

	private int legacyGraphContextDepth;

	private boolean aggregateOperatorInExpression;

	public ProjectionElem(String name) {
		this(name, null);
	}

	public ProjectionElem(String name, String projectionAlias) {
		this.name = Objects.requireNonNull(name);
		this.projectionAlias = projectionAlias;
	}

	/**
	 * The name in the argument's results.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = Objects.requireNonNull(name);
	}

	/**
	 * The name in the projected results, when it differs from {@link #getName()}.
	 */
	public Optional<String> getProjectionAlias() {
		return Optional.ofNullable(projectionAlias);
	}

	public void setProjectionAlias(String projectionAlias) {
		this.projectionAlias = projectionAlias;
	}

	/**
	 * The graph context depth of the enclosing GRAPH variable that this element projects, 0 when it projects none.
	 */
	public int getLegacyGraphContextDepth() {
		return legacyGraphContextDepth;
	}

	public void setLegacyGraphContextDepth(int legacyGraphContextDepth) {
		this.legacyGraphContextDepth = legacyGraphContextDepth;
	}

	/**
	 * Whether the projected value is computed by an aggregate.
	 */
	public boolean hasAggregateOperatorInExpression() {
		return aggregateOperatorInExpression;
	}

	public void setAggregateOperatorInExpression(boolean aggregateOperatorInExpression) {
		this.aggregateOperatorInExpression = aggregateOperatorInExpression;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		return "ProjectionElem \"" + name + "\"" + (projectionAlias == null ? "" : " AS \"" + projectionAlias + "\"");
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProjectionElem elem && name.equals(elem.name)
				&& Objects.equals(projectionAlias, elem.projectionAlias);
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ Objects.hashCode(projectionAlias);
	}

	@Override
	public ProjectionElem clone() {
		return (ProjectionElem) super.clone();
	}
}
