/*
 * Gathers the blank-node ids held in a query model tree and, for analyze, an ordered list of
 * identity stamps for each scanned node and value plus the values that came from API input. scan
 * walks the tree depth first with an explicit stack, collecting each node's direct children and
 * pushing them in reverse so they pop in source order. Service nodes are stamped but their
 * children are never queued, so nothing below a service is scanned. collect passes null lists,
 * which turns off stamping and runtime-value recording and returns only the ids.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/**
 * Collects local blank-node identities without crossing service boundaries.
 */
@InternalUseOnly
public final class LocalBNodeReferences {

	private LocalBNodeReferences() {
	}

	public static Set<String> collect(QueryModelNode expression) {
		return scan(expression, null, null);
	}

	/**
	 * Local blank-node ids of an expression, the identity stamps of its scanned nodes and values, and the values
	 * supplied through API input.
	 */
	public record Analysis(Set<String> ids, List<BlankNodeAllocationScope.IdentityStamp> structure, List<Value> runtimeValues) {
		public Analysis(Set<String> ids, List<BlankNodeAllocationScope.IdentityStamp> structure) {
			this(ids, structure, List.of());
		}

		public Analysis {
			ids = Set.copyOf(ids);
			structure = List.copyOf(structure);
			runtimeValues = List.copyOf(runtimeValues);
		}

		/**
		 * Adds the stamp states of blank-node values, which are their ids; this picks up
		 * RemoteBNode ids that scan keeps out of ids, but not API-supplied blank nodes, whose root
		 * stamp has no state.
		 */
		public Set<String> knownIds() {
			Set<String> known = new HashSet<>(ids);
			for (BlankNodeAllocationScope.IdentityStamp stamp : structure) {
				if (stamp.identity() instanceof BNode && stamp.state() != null) {
					known.add(stamp.state());
				}
			}
			return Set.copyOf(known);
		}
	}

	public static Analysis analyze(QueryModelNode expression) {
		List<BlankNodeAllocationScope.IdentityStamp> structure = new ArrayList<>();
		List<Value> runtimeValues = new ArrayList<>();
		return new Analysis(scan(expression, structure, runtimeValues), structure, runtimeValues);
	}

	private static Set<String> scan(QueryModelNode expression,
			List<BlankNodeAllocationScope.IdentityStamp> structure, List<Value> runtimeValues) {
		Set<String> ids = new HashSet<>();
		if (expression != null) {
			// An explicit work stack is used instead of recursive visitors, so deeply nested trees do not exhaust
			// the call stack.
			ArrayDeque<QueryModelNode> pendingNodes = new ArrayDeque<>();
			// Reused for every node: childCollector's meetNode only records and does not descend,
			// so the list holds one node's children until meetNode moves them onto the stack.
			List<QueryModelNode> directChildren = new ArrayList<>();
			AbstractQueryModelVisitor<RuntimeException> childCollector = new AbstractQueryModelVisitor<>() {
				@Override
				protected void meetNode(QueryModelNode child) {
					directChildren.add(child);
				}
			};
			AbstractQueryModelVisitor<RuntimeException> scanner = new AbstractQueryModelVisitor<>() {

				private void stamp(Object identity, String state) {
					if (structure != null) {
						structure.add(new BlankNodeAllocationScope.IdentityStamp(identity, state));
					}
				}

				@Override
				protected void meetNode(QueryModelNode node) {
					stamp(node, null);
					directChildren.clear();
					node.visitChildren(childCollector);
					// Pushing children last-first makes removeLast pop the first child next,
					// giving pre-order; children [a, b] are pushed b then a, so a is scanned
					// first.
					for (int i = directChildren.size() - 1; i >= 0; i--) {
						pendingNodes.addLast(directChildren.get(i));
					}
				}

				@Override
				public void meet(Service service) {
					stamp(service, null);
				}

				@Override
				public void meet(Var variable) {
					// The variable's stamp state joins its constant flag and API-origin flag, for
					// example "true:false" for a constant not supplied through the API.
					boolean apiInputOrigin = variable.hasApiInputOrigin();
					// An API-supplied value is recorded as a runtime value and stamped only as a root; any other
					// value is scanned for blank nodes.
					stamp(variable, variable.isConstant() + ":" + apiInputOrigin);
					Value variableValue = variable.getValue();
					if (apiInputOrigin) {
						if (variableValue != null) {
							if (runtimeValues != null) {
								runtimeValues.add(variableValue);
							}
							stampValueRoot(variableValue);
						}
					} else {
						value(variableValue);
					}
				}

				@Override
				public void meet(ValueConstant constant) {
					stamp(constant, null);
					value(constant.getValue());
				}

				@Override
				public void meet(BindingSetAssignment assignment) {
					// Rows are scanned only when the binding sets are repeatable; otherwise only
					// the assignment and its collection object are stamped.
					stamp(assignment, Boolean.toString(assignment.hasRepeatableBindingSets()));
					if (assignment.getBindingSets() != null) {
						stamp(assignment.getBindingSets(), null);
					}
					if (assignment.hasRepeatableBindingSets() && assignment.getBindingSets() != null) {
						for (BindingSet row : assignment.getBindingSets()) {
							// Without stamp recording, the row's values are scanned in iteration
							// order, since order matters only for the stamps.
							if (structure == null) {
								for (Binding binding : row) {
									value(binding.getValue());
								}
								continue;
							}
							stamp(row, null);
							// Stamp values in binding-name order, independent of the row's representation.
							List<String> names = new ArrayList<>(row.getBindingNames());
							Collections.sort(names);
							for (String name : names) {
								stamp(row, name);
								value(row.getValue(name));
							}
						}
					}
				}

				private void value(Value value) {
					if (value == null) {
						return;
					}
					// Triple terms are expanded iteratively into subject, predicate and object, so
					// nested triples of any depth are reached without recursion.
					if (value instanceof TripleTerm && !(value instanceof BNode)) {
						ArrayDeque<Value> pending = new ArrayDeque<>();
						// Object identity is used only as traversal state to avoid duplicate or cyclic expansion.
						Set<Value> visited = Collections.newSetFromMap(new IdentityHashMap<>());
						pending.add(value);
						while (!pending.isEmpty()) {
							Value next = pending.removeLast();
							if (!visited.add(next)) {
								continue;
							}
							scalar(next);
							if (next instanceof TripleTerm triple && !(next instanceof BNode)) {
								pending.add(triple.getSubject());
								pending.add(triple.getPredicate());
								pending.add(triple.getObject());
							}
						}
					} else {
						scalar(value);
					}
				}

				private void scalar(Value value) {
					if (value instanceof BNode blank) {
						String id = blank.getID();
						// A remote blank node is stamped with its id but kept out of the local id
						// set.
						if (!(value instanceof RemoteBNode)) {
							ids.add(id);
						}
						stamp(value, id);
					} else {
						stamp(value, null);
					}
				}

				private void stampValueRoot(Value value) {
					// Stamps only the value itself, without descending into it.
					stamp(value, null);
				}
			};
			pendingNodes.addLast(expression);
			while (!pendingNodes.isEmpty()) {
				pendingNodes.removeLast().visit(scanner);
			}
		}
		// Returns an unmodifiable copy, which is empty for a null expression.
		return Set.copyOf(ids);
	}

}
