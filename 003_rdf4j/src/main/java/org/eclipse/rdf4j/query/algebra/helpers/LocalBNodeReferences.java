/*
 * Finds the blank node ids that a query model tree's values refer to, using an explicit stack and
 * skipping everything under Service nodes. The private scan drives one visitor: it stamps each
 * node, has a second visitor gather the node's direct children, and pushes those children so they
 * come off the stack in tree order. Var, ValueConstant and BindingSetAssignment nodes pass their
 * values through value and scalar. collect returns only the ids, while analyze also keeps the
 * ordered identity stamps and the values of API-supplied variables. forPreparation runs a cheaper
 * check first and can return a shared empty result instead.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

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
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope.IdentityStamp;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

@InternalUseOnly
public final class LocalBNodeReferences {

	/**
	 * Shared empty result returned by forPreparation; knownIds recognises it by identity and
	 * returns an empty set at once.
	 */
	private static final Analysis NO_REFERENCES = new Analysis(Set.of(), List.of(), List.of());

	private LocalBNodeReferences() {
	}

	/**
	 * Passes null lists, so scan records no stamps and no runtime values, and only ids of
	 * non-remote blank nodes come back.
	 */
	public static Set<String> collect(final QueryModelNode expression) {
		return scan(expression, null, null);
	}

	public record Analysis(Set<String> ids, List<IdentityStamp> structure, List<Value> runtimeValues) {

		public Analysis(final Set<String> ids, final List<IdentityStamp> structure) {
			this(ids, structure, List.of());
		}

		public Analysis {
			ids = Set.copyOf(ids);
			structure = List.copyOf(structure);
			runtimeValues = List.copyOf(runtimeValues);
		}

		public Set<String> knownIds() {
			return knownIds(bnode -> true);
		}

		/**
		 * Adds to ids the state of each stamp whose identity is a blank node that include accepts.
		 * For blank nodes that state is the id, so this can add RemoteBNode ids that ids leaves
		 * out. API-supplied blank nodes stay out, because stampValueRoot gives them a null state.
		 */
		public Set<String> knownIds(Predicate<BNode> include) {
			if (this == NO_REFERENCES) {
				return Set.of();
			}
			Set<String> result = new HashSet<>(ids);
			for (var stamp : structure) {
				if (stamp.identity() instanceof BNode bnode && stamp.state() != null && include.test(bnode)) {
					result.add(stamp.state());
				}
			}
			return Set.copyOf(result);
		}
	}

	public static Analysis analyze(final QueryModelNode expression) {
		List<IdentityStamp> structure = new ArrayList<>();
		List<Value> runtimeValues = new ArrayList<>();
		Set<String> ids = scan(expression, structure, runtimeValues);
		return new Analysis(ids, structure, runtimeValues);
	}

	/**
	 * When roles may be inherited, the full analysis always runs. Otherwise every node outside
	 * Service subtrees is checked, and the full analysis runs as soon as one of the listed node
	 * kinds or a blank node or triple term value appears. A tree with none of these gets
	 * NO_REFERENCES.
	 */
	public static Analysis forPreparation(final QueryModelNode expression, final boolean mayInheritRoles) {
		if (mayInheritRoles) {
			return analyze(expression);
		}
		if (expression == null) {
			return NO_REFERENCES;
		}

		ArrayDeque<QueryModelNode> pending = new ArrayDeque<>();
		AbstractQueryModelVisitor<RuntimeException> collector = new AbstractQueryModelVisitor<>() {

			@Override
			protected void meetNode(QueryModelNode node) {
				pending.addLast(node);
			}
		};

		pending.addLast(expression);
		while (!pending.isEmpty()) {
			QueryModelNode node = pending.removeLast();
			// Service nodes and everything below them are skipped.
			if (node instanceof Service) {
				continue;
			}
			if (node instanceof BindingSetAssignment
					|| node instanceof Var && node.getClass() != Var.class
					|| node instanceof ValueConstant && node.getClass() != ValueConstant.class) {
				// Inline binding rows and custom node subclasses need the full analysis.
				return analyze(expression);
			}
			Value value = node instanceof Var var ? var.getValue()
					: node instanceof ValueConstant constant ? constant.getValue() : null;
			if (value instanceof BNode || value instanceof TripleTerm) {
				return analyze(expression);
			}
			node.visitChildren(collector);
		}
		return NO_REFERENCES;
	}

	private static Set<String> scan(
			final QueryModelNode expression,
			final List<IdentityStamp> structure,
			final List<Value> runtimeValues) {
		Set<String> ids = new HashSet<>();
		if (expression == null) {
			return Set.of();
		}

		ArrayDeque<QueryModelNode> pending = new ArrayDeque<>();
		List<QueryModelNode> children = new ArrayList<>();
		// Collects only direct children, because this meetNode does not call super and so
		// grandchildren are never reached.
		AbstractQueryModelVisitor<RuntimeException> childCollector = new AbstractQueryModelVisitor<>() {

			@Override
			protected void meetNode(QueryModelNode node) {
				children.add(node);
			}
		};

		AbstractQueryModelVisitor<RuntimeException> scanner = new AbstractQueryModelVisitor<>() {

			private void stamp(Object identity, String state) {
				if (structure != null) {
					structure.add(new IdentityStamp(identity, state));
				}
			}

			@Override
			protected void meetNode(QueryModelNode node) {
				stamp(node, null);
				children.clear();
				node.visitChildren(childCollector);
				// Children are pushed last-first so that removeLast yields them in their original
				// order. For children a, b, c the stack gets c, b, a, and a is scanned next, which
				// keeps the stamps in pre-order.
				for (int i = children.size() - 1; i >= 0; i--) {
					pending.addLast(children.get(i));
				}
			}

			@Override
			public void meet(Service node) {
				// The contents of a Service are not scanned.
				stamp(node, null);
			}

			@Override
			public void meet(Var node) {
				boolean apiInput = node.hasApiInputOrigin();
				// The state joins the constant flag and the API-input flag, for example
				// "true:false" for a constant not supplied through the API.
				stamp(node, node.isConstant() + ":" + apiInput);
				Value value = node.getValue();
				if (apiInput) {
					if (value != null) {
						if (runtimeValues != null) {
							// API-supplied values are kept as runtime values and contribute no ids.
							runtimeValues.add(value);
						}
						stampValueRoot(value);
					}
				} else {
					value(value);
				}
			}

			@Override
			public void meet(ValueConstant node) {
				stamp(node, null);
				value(node.getValue());
			}

			@Override
			public void meet(BindingSetAssignment node) {
				// Binding sets that are not repeatable are stamped only as a whole; their values
				// are neither scanned nor added to ids.
				stamp(node, Boolean.toString(node.hasRepeatableBindingSets()));
				if (node.getBindingSets() != null) {
					stamp(node.getBindingSets(), null);
				}
				if (node.hasRepeatableBindingSets() && node.getBindingSets() != null) {
					for (var bindingSet : node.getBindingSets()) {
						if (structure == null) {
							for (Binding binding : bindingSet) {
								value(binding.getValue());
							}
							continue;
						}
						stamp(bindingSet, null);
						// Names are sorted so that the stamp order does not depend on the binding
						// set's iteration order.
						Object[] namesArray = bindingSet.getBindingNames().toArray();
						Arrays.sort(namesArray);
						for (Object nameObject : namesArray) {
							String name = (String) nameObject;
							stamp(bindingSet, name);
							Value v = bindingSet.getValue(name);
							value(v);
						}
					}
				}
			}

			private void value(Value value) {
				if (value == null) {
					return;
				}
				// Anything that is not a triple term, or that is also a blank node, counts as one
				// value; triple terms are expanded into subject, predicate and object.
				if (!(value instanceof TripleTerm) || value instanceof BNode) {
					scalar(value);
					return;
				}
				ArrayDeque<Value> pendingValues = new ArrayDeque<>();
				// An identity set, so each value object is scanned only once even when it appears
				// at several places inside nested triple terms.
				Set<Value> seen = Collections.newSetFromMap(new IdentityHashMap<>());
				pendingValues.add(value);
				while (!pendingValues.isEmpty()) {
					Value next = pendingValues.removeLast();
					if (!seen.add(next)) {
						continue;
					}
					scalar(next);
					if (next instanceof TripleTerm triple && !(next instanceof BNode)) {
						pendingValues.add(triple.getSubject());
						pendingValues.add(triple.getPredicate());
						pendingValues.add(triple.getObject());
					}
				}
			}

			private void scalar(Value value) {
				if (value instanceof BNode bnode) {
					String id = bnode.getID();
					// RemoteBNode ids are kept out of ids but are still stamped with their id, and
					// knownIds can pick them up from there.
					if (!(value instanceof RemoteBNode)) {
						ids.add(id);
					}
					stamp(value, id);
				} else {
					stamp(value, null);
				}
			}

			private void stampValueRoot(Value value) {
				stamp(value, null);
			}
		};

		pending.addLast(expression);
		while (!pending.isEmpty()) {
			pending.removeLast().visit(scanner);
		}
		return Set.copyOf(ids);
	}
}
