package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;

/**
 * A triple pattern, with an optional context variable, matched against the statements of the dataset. The scope
 * says whether it matches the default graph or the named graphs.
 */
public class StatementPattern extends AbstractQueryModelNode implements TupleExpr {

	private static final long serialVersionUID = 1L;

	/**
	 * The graphs a pattern matches.
	 */
	public enum Scope {
		DEFAULT_CONTEXTS,
		NAMED_CONTEXTS
	}

	private Scope scope;

	private Var subjectVar;

	private Var predicateVar;

	private Var objectVar;

	private Var contextVar;

	private String indexName;

	private Var order;

	public StatementPattern(Var subject, Var predicate, Var object) {
		this(Scope.DEFAULT_CONTEXTS, subject, predicate, object, null);
	}

	public StatementPattern(Scope scope, Var subject, Var predicate, Var object, Var context) {
		this.scope = Objects.requireNonNull(scope);
		setSubjectVar(subject);
		setPredicateVar(predicate);
		setObjectVar(object);
		setContextVar(context);
	}

	public Scope getScope() {
		return scope;
	}

	public void setScope(Scope scope) {
		this.scope = Objects.requireNonNull(scope);
	}

	public Var getSubjectVar() {
		return subjectVar;
	}

	public void setSubjectVar(Var subject) {
		subjectVar = adopt(Objects.requireNonNull(subject));
	}

	public Var getPredicateVar() {
		return predicateVar;
	}

	public void setPredicateVar(Var predicate) {
		predicateVar = adopt(Objects.requireNonNull(predicate));
	}

	public Var getObjectVar() {
		return objectVar;
	}

	public void setObjectVar(Var object) {
		objectVar = adopt(Objects.requireNonNull(object));
	}

	/**
	 * The context variable, or null when the pattern does not name its graph.
	 */
	public Var getContextVar() {
		return contextVar;
	}

	public void setContextVar(Var context) {
		contextVar = adopt(context);
	}

	/**
	 * The variables of the pattern in subject, predicate, object, context order.
	 */
	public List<Var> getVarList() {
		List<Var> vars = new ArrayList<>(4);
		vars.add(subjectVar);
		vars.add(predicateVar);
		vars.add(objectVar);
		if (contextVar != null) {
			vars.add(contextVar);
		}
		return vars;
	}

	/**
	 * The name of the index the planner chose to read this pattern with, or null.
	 */
	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * The variable whose values the results must come in ascending order of, or null.
	 */
	public Var getOrder() {
		return order;
	}

	public void setOrder(Var order) {
		this.order = order;
	}

	/**
	 * The statement position of the order variable, or null when no order is asked or the variable is not in the
	 * pattern.
	 */
	public StatementOrder getStatementOrder() {
		if (order == null) {
			return null;
		}
		if (order.equals(subjectVar)) {
			return StatementOrder.S;
		}
		if (order.equals(predicateVar)) {
			return StatementOrder.P;
		}
		if (order.equals(objectVar)) {
			return StatementOrder.O;
		}
		if (order.equals(contextVar)) {
			return StatementOrder.C;
		}
		return null;
	}

	/**
	 * The variables of this pattern by whose values the source can return the statements that the pattern matches,
	 * given the values that the pattern fixes.
	 */
	public Set<Var> getSupportedOrders(SupportedOrdersSource source) {
		Value subj = subjectVar != null && subjectVar.hasValue() ? subjectVar.getValue() : null;
		Value pred = predicateVar != null && predicateVar.hasValue() ? predicateVar.getValue() : null;
		Value obj = objectVar != null && objectVar.hasValue() ? objectVar.getValue() : null;
		Value ctx = contextVar != null && contextVar.hasValue() ? contextVar.getValue() : null;
		if (subj != null && !(subj instanceof Resource) || pred != null && !(pred instanceof IRI)
				|| ctx != null && !(ctx instanceof Resource)) {
			return Set.of();
		}
		Set<Var> vars = new LinkedHashSet<>();
		for (StatementOrder order : source.getSupportedOrders((Resource) subj, (IRI) pred, obj,
				ctx == null ? new Resource[0] : new Resource[] { (Resource) ctx })) {
			Var var = switch (order) {
			case S -> subjectVar;
			case P -> predicateVar;
			case O -> objectVar;
			case C -> contextVar;
			};
			if (var != null) {
				vars.add(var);
			}
		}
		return vars;
	}

	/**
	 * What can say in which orders it returns the statements that match a pattern.
	 */
	@FunctionalInterface
	public interface SupportedOrdersSource {
		Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts);
	}

	/**
	 * Whether a planner has estimated the number of statements this pattern matches.
	 */
	public boolean isCardinalitySet() {
		return getResultSizeEstimate() >= 0;
	}

	/**
	 * The estimated number of matching statements: the result-size estimate of the pattern.
	 */
	public double getCardinality() {
		return getResultSizeEstimate();
	}

	@Override
	public Set<String> getBindingNames() {
		return Var.namesOf(getVarList());
	}

	/**
	 * Every name of the pattern, except a context variable of a default-graph pattern: the default graph may have no
	 * context.
	 */
	@Override
	public Set<String> getAssuredBindingNames() {
		Set<String> names = getBindingNames();
		if (contextVar != null && scope == Scope.DEFAULT_CONTEXTS) {
			names.remove(contextVar.getName());
			for (Var var : List.of(subjectVar, predicateVar, objectVar)) {
				names.add(var.getName());
			}
		}
		return names;
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (Var var : getVarList()) {
			var.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (subjectVar == current) {
			setSubjectVar((Var) replacement);
		} else if (predicateVar == current) {
			setPredicateVar((Var) replacement);
		} else if (objectVar == current) {
			setObjectVar((Var) replacement);
		} else if (contextVar == current) {
			setContextVar((Var) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return scope == Scope.NAMED_CONTEXTS ? "StatementPattern FROM NAMED" : "StatementPattern";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof StatementPattern pattern && scope == pattern.scope
				&& subjectVar.equals(pattern.subjectVar) && predicateVar.equals(pattern.predicateVar)
				&& objectVar.equals(pattern.objectVar) && Objects.equals(contextVar, pattern.contextVar);
	}

	@Override
	public int hashCode() {
		return Objects.hash(scope, subjectVar, predicateVar, objectVar, contextVar);
	}

	@Override
	public StatementPattern clone() {
		StatementPattern copy = (StatementPattern) super.clone();
		copy.setSubjectVar(subjectVar.clone());
		copy.setPredicateVar(predicateVar.clone());
		copy.setObjectVar(objectVar.clone());
		copy.setContextVar(contextVar == null ? null : contextVar.clone());
		copy.order = order == null ? null : order.clone();
		return copy;
	}
}
