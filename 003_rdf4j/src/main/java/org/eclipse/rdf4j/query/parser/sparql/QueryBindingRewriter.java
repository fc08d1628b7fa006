/*
 * Rewrites a SPARQL query so that some bound variables are written into the text as constants, and
 * the remaining bindings are carried over through SPARQLQueries.withInitialBindings. rewrite
 * parses the query, then inspect walks the tree once and collects three sets: every bound variable
 * the query mentions, those that occur inside VALUES or bindings clauses, and those whose every
 * occurrence passes safeOccurrence. VALUES cells for locally owned names are compared against the
 * supplied bindings, and a conflict aborts the rewrite. Inlined names go to
 * SPARQLVariableSubstitution.substitute, which edits the original string. A query that counts
 * DISTINCT * while still carrying mentioned bindings is rejected unless its pattern passes
 * fixedBindingDomain.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.common.net.ParsedIRI;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAskQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBasicGraphPattern;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBindingSet;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBindingsClause;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBlankNode;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTConstraint;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTConstructQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTCount;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTFalse;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTGraphGraphPattern;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTGraphPatternGroup;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTIRI;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTInlineData;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTNumericLiteral;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTObjectList;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPathAlternative;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPathElt;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPathSequence;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPropertyListPath;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQName;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQueryContainer;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTRDFLiteral;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTSelectQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTTriplesSameSubjectPath;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTTrue;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTVar;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTWhereClause;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;
import org.eclipse.rdf4j.query.parser.sparql.ast.ParseException;
import org.eclipse.rdf4j.query.parser.sparql.ast.SimpleNode;
import org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilder;
import org.eclipse.rdf4j.query.parser.sparql.ast.TokenMgrError;
import org.eclipse.rdf4j.query.parser.sparql.ast.VisitorException;

final class QueryBindingRewriter {
	private QueryBindingRewriter() {
	}

	/**
	 * Null arguments throw NullPointerException. An empty binding set returns the query untouched
	 * without parsing it. Parser and visitor failures are rethrown as MalformedQueryException.
	 */
	static String rewrite(String queryString, BindingSet bindings) {
		Objects.requireNonNull(queryString);
		Objects.requireNonNull(bindings);
		if (bindings.isEmpty()) {
			return queryString;
		}
		try {
			ASTQueryContainer container = SyntaxTreeBuilder.parseQuery(queryString);
			ASTQuery root = container.getQuery();
			Set<String> candidates = new LinkedHashSet<>(bindings.getBindingNames());
			// Only ASK, SELECT and CONSTRUCT queries without a wildcard keep any inlining
			// candidates. For SELECT *, a wildcard CONSTRUCT or any other query form, the set is
			// cleared, so every binding is retained, because replacing a variable by a constant
			// would change what a wildcard projects.
			boolean localPreviousUnknown = (root instanceof ASTAskQuery
					|| root instanceof ASTSelectQuery
					|| root instanceof ASTConstructQuery)
					&& !(root instanceof ASTSelectQuery select && select.getSelect().isWildcard())
					&& !(root instanceof ASTConstructQuery construct && construct.getConstruct().isWildcard());
			if (!localPreviousUnknown) {
				candidates.clear();
			}
			Set<String> mentioned = new LinkedHashSet<>();
			Set<String> locallyOwned = new LinkedHashSet<>();
			inspect(container, root, bindings, candidates, mentioned, locallyOwned, false);
			// Bound names that never appear in the query cannot be substituted, so they fall
			// through to the retained set.
			candidates.retainAll(mentioned);
			if (!locallyOwned.isEmpty()) {
				// This runs before any substitution, so a VALUES row that disagrees with a binding
				// aborts the whole rewrite.
				checkLocalValues(container, bindings, locallyOwned);
			}
			Map<String, String> substitutions = new LinkedHashMap<>();
			MapBindingSet retained = new MapBindingSet();
			// Each binding lands in exactly one place: its escaped text in substitutions, or
			// unchanged in retained.
			for (Binding binding : bindings) {
				if (candidates.contains(binding.getName())) {
					StringBuilder escaped = new StringBuilder();
					SPARQLQueries.appendBindingValue(binding.getValue(), escaped);
					substitutions.put(binding.getName(), escaped.toString());
				} else {
					retained.addBinding(binding);
				}
			}
			// The check only applies when at least one retained binding is mentioned in the query.
			// It is waived when there is no trailing bindings clause and the WHERE pattern has a
			// fixed binding domain.
			if (mentioned.stream().anyMatch(retained::hasBinding)
					&& containsDistinctWildcardCount(container)
					&& !(root.getBindingsClause() == null && fixedBindingDomain(root.getWhereClause()))) {
				throw new UnsupportedOperationException(
						"Unsupported query-binding transport: COUNT(DISTINCT *) observes solution mapping domains");
			}
			// Substitution works on the original query string, not the parsed tree, so tree
			// changes made by checkLocalValues do not reach the output.
			String rewritten = SPARQLVariableSubstitution.substitute(queryString, substitutions);
			return SPARQLQueries.withInitialBindings(rewritten, retained);
		} catch (ParseException | TokenMgrError | VisitorException e) {
			throw new MalformedQueryException(e.getMessage(), e);
		}
	}

	/**
	 * The traversal is pre-order. The local flag is inherited by all descendants, so any variable
	 * anywhere under a VALUES or bindings node is locally owned. A single unsafe occurrence
	 * removes a name from candidates for good, even if its other occurrences are safe.
	 */
	private static void inspect(Node node, ASTQuery root, BindingSet bindings, Set<String> candidates,
			Set<String> mentioned, Set<String> locallyOwned, boolean inLocalValues) {
		boolean local = inLocalValues || node instanceof ASTInlineData || node instanceof ASTBindingsClause;
		if (node instanceof ASTVar var && bindings.hasBinding(var.getName())) {
			String name = var.getName();
			mentioned.add(name);
			if (local) {
				locallyOwned.add(name);
			}
			if (!safeOccurrence(var, root, bindings.getValue(name))) {
				candidates.remove(name);
			}
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			inspect(node.jjtGetChild(i), root, bindings, candidates, mentioned, locallyOwned, local);
		}
	}

	/**
	 * An occurrence is safe only if the value is an IRI, or a literal in object position. The
	 * variable must also sit in an object list or be the first child of its triple or
	 * property-list node. Example: in a top-level `?s :p ?o`, a literal bound to ?o is safe, but
	 * the same literal bound to ?s is not.
	 */
	private static boolean safeOccurrence(ASTVar var, ASTQuery root, Value value) {
		Node parent = var.jjtGetParent();
		boolean object = parent instanceof ASTObjectList;
		boolean subject = (parent instanceof ASTTriplesSameSubjectPath
				|| parent instanceof ASTPropertyListPath)
				&& parent.jjtGetChild(0) == var;
		if (!(value instanceof IRI) && !(object && value instanceof Literal)) {
			return false;
		}
		if (!object && !subject) {
			return false;
		}
		Node candidate = parent;
		// Climbs out of nested object and property lists to reach the enclosing triple block.
		while (candidate instanceof ASTObjectList || candidate instanceof ASTPropertyListPath) {
			candidate = candidate.jjtGetParent();
		}
		// The triple block must sit in a basic graph pattern whose group is the direct child of
		// the WHERE clause. Triples nested in any further group or construct therefore never
		// qualify.
		return candidate instanceof ASTTriplesSameSubjectPath triples
				&& plainPredicates(triples)
				&& triples.jjtGetParent() instanceof ASTBasicGraphPattern graph
				&& graph.jjtGetParent() instanceof ASTGraphPatternGroup group
				&& group.jjtGetParent() == root.getWhereClause();
	}

	/**
	 * The block must have exactly a subject and one property list. Every predicate in the chain
	 * must be a variable or a single, non-inverted path element wrapping one IRI or prefixed name.
	 * Annotations or reifiers anywhere in the chain fail the check.
	 */
	private static boolean plainPredicates(ASTTriplesSameSubjectPath triples) {
		if (triples.jjtGetNumChildren() != 2
				|| !(triples.jjtGetChild(1) instanceof ASTPropertyListPath property)) {
			return false;
		}
		while (property != null) {
			if (property.isAnnotation() || property.getReifier() != null
					|| property.getAnnotation() != null) {
				return false;
			}
			Node verb = property.getVerb();
			if (!(verb instanceof ASTVar)) {
				if (!(verb instanceof ASTPathAlternative alternative)
						|| alternative.jjtGetNumChildren() != 1
						|| !(alternative.jjtGetChild(0) instanceof ASTPathSequence sequence)
						|| sequence.jjtGetNumChildren() != 1
						|| !(sequence.jjtGetChild(0) instanceof ASTPathElt element)
						|| element.isInverse()
						|| element.jjtGetNumChildren() != 1
						|| !(element.jjtGetChild(0) instanceof ASTIRI || element.jjtGetChild(0) instanceof ASTQName)) {
					return false;
				}
			}
			// Follows the chain of property lists joined within the same subject block; the chain
			// ends on null.
			property = property.getNextPropertyList();
		}
		return true;
	}

	/**
	 * True only when the pattern is built solely from filters, simple triple blocks, GRAPH
	 * patterns with such a body, and the group nodes that contain them. Any other node type, or a
	 * null WHERE clause, yields false.
	 */
	private static boolean fixedBindingDomain(Node node) {
		if (node instanceof ASTConstraint) {
			return true;
		}
		if (node instanceof ASTTriplesSameSubjectPath triples) {
			if (!plainPredicates(triples) || !simpleTerm(triples.jjtGetChild(0))) {
				return false;
			}
			// The cast cannot fail here because plainPredicates has already confirmed the second
			// child's type.
			ASTPropertyListPath property = (ASTPropertyListPath) triples.jjtGetChild(1);
			while (property != null) {
				ASTObjectList objects = property.getObjectList();
				for (int i = 0; i < objects.jjtGetNumChildren(); i++) {
					if (!simpleTerm(objects.jjtGetChild(i))) {
						return false;
					}
				}
				property = property.getNextPropertyList();
			}
			return true;
		}
		if (node instanceof ASTGraphGraphPattern graph) {
			// Requires exactly two children and checks only the second.
			return graph.jjtGetNumChildren() == 2 && fixedBindingDomain(graph.jjtGetChild(1));
		}
		if (!(node instanceof ASTWhereClause)
				&& !(node instanceof ASTGraphPatternGroup)
				&& !(node instanceof ASTBasicGraphPattern)) {
			return false;
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			if (!fixedBindingDomain(node.jjtGetChild(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only single variables, IRIs, prefixed names, blank node labels and literals qualify; any
	 * other node type fails.
	 */
	private static boolean simpleTerm(Node node) {
		return node instanceof ASTVar || node instanceof ASTIRI || node instanceof ASTQName
				|| node instanceof ASTBlankNode || node instanceof ASTRDFLiteral
				|| node instanceof ASTNumericLiteral || node instanceof ASTTrue
				|| node instanceof ASTFalse;
	}

	/**
	 * Depth-first search over the whole tree that stops at the first COUNT node that is both
	 * wildcard and DISTINCT.
	 */
	private static boolean containsDistinctWildcardCount(Node node) {
		if (node instanceof ASTCount count && count.isWildcard() && count.isDistinct()) {
			return true;
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			if (containsDistinctWildcardCount(node.jjtGetChild(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The three processors resolve escapes, the base IRI (none given) and prefixes (none
	 * predeclared) in place. After that, TupleExprBuilder can turn VALUES cells into concrete
	 * values.
	 */
	private static void checkLocalValues(ASTQueryContainer container, BindingSet bindings,
			Set<String> locallyOwned) throws VisitorException {
		StringEscapesProcessor.process(container);
		BaseDeclProcessor.process(container, null);
		PrefixDeclProcessor.process(container, Map.of());
		checkLocalValues(container, bindings, locallyOwned, new TupleExprBuilder(SimpleValueFactory.getInstance()));
	}

	/**
	 * Recursion stops at each VALUES or bindings node, because its rows are handled here. Example:
	 * `VALUES ?x { :a }` passes when ?x is bound to the same IRI and throws when ?x is bound to
	 * anything else. An UNDEF cell yields a null expression and also throws.
	 */
	private static void checkLocalValues(Node node, BindingSet bindings, Set<String> locallyOwned,
			TupleExprBuilder builder) throws VisitorException {
		if (node instanceof ASTInlineData || node instanceof ASTBindingsClause) {
			SimpleNode values = (SimpleNode) node;
			List<ASTVar> variables = values.jjtGetChildren(ASTVar.class);
			for (ASTBindingSet row : values.jjtGetChildren(ASTBindingSet.class)) {
				// A row whose cell count differs from the declared variable list is malformed,
				// which also keeps the index i in range below.
				if (row.jjtGetNumChildren() != variables.size()) {
					throw new MalformedQueryException(
							"number of VALUES cells does not match declared variables");
				}
				for (int i = 0; i < variables.size(); i++) {
					String name = variables.get(i).getName();
					if (locallyOwned.contains(name)) {
						Node cell = row.jjtGetChild(i);
						checkAbsoluteValues(cell);
						ValueExpr expression = (ValueExpr) cell.jjtAccept(builder, null);
						if (expression == null
								|| !bindings.getValue(name).equals(builder.getValueForExpr(expression))) {
							throw new UnsupportedOperationException(
									"Unsupported query-binding transport: conflicting or undefined "
											+ "local VALUES binding " + name);
						}
					}
				}
			}
			return;
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			checkLocalValues(node.jjtGetChild(i), bindings, locallyOwned, builder);
		}
	}

	/**
	 * A relative IRI cannot be compared with the bound value, because no base IRI was supplied to
	 * resolve it.
	 */
	private static void checkAbsoluteValues(Node node) {
		if (node instanceof ASTIRI iri && !ParsedIRI.create(iri.getValue()).isAbsolute()) {
			throw new UnsupportedOperationException(
					"Unsupported query-binding transport: local VALUES comparison needs an external base URI");
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			checkAbsoluteValues(node.jjtGetChild(i));
		}
	}
}
