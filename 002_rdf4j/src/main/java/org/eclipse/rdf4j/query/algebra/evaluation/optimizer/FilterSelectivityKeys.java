/*
 * Builds lookup keys for filter and pattern selectivity. A pattern key combines a bitmask of which
 * subject, predicate and object slots are constants with a predicate key from PatternKeys. A
 * structural filter key is a bracketed string of node signatures. A template key replaces each
 * variable by its slot in one base pattern, or by OUTER, and each constant by its kind. Origin
 * patterns, condition variables and local roles are cached as query-model metadata under private
 * identity keys, so repeated calls on unchanged nodes skip re-collection.
 * patternLocalBaseForFilter finds the single origin pattern a condition touches, which
 * filterTemplateKeyFor then takes as its role source.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.StatementPatternCollector;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

public final class FilterSelectivityKeys {
	/**
	 * Each metadata key is a distinct private Object, so only this class can read or overwrite
	 * these cache entries.
	 */
	private static final Object FILTER_ORIGIN_PATTERNS_KEY = new Object();
	private static final Object FILTER_CONDITION_VARS_KEY = new Object();
	private static final Object PATTERN_LOCAL_ROLES_KEY = new Object();
	private FilterSelectivityKeys() {
	}

	/**
	 * Returns a canonical selectivity-pattern key for {@code sp}. Shape-equivalent patterns over different variable
	 * names or ContextScope share a key.
	 */
	public static PatternKey patternKeyFor(StatementPattern sp) {
		if (sp == null) {
			return null;
		}
		// Bits are subject 4, predicate 2, object 1; the context slot is not counted. For example,
		// a constant subject and predicate with a variable object gives 0b110, which is 6.
		int mask = 0;
		if (isBound(sp.getSubjectVar())) {
			mask |= 0b100;
		}
		if (isBound(sp.getPredicateVar())) {
			mask |= 0b010;
		}
		if (isBound(sp.getObjectVar())) {
			mask |= 0b001;
		}

		Var predVar = sp.getPredicateVar();
		IRI predicate = null;
		if (predVar != null && predVar.hasValue() && predVar.getValue() instanceof IRI) {
			predicate = (IRI) predVar.getValue();
		}
		Var objVar = sp.getObjectVar();
		Value objectValue = (objVar != null && objVar.hasValue())
				? objVar.getValue()
				: null;

		// The predicate is null unless the predicate slot holds a constant IRI, and the object
		// value is null unless the object slot is bound; both go to PatternKeys, so patterns that
		// differ only in variable names get equal keys.
		IRI statsPredicate = PatternKeys.predicateKey(predicate, objectValue);
		return new PatternKey(statsPredicate, mask);
	}

	/**
	 * Returns a structural key for {@code condition}, built from the node signatures of the expression tree.
	 */
	public static String filterKeyFor(ValueExpr condition) {
		if (condition == null) {
			// A null condition yields the "<null>" sentinel, so this method never returns null.
			return "<null>";
		}
		StringBuilder sb = new StringBuilder(64);
		appendStructuralKey(condition, sb);
		return sb.toString();
	}

	/**
	 * Appends the signature of {@code node} into {@code sb}, followed by the keys of its children in brackets when it
	 * has any.
	 */
	private static void appendStructuralKey(QueryModelNode node, StringBuilder sb) {
		if (node == null) {
			sb.append("<null>");
			return;
		}
		sb.append(node.getSignature());
		// The '[' is appended before knowing whether any child exists and is truncated away if
		// none is visited. A leaf Var therefore yields just its signature, while an And yields its
		// signature followed by [left,right].
		int bracketStart = sb.length();
		sb.append('[');
		StructuralKeyVisitor visitor = new StructuralKeyVisitor(sb);
		node.visitChildren(visitor);
		if (visitor.first) {
			sb.setLength(bracketStart);
		} else {
			sb.append(']');
		}
	}

	/**
	 * Every child reaches meetNode through the visitor's default meet methods and recurses through
	 * appendStructuralKey, not through the visitor, so each nesting level gets its own brackets.
	 * The first child is written without a leading comma.
	 */
	private static final class StructuralKeyVisitor extends AbstractQueryModelVisitor<RuntimeException> {
		private final StringBuilder sb;
		private boolean first = true;

		private StructuralKeyVisitor(StringBuilder sb) {
			this.sb = sb;
		}

		@Override
		protected void meetNode(QueryModelNode node) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			appendStructuralKey(node, sb);
		}
	}

	/**
	 * Returns a logical filter template key that abstracts pattern-local variable names while preserving local variable
	 * identity and outer-scope vs pattern-local distinction.
	 */
	public static String filterTemplateKeyFor(ValueExpr condition, StatementPattern patternLocalBase) {
		// A null result means no template exists, and callers cannot key on it.
		if (condition == null || patternLocalBase == null) {
			return null;
		}
		return templateKey(condition, localRoles(patternLocalBase));
	}

	/**
	 * A nonzero mask is prefixed so that the same filter over different locally bound components
	 * gets different keys; mask 5 with key K gives "ctx:5:K". A zero mask or a null key passes
	 * through unchanged.
	 */
	public static String qualifyFilterKey(String filterKey, int localBoundComponentMask) {
		if (filterKey == null || localBoundComponentMask == 0) {
			return filterKey;
		}
		return "ctx:" + localBoundComponentMask + ":" + filterKey;
	}

	/**
	 * Returns the unique StatementPattern underneath {@code filter} that the filter's condition actually references,
	 * or {@code null} when the filter's arg contains zero or multiple variable-sharing base patterns.
	 */
	public static StatementPattern patternLocalBaseForFilter(Filter filter) {
		if (filter == null || filter.getCondition() == null || filter.getArg() == null) {
			return null;
		}

		// Returns null both when no origin pattern shares a variable with the condition and when
		// more than one does.
		Set<StatementPattern> patterns = originPatternsForFilter(filter);
		StatementPattern match = null;
		for (StatementPattern sp : patterns) {
			if (!conditionIntersectsPattern(filter.getCondition(), sp)) {
				continue;
			}
			// A second intersecting pattern makes the base ambiguous, so null is returned at once.
			if (match != null) {
				return null;
			}
			match = sp;
		}
		return match;
	}

	/**
	 * Cached enumeration of all StatementPatterns under {@code filter}'s arg. The cache is reused only while the
	 * filter still has the same arg.
	 */
	public static Set<StatementPattern> originPatternsForFilter(Filter filter) {
		if (filter == null || filter.getArg() == null) {
			return Collections.emptySet();
		}
		QueryModelNode arg = filter.getArg();
		Object cached = filter.getQueryModelMetadata(FILTER_ORIGIN_PATTERNS_KEY);
		// The cache is valid only while the arg is the same object; replacing the arg forces a
		// recount. On a hit the cached set instance itself is returned.
		if (cached instanceof OriginPatternsCache cache && cache.arg() == arg) {
			return cache.patterns();
		}
		// An identity-based set keeps structurally equal patterns at different places in the tree
		// as separate entries.
		Set<StatementPattern> patterns = Collections.newSetFromMap(new IdentityHashMap<>());
		patterns.addAll(StatementPatternCollector.process(arg));
		filter.setQueryModelMetadata(FILTER_ORIGIN_PATTERNS_KEY, new OriginPatternsCache(arg, patterns));
		return patterns;
	}

	/**
	 * {@code true} when at least one variable named in {@code condition} is bound by {@code pattern}.
	 */
	public static boolean conditionIntersectsPattern(ValueExpr condition, StatementPattern pattern) {
		if (condition == null || pattern == null) {
			return false;
		}
		Set<String> conditionVars = conditionVars(condition);
		if (conditionVars.isEmpty()) {
			return false;
		}
		Set<String> patternVars = pattern.getBindingNames();
		if (patternVars.isEmpty()) {
			return false;
		}
		// Returns true on the first shared name. A condition with no variables, or a pattern with
		// no binding names, never intersects.
		for (String v : conditionVars) {
			if (patternVars.contains(v)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBound(Var v) {
		return v != null && v.hasValue();
	}

	private static Set<String> conditionVars(ValueExpr condition) {
		// The variable-name set is cached on the condition node itself, so later calls for the
		// same condition skip the collector walk.
		Object cached = condition.getQueryModelMetadata(FILTER_CONDITION_VARS_KEY);
		if (cached instanceof Set<?>) {
			@SuppressWarnings("unchecked")
			Set<String> vars = (Set<String>) cached;
			return vars;
		}
		Set<String> vars = VarNameCollector.process(condition);
		condition.setQueryModelMetadata(FILTER_CONDITION_VARS_KEY, vars);
		return vars;
	}

	/**
	 * Returns the intra-pattern role assignment for {@code pattern}: S/P/O/C slots that hold a named variable map to
	 * {@code LOCAL_S}/{@code LOCAL_P}/{@code LOCAL_O}/{@code LOCAL_C} respectively. A variable that appears in more
	 * than one slot gets {@code null} (unstable role — caller must treat as non-canonicalizable).
	 */
	private static Map<String, String> localRoles(StatementPattern pattern) {
		Object cached = pattern.getQueryModelMetadata(PATTERN_LOCAL_ROLES_KEY);
		if (cached instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, String> roles = (Map<String, String>) cached;
			return roles;
		}
		// Slots are registered in S, P, O, C order. For example, ?x in both subject and object
		// first gets LOCAL_S, and the object slot then sees a conflict and stores null.
		Map<String, String> roles = new HashMap<>(4);
		registerLocalRole(roles, pattern.getSubjectVar(), "LOCAL_S");
		registerLocalRole(roles, pattern.getPredicateVar(), "LOCAL_P");
		registerLocalRole(roles, pattern.getObjectVar(), "LOCAL_O");
		registerLocalRole(roles, pattern.getContextVar(), "LOCAL_C");
		pattern.setQueryModelMetadata(PATTERN_LOCAL_ROLES_KEY, roles);
		return roles;
	}

	private record OriginPatternsCache(QueryModelNode arg, Set<StatementPattern> patterns) {
	}

	private static void registerLocalRole(Map<String, String> roles, Var var, String role) {
		// Constant slots and unnamed variables get no role, so such names later resolve to OUTER.
		if (var == null || var.hasValue() || var.getName() == null) {
			return;
		}
		// On first sight, put returns null because the key was absent, so no conflict is found.
		// Once a name is already null it stays null, because null never counts as a conflicting
		// existing role.
		String existing = roles.containsKey(var.getName()) ? roles.get(var.getName())
				: roles.put(var.getName(), role);
		if (existing != null && !existing.equals(role)) {
			// a variable that maps to two different positions is not canonicalizable
			roles.put(var.getName(), null);
		}
	}

	/**
	 * Null means the condition cannot be templated, and a null from any sub-expression propagates
	 * to the top. Only the node types listed below are accepted; Exists, CompareAny, CompareAll
	 * and unknown nodes are rejected.
	 */
	private static String templateKey(ValueExpr condition, Map<String, String> localRoles) {
		if (condition instanceof Exists || condition instanceof CompareAny || condition instanceof CompareAll) {
			return null;
		}
		if (condition instanceof And and) {
			return commutative("AND", templateKey(and.getLeftArg(), localRoles), templateKey(and.getRightArg(),
					localRoles));
		}
		if (condition instanceof Or or) {
			return commutative("OR", templateKey(or.getLeftArg(), localRoles), templateKey(or.getRightArg(), localRoles));
		}
		if (condition instanceof SameTerm sameTerm) {
			return commutative("SAMETERM", templateKey(sameTerm.getLeftArg(), localRoles), templateKey(sameTerm
					.getRightArg(), localRoles));
		}
		if (condition instanceof Compare compare) {
			// Only equality is templated; ordering comparisons such as < or >= make the whole
			// condition non-templatable.
			if (compare.getOperator() != Compare.CompareOp.EQ) {
				return null;
			}
			return commutative("EQ", templateKey(compare.getLeftArg(), localRoles), templateKey(compare.getRightArg(),
					localRoles));
		}
		if (condition instanceof ListMemberOperator listMember) {
			return listMemberTemplateKey(listMember, localRoles);
		}
		if (condition instanceof FunctionCall fn) {
			List<String> args = new ArrayList<>(fn.getArgs().size());
			for (ValueExpr arg : fn.getArgs()) {
				String argKey = templateKey(arg, localRoles);
				if (argKey == null) {
					return null;
				}
				args.add(argKey);
			}
			// Function arguments keep their order because a function is not assumed to be
			// commutative; the function URI stays exact.
			return "FN:" + fn.getURI() + "(" + String.join(",", args) + ")";
		}
		if (condition instanceof Str str) {
			String argKey = templateKey(str.getArg(), localRoles);
			return argKey == null ? null : "STR(" + argKey + ")";
		}
		if (condition instanceof ValueConstant valueConstant) {
			return constantTemplateKey(valueConstant.getValue());
		}
		if (condition instanceof Var variable) {
			return varTemplateKey(variable, localRoles);
		}
		return null;
	}

	private static String commutative(String operator, String left, String right) {
		if (left == null || right == null) {
			return null;
		}
		// Operands are ordered lexicographically so that swapped arguments produce one key.
		// EQ(?outer, ?s) with ?s in subject becomes EQ(LOCAL_S,OUTER), because "LOCAL_S" sorts
		// before "OUTER".
		return left.compareTo(right) <= 0
				? operator + "(" + left + "," + right + ")"
				: operator + "(" + right + "," + left + ")";
	}

	private static String listMemberTemplateKey(ListMemberOperator operator, Map<String, String> localRoles) {
		List<ValueExpr> arguments = operator.getArguments();
		// The first argument is the tested member and the rest are the list, so at least one list
		// element is required.
		if (arguments.size() < 2) {
			return null;
		}
		String member = templateKey(arguments.getFirst(), localRoles);
		if (member == null) {
			return null;
		}
		List<String> values = new ArrayList<>(arguments.size() - 1);
		for (int i = 1; i < arguments.size(); i++) {
			String value = templateKey(arguments.get(i), localRoles);
			if (value == null) {
				return null;
			}
			values.add(value);
		}
		// Sorting makes list order irrelevant. ?o IN (1, 2, 3) with ?o as object gives
		// IN(LOCAL_O,COUNT:2-4,CONST:LIT:numeric,CONST:LIT:numeric,CONST:LIT:numeric).
		values.sort(null);
		return "IN(" + member + ",COUNT:" + listSizeBucket(arguments.size() - 1) + "," + String.join(",", values)
				+ ")";
	}

	/**
	 * The buckets are 1 or fewer, 2 to 4, 5 to 16, and 17 or more; 0 cannot occur here because the
	 * caller requires at least one element.
	 */
	private static String listSizeBucket(int size) {
		if (size <= 1) {
			return "1";
		}
		if (size <= 4) {
			return "2-4";
		}
		if (size <= 16) {
			return "5-16";
		}
		return "17+";
	}

	private static String varTemplateKey(Var variable, Map<String, String> localRoles) {
		// A variable bound to a value is keyed like the constant it holds.
		if (variable.hasValue()) {
			return constantTemplateKey(variable.getValue());
		}
		String name = variable.getName();
		if (name == null) {
			return null;
		}
		String role = localRoles.get(name);
		// A name mapped to null is one that holds several slots, and that case is told apart from
		// a name that is missing.
		if (role == null && localRoles.containsKey(name)) {
			// conflicting roles → cannot canonicalise positionally
			return null;
		}
		// Every variable not in the base pattern collapses to the same OUTER token, so two
		// different outer variables give equal keys.
		return role == null ? "OUTER" : role;
	}

	private static String constantTemplateKey(Value value) {
		if (value instanceof IRI) {
			return "CONST:IRI";
		}
		if (value instanceof BNode) {
			return "CONST:BNODE";
		}
		if (value instanceof Literal literal) {
			return literalTemplateKey(literal);
		}
		return null;
	}

	private static String literalTemplateKey(Literal literal) {
		// Language-tagged literals are checked first and share one key whatever their tag.
		if (literal.getLanguage().isPresent()) {
			return "CONST:LIT:lang";
		}
		CoreDatatype coreDatatype = literal.getCoreDatatype();
		if (coreDatatype.isXSDDatatype()) {
			CoreDatatype.XSD xsd = coreDatatype.asXSDDatatypeOrNull();
			if (xsd == CoreDatatype.XSD.STRING) {
				return "CONST:LIT:string";
			}
			if (xsd == CoreDatatype.XSD.BOOLEAN) {
				return "CONST:LIT:boolean";
			}
			// Numeric types are grouped into one kind, and so are calendar types.
			if (xsd.isNumericDatatype()) {
				return "CONST:LIT:numeric";
			}
			if (xsd.isCalendarDatatype()) {
				return "CONST:LIT:date";
			}
		}
		// Any other datatype falls back to the datatype IRI.
		IRI datatype = literal.getDatatype();
		// Other datatypes keep their full datatype IRI, so each such type gets its own key.
		if (datatype != null) {
			return "CONST:LIT:other:" + datatype.stringValue();
		}
		return "CONST:LIT:string";
	}
}
