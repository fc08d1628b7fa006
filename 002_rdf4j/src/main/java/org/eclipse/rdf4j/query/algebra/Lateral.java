package org.eclipse.rdf4j.query.algebra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A join whose right argument is evaluated once per result of the left argument, seeing only the declared input names
 * of the left result. Inputs that carry the graph of an enclosing GRAPH scope into a sub-select are kept apart, with
 * the depth of that scope.
 */
public class Lateral extends BinaryTupleOperator {

	private static final long serialVersionUID = 1L;

	/**
	 * An input that carries the graph of an enclosing GRAPH scope: the name of its graph variable and the scope depth.
	 */
	public record LegacyGraphInput(String name, int graphContextDepth) implements Serializable {
	}

	private Set<String> ordinaryInputs;

	private List<LegacyGraphInput> legacyGraphInputs = List.of();

	public Lateral(TupleExpr leftArg, TupleExpr rightArg, Set<String> rightInputBindingNames) {
		super(leftArg, rightArg);
		this.ordinaryInputs = new LinkedHashSet<>(rightInputBindingNames);
	}

	/**
	 * The names of the left result that the right argument reads, graph inputs included.
	 */
	public Set<String> getRightInputBindingNames() {
		Set<String> names = new LinkedHashSet<>(ordinaryInputs);
		for (LegacyGraphInput input : legacyGraphInputs) {
			names.add(input.name());
		}
		return Collections.unmodifiableSet(names);
	}

	public List<LegacyGraphInput> getLegacyGraphInputs() {
		return legacyGraphInputs;
	}

	/**
	 * Splits the inputs into ordinary names and graph inputs.
	 */
	public void setLegacyGraphInputs(Collection<String> ordinaryInputs, List<LegacyGraphInput> graphInputs) {
		this.ordinaryInputs = new LinkedHashSet<>(ordinaryInputs);
		this.legacyGraphInputs = List.copyOf(graphInputs);
	}

	/**
	 * Turns the graph input of the given name and depth into the ordinary input {@code replacement}.
	 *
	 * @return whether there was such a graph input
	 */
	public boolean lowerLegacyGraphInput(String name, int graphContextDepth, String replacement) {
		List<LegacyGraphInput> kept = new ArrayList<>(legacyGraphInputs);
		if (!kept.remove(new LegacyGraphInput(name, graphContextDepth))) {
			return false;
		}
		legacyGraphInputs = List.copyOf(kept);
		ordinaryInputs.add(replacement);
		return true;
	}

	@Override
	public String getSignature() {
		return "Lateral " + getRightInputBindingNames();
	}

	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> names = new LinkedHashSet<>(leftArg.getAssuredBindingNames());
		names.addAll(rightArg.getAssuredBindingNames());
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && ordinaryInputs.equals(((Lateral) other).ordinaryInputs)
				&& legacyGraphInputs.equals(((Lateral) other).legacyGraphInputs);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ ordinaryInputs.hashCode();
	}

	@Override
	public Lateral clone() {
		Lateral copy = (Lateral) super.clone();
		copy.ordinaryInputs = new LinkedHashSet<>(ordinaryInputs);
		return copy;
	}
}
