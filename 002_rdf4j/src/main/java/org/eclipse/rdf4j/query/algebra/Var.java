package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;

/**
 * A variable of a query, possibly with a value already bound to it. Anonymous variables stand for blank nodes and
 * path steps that the query text does not name; constant variables stand for the fixed values of a pattern.
 */
public class Var extends AbstractQueryModelNode implements ValueExpr {

	private static final long serialVersionUID = 1L;

	private final String name;

	private Value value;

	private final boolean anonymous;

	private final boolean constant;

	private final boolean bNode;

	private boolean apiInputOrigin;

	private int graphContextDepth;

	public Var(String name) {
		this(name, null, false, false, false);
	}

	private Var(String name, Value value, boolean anonymous, boolean constant, boolean bNode) {
		this.name = name;
		this.value = value;
		this.anonymous = anonymous;
		this.constant = constant;
		this.bNode = bNode;
	}

	public static Var of(String name, boolean anonymous) {
		return new Var(name, null, anonymous, false, false);
	}

	public static Var of(String name, Value value) {
		return new Var(name, value, false, false, false);
	}

	public static Var of(String name, Value value, boolean anonymous, boolean constant) {
		return new Var(name, value, anonymous, constant, false);
	}

	public static Var of(String name, Value value, boolean anonymous, boolean constant, boolean bNode) {
		return new Var(name, value, anonymous, constant, bNode);
	}

	/**
	 * Whether variables are created by this class itself rather than by a replacement factory; always the case in this
	 * program.
	 */
	public static boolean usesBuiltInProvider() {
		return true;
	}

	public String getName() {
		return name;
	}

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
	}

	public boolean hasValue() {
		return value != null;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public boolean isConstant() {
		return constant;
	}

	/**
	 * Whether the variable stands for a blank node written in the query.
	 */
	public boolean isBNode() {
		return bNode;
	}

	/**
	 * Whether the value of this variable was supplied by the caller of the query API, as a binding of the query.
	 */
	public boolean hasApiInputOrigin() {
		return apiInputOrigin;
	}

	/**
	 * A copy of this variable marked as supplied by the caller of the query API.
	 */
	public Var withApiInputOrigin() {
		Var copy = clone();
		copy.apiInputOrigin = true;
		return copy;
	}

	/**
	 * The number of GRAPH scopes that enclose this variable where it was written.
	 */
	public int getGraphContextDepth() {
		return graphContextDepth;
	}

	public void setGraphContextDepth(int graphContextDepth) {
		this.graphContextDepth = graphContextDepth;
	}

	/**
	 * Sets the graph context depth of an occurrence that stands for the graph of an enclosing GRAPH scope carried
	 * into a sub-select.
	 */
	public void setLegacyGraphContextDepth(int graphContextDepth) {
		setGraphContextDepth(graphContextDepth);
	}

	/**
	 * The names of the variables, in order, each once.
	 */
	static Set<String> namesOf(List<Var> vars) {
		Set<String> names = new LinkedHashSet<>();
		for (Var var : vars) {
			names.add(var.getName());
		}
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public String getSignature() {
		StringBuilder text = new StringBuilder("Var (name=").append(name);
		if (value != null) {
			text.append(", value=").append(value);
		}
		if (anonymous) {
			text.append(", anonymous");
		}
		if (constant) {
			text.append(", constant");
		}
		return text.append(')').toString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Var var && Objects.equals(name, var.name) && Objects.equals(value, var.value)
				&& anonymous == var.anonymous && constant == var.constant;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name) ^ Objects.hashCode(value) ^ (anonymous ? 1 : 0);
	}

	@Override
	public Var clone() {
		return (Var) super.clone();
	}
}
