/*
 * Turns a SPARQL syntax tree into an RDF4J query algebra tree. query builds the WHERE pattern
 * through group and pattern, then solutionModifiers wraps it in grouping, HAVING filters, windows,
 * SELECT expressions, ordering, projection and slicing. triples, propertyList and node expand
 * triple syntax into statement patterns, and expr turns expression nodes into value expressions.
 * Mutable fields carry state through the recursion: context scopes patterns to a GRAPH, blankNodes
 * maps labels to variables, and aggregates and windows collect calls only while they are non-null;
 * each is saved and restored around nested scopes. The counter and constant names are never reset,
 * so one instance keeps generated names distinct across calls.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.WINF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.AggregateFunctionCall;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.AnnotationTripleRef;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Avg;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.DescribeOperator;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupConcat;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.HasLang;
import org.eclipse.rdf4j.query.algebra.HasLangDir;
import org.eclipse.rdf4j.query.algebra.IRIFunction;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangDir;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Max;
import org.eclipse.rdf4j.query.algebra.Min;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.ReifiedTripleRef;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.Sample;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.StrLangDir;
import org.eclipse.rdf4j.query.algebra.Sum;
import org.eclipse.rdf4j.query.algebra.TripleComponent;
import org.eclipse.rdf4j.query.algebra.TripleRef;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.ValueExprTripleRef;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.Window;
import org.eclipse.rdf4j.query.algebra.WindowElem;
import org.eclipse.rdf4j.query.algebra.WindowFunctionCall;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.CustomAggregateFunctionRegistry;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.CustomAggregateNAryFunctionRegistry;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAggregate;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAnd;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAnnotationSuffix;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAskQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBNodeRef;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBind;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBindingSet;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBlankNode;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBlankNodePropertyList;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBuiltin;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTCollection;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTCompare;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTConstTripleTerm;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTConstraint;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTConstructQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTCount;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTDescribeQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTExists;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTFalse;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTFunctionCall;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTGraphGraphPattern;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTGraphPatternGroup;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTGroupCondition;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTIRI;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTIn;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTInlineData;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTMath;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTMinusGraphPattern;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTNeg;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTNot;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTNotExists;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTNotIn;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTNumericLiteral;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTObjectList;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTOptionalGraphPattern;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTOr;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTOrderCondition;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPathAlternative;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPathElt;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPathSequence;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTProjectionElem;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQuadsNotTriples;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTRDFLiteral;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTReifiedTriple;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTSelect;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTSelectQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTServiceGraphPattern;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTTripleTerm;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTTrue;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTUndef;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTUnionGraphPattern;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTVar;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;
import org.eclipse.rdf4j.query.parser.sparql.ast.SimpleNode;
import org.eclipse.rdf4j.query.parser.sparql.ast.VisitorException;

/**
 * Builds the query algebra of a syntax tree whose prefixed names, relative IRIs and string escapes have been
 * resolved. Visiting a term or expression node returns its {@link ValueExpr}.
 */
public class TupleExprBuilder extends AbstractASTVisitor {

	/**
	 * Creates the IRIs, blank nodes and literals of the constants found in expressions.
	 */
	private final ValueFactory valueFactory;

	/**
	 * Suffix of every generated name; it only grows, so each name made by this instance is new.
	 */
	private int anonymousCount;

	/** The names of the variables made here rather than written in the query. */
	private final Set<String> generated = new HashSet<>();

	/** The variable names of the constants, one per distinct value. */
	private final Map<Value, String> constantNames = new HashMap<>();

	/** Blank node labels of the current query pattern and their variables. */
	private final Map<String, Var> blankNodes = new HashMap<>();

	/** The graph of the enclosing GRAPH clause, where GRAPH is lowered onto the statement patterns. */
	private Var context;

	private boolean graphNodes;

	/** The base that IRI() resolves relative IRIs against. */
	private String baseURI;

	/** The aggregates of the query being built, where aggregates are allowed. */
	private List<GroupElem> aggregates;

	/** The window function calls of the SELECT expression being built, where they are allowed. */
	private List<WindowElem> windows;

	/**
	 * IRIs that only mark partitioning, ordering, direction and frames inside a window call.
	 * functionCall does not treat a call to one of them as a window function, and windowCall reads
	 * them out of its arguments.
	 */
	private static final Set<String> WINDOW_MARKERS = Set.of(WINF.partitionBy.stringValue(),
			WINF.orderBy.stringValue(), WINF.asc.stringValue(), WINF.desc.stringValue(), WINF.rows.stringValue(),
			WINF.range.stringValue());

	public TupleExprBuilder(ValueFactory valueFactory) {
		this.valueFactory = valueFactory;
	}

	/**
	 * With true, a GRAPH clause becomes a {@link Graph} node; else its graph becomes the context of the statement
	 * patterns within.
	 */
	void setGraphNodes(boolean graphNodes) {
		this.graphNodes = graphNodes;
	}

	void setBaseURI(String baseURI) {
		// Passed as it is to every IRIFunction that builtin makes for IRI() or URI().
		this.baseURI = baseURI;
	}

	@Override
	public Object visit(SimpleNode node, Object data) throws VisitorException {
		// Any node reached through the generic visitor is built as an expression, so the result is
		// a ValueExpr, or null for UNDEF.
		return expr(node);
	}

	/**
	 * The value of a constant expression, or null.
	 */
	public Value getValueForExpr(ValueExpr expr) {
		// Constants come back as ValueConstant from expr, or as a Var carrying its value from
		// constant(); any other expression gives null.
		if (expr instanceof ValueConstant constant) {
			return constant.getValue();
		}
		if (expr instanceof Var var) {
			return var.getValue();
		}
		return null;
	}

	// queries

	TupleExpr query(ASTQuery query) throws VisitorException {
		TupleExpr where;
		// With no WHERE clause, a wildcard CONSTRUCT matches its own template; an empty template
		// gives SingletonSet, the one empty solution.
		if (query.getWhereClause() != null) {
			where = group((ASTGraphPatternGroup) query.getWhereClause().jjtGetChild(0));
		} else if (query instanceof ASTConstructQuery construct && construct.getConstruct().isWildcard()) {
			where = quadPattern(construct.getConstruct());
			where = where == null ? new SingletonSet() : where;
		} else {
			where = new SingletonSet();
		}
		// A trailing VALUES block is joined into the pattern before any solution modifier sees it.
		if (query.getBindingsClause() != null) {
			where = join(where, values(query.getBindingsClause()));
		}
		// ASK only asks whether some solution exists, so the pattern is cut to at most one row and
		// no grouping, projection or ordering is built.
		if (query instanceof ASTAskQuery) {
			return new Slice(where, 0, 1);
		}
		// Aggregates met while the modifiers are built go into a fresh list; the enclosing value
		// is put back even on failure, so a subquery leaves its parent's list as it was.
		List<GroupElem> outer = aggregates;
		aggregates = new ArrayList<>();
		try {
			return solutionModifiers(query, where);
		} finally {
			aggregates = outer;
		}
	}

	/**
	 * Every expression of GROUP BY, HAVING, SELECT and ORDER BY is built before any algebra node,
	 * so the aggregates and window calls inside them are collected first. The nodes then wrap the
	 * pattern in this order: Extension for group keys, Group, Filter for HAVING, Window, Extension
	 * for SELECT aliases, Order, Projection, Distinct or Reduced, and Slice.
	 */
	private TupleExpr solutionModifiers(ASTQuery query, TupleExpr where) throws VisitorException {
		TupleExpr result = where;
		List<ExtensionElem> keyExpressions = new ArrayList<>();
		Set<String> keys = new LinkedHashSet<>();
		if (query.getGroupClause() != null) {
			for (ASTGroupCondition condition : query.getGroupClause().jjtGetChildren(ASTGroupCondition.class)) {
				ValueExpr expr = expr(condition.jjtGetChild(0));
				// A plain GROUP BY ?x keys on the variable itself; an expression, or a key with
				// AS, is first bound by an Extension, to its alias or to a generated name such as
				// _group_0.
				if (expr instanceof Var var && condition.jjtGetNumChildren() == 1) {
					keys.add(var.getName());
				} else {
					String name = condition.jjtGetNumChildren() > 1
							? ((ASTVar) condition.jjtGetChild(1)).getName()
							: anonymous("group");
					keyExpressions.add(new ExtensionElem(expr, name));
					keys.add(name);
				}
			}
		}
		if (!keyExpressions.isEmpty()) {
			result = new Extension(result, keyExpressions.toArray(new ExtensionElem[0]));
		}
		// the expressions that may hold aggregates
		List<ValueExpr> having = new ArrayList<>();
		// HAVING conditions are built while aggregates is set, so their aggregates join the Group,
		// and each condition becomes a Filter above it.
		if (query.getHavingClause() != null) {
			for (Node constraint : query.getHavingClause().jjtGetChildren()) {
				having.add(expr(constraint));
			}
		}
		List<ExtensionElem> selectExpressions = new ArrayList<>();
		List<WindowElem> windowElems = new ArrayList<>();
		ProjectionElemList projection = new ProjectionElemList();
		ASTSelect select = query instanceof ASTSelectQuery selectQuery ? selectQuery.getSelect() : null;
		if (select != null && !select.isWildcard()) {
			for (ASTProjectionElem elem : select.jjtGetChildren(ASTProjectionElem.class)) {
				if (elem.getAlias() == null) {
					projection.addElement(new ProjectionElem(((ASTVar) elem.jjtGetChild(0)).getName()));
				} else {
					String alias = elem.getAlias().getName();
					// The SELECT alias expressions are the only place where windows is non-null,
					// so window functions are recognised nowhere else.
					List<WindowElem> outerWindows = windows;
					windows = windowElems;
					try {
						selectExpressions.add(new ExtensionElem(expr(elem.jjtGetChild(0)), alias));
					} finally {
						windows = outerWindows;
					}
					// Only the alias is projected, not the variables the expression reads.
					projection.addElement(new ProjectionElem(alias));
				}
			}
		}
		List<OrderElem> order = new ArrayList<>();
		if (query.getOrderClause() != null) {
			for (ASTOrderCondition condition : query.getOrderClause().jjtGetChildren(ASTOrderCondition.class)) {
				order.add(new OrderElem(expr(condition.jjtGetChild(0)), condition.isAscending()));
			}
		}
		// A Group is made for GROUP BY or for any aggregate; with aggregates but no GROUP BY the
		// key set is empty, so all solutions form one group.
		if (query.getGroupClause() != null || !aggregates.isEmpty()) {
			Group group = new Group(result, keys);
			for (GroupElem aggregate : aggregates) {
				group.addGroupElement(aggregate);
			}
			result = group;
		}
		for (ValueExpr condition : having) {
			result = new Filter(result, condition);
		}
		// Windows sit above grouping and HAVING, so they see grouped rows, and below the SELECT
		// Extension, so aliases can read the window variables.
		if (!windowElems.isEmpty()) {
			result = new Window(result, windowElems);
		}
		if (!selectExpressions.isEmpty()) {
			result = new Extension(result, selectExpressions.toArray(new ExtensionElem[0]));
		}
		if (!order.isEmpty()) {
			result = new Order(result, order.toArray(new OrderElem[0]));
		}
		if (query instanceof ASTSelectQuery selectQuery) {
			// SELECT * projects the WHERE pattern's variables except the generated ones, such as
			// constants and blank node variables.
			if (select.isWildcard()) {
				for (String name : where.getBindingNames()) {
					if (!generated.contains(name)) {
						projection.addElement(new ProjectionElem(name));
					}
				}
			}
			// The last flag is true only for a SELECT nested directly in a group pattern.
			result = new Projection(result, projection, selectQuery.jjtGetParent() instanceof ASTGraphPatternGroup);
			// Distinct and Reduced wrap the Projection and are themselves wrapped by the Slice at
			// the end, so LIMIT and OFFSET count rows after duplicates are removed.
			if (select.isDistinct()) {
				result = new Distinct(result);
			} else if (select.isReduced()) {
				result = new Reduced(result);
			}
		} else if (query instanceof ASTConstructQuery construct) {
			// The slice is applied before the template, so LIMIT counts solutions, not output
			// statements.
			result = slice(query, result);
			return template(construct.getConstruct(), result);
		} else if (query instanceof ASTDescribeQuery describe) {
			List<ExtensionElem> constants = new ArrayList<>();
			if (describe.getDescribe().isWildcard()) {
				for (String name : where.getBindingNames()) {
					if (!generated.contains(name)) {
						projection.addElement(new ProjectionElem(name));
					}
				}
			} else {
				// Each described resource is projected; a constant gets its generated variable
				// bound by an Extension above the slice, so the Projection can output it.
				for (Node resource : describe.getDescribe().jjtGetChildren()) {
					Var var = var(resource);
					if (var.hasValue()) {
						constants.add(new ExtensionElem(new ValueConstant(var.getValue()), var.getName()));
					}
					projection.addElement(new ProjectionElem(var.getName()));
				}
			}
			result = slice(query, result);
			if (!constants.isEmpty()) {
				result = new Extension(result, constants.toArray(new ExtensionElem[0]));
			}
			return new DescribeOperator(new Projection(result, projection));
		}
		return slice(query, result);
	}

	private static TupleExpr slice(ASTQuery query, TupleExpr expr) {
		// With neither LIMIT nor OFFSET no Slice is made; a missing OFFSET becomes 0 and a missing
		// LIMIT -1, so OFFSET 5 alone gives Slice(expr, 5, -1).
		if (query.getLimit() == null && query.getOffset() == null) {
			return expr;
		}
		long offset = query.getOffset() == null ? 0 : query.getOffset().getValue();
		long limit = query.getLimit() == null ? -1 : query.getLimit().getValue();
		return new Slice(expr, offset, limit);
	}

	/**
	 * The statements of a CONSTRUCT template, one projection each onto subject, predicate, object and context, with
	 * constants and fresh blank nodes added to each solution.
	 */
	private TupleExpr template(SimpleNode template, TupleExpr where) throws VisitorException {
		List<StatementPattern> patterns = new ArrayList<>();
		// The template gets its own blank node labels, so _:b in the template is a different
		// variable from _:b in the WHERE clause; the outer map is copied here and put back
		// afterwards.
		Map<String, Var> outerBlankNodes = new HashMap<>(blankNodes);
		blankNodes.clear();
		Var outerContext = context;
		for (Node node : template.jjtGetChildren()) {
			if (node instanceof ASTQuadsNotTriples quads) {
				// Patterns of a GRAPH block in the template take its graph as context; the outer
				// context is restored after the block.
				context = var(quads.jjtGetChild(0));
				for (int i = 1; i < quads.jjtGetNumChildren(); i++) {
					templateTriples(quads.jjtGetChild(i), patterns);
				}
				context = outerContext;
			} else {
				templateTriples(node, patterns);
			}
		}
		blankNodes.clear();
		blankNodes.putAll(outerBlankNodes);
		Map<String, ExtensionElem> added = new HashMap<>();
		List<ProjectionElemList> projections = new ArrayList<>();
		for (StatementPattern pattern : patterns) {
			ProjectionElemList list = new ProjectionElemList();
			String[] roles = { "subject", "predicate", "object", "context" };
			Var[] vars = { pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar(),
					pattern.getContextVar() };
			for (int i = 0; i < roles.length; i++) {
				Var var = vars[i];
				if (var == null) {
					continue;
				}
				// A constant is bound by an Extension element; a template blank node that the
				// WHERE pattern does not bind gets a BNodeGenerator, so each solution makes fresh
				// blank nodes. putIfAbsent keeps one element per name, so the same label used in
				// several template triples yields one node per solution.
				if (var.hasValue()) {
					added.putIfAbsent(var.getName(), new ExtensionElem(new ValueConstant(var.getValue()), var.getName()));
				} else if (var.isAnonymous() && !where.getBindingNames().contains(var.getName())) {
					added.putIfAbsent(var.getName(), new ExtensionElem(new BNodeGenerator(), var.getName()));
				}
				// The role name is the projection target, so each row carries subject, predicate,
				// object and, within GRAPH, context.
				list.addElement(new ProjectionElem(var.getName(), roles[i]));
			}
			projections.add(list);
		}
		TupleExpr result = added.isEmpty() ? where
				: new Extension(where, added.values().toArray(new ExtensionElem[0]));
		// One template statement needs only a Projection; several use a MultiProjection, which
		// applies each projection list to every solution.
		if (projections.size() == 1) {
			return new Projection(result, projections.get(0));
		}
		return new MultiProjection(result, projections);
	}

	/**
	 * The statement patterns of the triples and GRAPH blocks under the node, joined; the graph of a GRAPH block is
	 * the context of its patterns. Null where there are none.
	 */
	TupleExpr quadPattern(SimpleNode node) throws VisitorException {
		List<StatementPattern> patterns = new ArrayList<>();
		// Triples inside a GRAPH block take its graph as context; the outer context is put back
		// after the block.
		Var outerContext = context;
		for (Node child : node.jjtGetChildren()) {
			if (child instanceof ASTQuadsNotTriples quads) {
				context = var(quads.jjtGetChild(0));
				for (int i = 1; i < quads.jjtGetNumChildren(); i++) {
					templateTriples(quads.jjtGetChild(i), patterns);
				}
				context = outerContext;
			} else {
				templateTriples(child, patterns);
			}
		}
		// Starting from null, join returns the first pattern as is, so no patterns leave null for
		// the caller to replace.
		TupleExpr result = null;
		for (StatementPattern pattern : patterns) {
			result = join(result, pattern);
		}
		return result;
	}

	/**
	 * Only statement patterns are kept for the template; a TripleRef part stops the build with an
	 * error.
	 */
	private void templateTriples(Node triples, List<StatementPattern> patterns) throws VisitorException {
		List<TupleExpr> parts = new ArrayList<>();
		triples(triples, parts);
		for (TupleExpr part : parts) {
			if (part instanceof StatementPattern pattern) {
				patterns.add(pattern);
			} else if (part instanceof TripleRef ref) {
				throw new VisitorException("Reified triples are not supported in a CONSTRUCT template: " + ref);
			}
		}
	}

	// graph patterns

	TupleExpr group(ASTGraphPatternGroup group) throws VisitorException {
		// Children are handled in order, each wrapping what came before. Every FILTER is collected
		// and applied once at the end over the whole group, wherever it was written.
		TupleExpr result = null;
		List<ValueExpr> filters = new ArrayList<>();
		for (Node child : group.jjtGetChildren()) {
			if (child instanceof ASTOptionalGraphPattern) {
				TupleExpr optional = group((ASTGraphPatternGroup) child.jjtGetChild(0));
				// An OPTIONAL, MINUS or BIND with nothing before it uses SingletonSet, the single
				// empty solution, as its left side.
				result = result == null ? new SingletonSet() : result;
				// A FILTER at the top of the optional group becomes the LeftJoin condition, so it
				// sees the bindings of the left side: OPTIONAL { ?x :p ?y FILTER(?y > 1) } gives
				// LeftJoin(left, ?x :p ?y, ?y > 1).
				if (optional instanceof Filter filter) {
					result = new LeftJoin(result, filter.getArg(), filter.getCondition());
				} else {
					result = new LeftJoin(result, optional);
				}
			} else if (child instanceof ASTMinusGraphPattern) {
				TupleExpr minus = group((ASTGraphPatternGroup) child.jjtGetChild(0));
				result = new Difference(result == null ? new SingletonSet() : result, minus);
			} else if (child instanceof ASTConstraint) {
				filters.add(expr(child.jjtGetChild(0)));
			} else if (child instanceof ASTBind bind) {
				result = new Extension(result == null ? new SingletonSet() : result,
						new ExtensionElem(expr(bind.jjtGetChild(0)), ((ASTVar) bind.jjtGetChild(1)).getName()));
			} else {
				result = join(result, pattern(child));
			}
		}
		if (result == null) {
			result = new SingletonSet();
		}
		if (!filters.isEmpty()) {
			// Several filters are combined left to right: FILTER(A) and then FILTER(B) give
			// Filter(group, And(A, B)).
			ValueExpr condition = filters.get(0);
			for (int i = 1; i < filters.size(); i++) {
				condition = new And(condition, filters.get(i));
			}
			result = new Filter(result, condition);
		}
		return result;
	}

	private TupleExpr pattern(Node node) throws VisitorException {
		if (node instanceof ASTGraphPatternGroup group) {
			return group(group);
		}
		if (node instanceof ASTUnionGraphPattern) {
			return new Union(pattern(node.jjtGetChild(0)), pattern(node.jjtGetChild(1)));
		}
		if (node instanceof ASTSelectQuery select) {
			return query(select);
		}
		if (node instanceof ASTInlineData values) {
			return values(values);
		}
		if (node instanceof ASTGraphGraphPattern) {
			Var graph = var(node.jjtGetChild(0));
			// In Graph mode the group is wrapped in a Graph node; otherwise the graph variable
			// becomes the context of every statement pattern built inside.
			if (graphNodes) {
				return new Graph(graph, group((ASTGraphPatternGroup) node.jjtGetChild(1)));
			}
			// The context is restored in finally so that a failure inside does not leave later
			// patterns scoped to this graph.
			Var outer = context;
			context = graph;
			try {
				return group((ASTGraphPatternGroup) node.jjtGetChild(1));
			} finally {
				context = outer;
			}
		}
		if (node instanceof ASTServiceGraphPattern service) {
			Var endpoint = var(service.jjtGetChild(0));
			Service result = new Service(endpoint, group((ASTGraphPatternGroup) service.jjtGetChild(1)),
					service.isSilent());
			SPARQLQueries.initializeServiceReferences(result);
			return result;
		}
		// a basic graph pattern
		List<TupleExpr> parts = new ArrayList<>();
		// Each child is a triples block with one subject; all their patterns are joined in order.
		for (Node triples : ((SimpleNode) node).jjtGetChildren()) {
			triples(triples, parts);
		}
		TupleExpr result = null;
		for (TupleExpr part : parts) {
			result = join(result, part);
		}
		return result == null ? new SingletonSet() : result;
	}

	/**
	 * A null or SingletonSet side is the identity: join(null, p) and join(SingletonSet, p) both
	 * return p, avoiding needless Join nodes.
	 */
	private static TupleExpr join(TupleExpr left, TupleExpr right) {
		if (left == null || left instanceof SingletonSet) {
			return right;
		}
		if (right instanceof SingletonSet) {
			return left;
		}
		return new Join(left, right);
	}

	private BindingSetAssignment values(SimpleNode values) throws VisitorException {
		List<String> names = new ArrayList<>();
		// The ASTVar children name the columns; each ASTBindingSet child is one row with one value
		// per column, in the same order.
		for (ASTVar var : values.jjtGetChildren(ASTVar.class)) {
			names.add(var.getName());
		}
		List<BindingSet> rows = new ArrayList<>();
		for (ASTBindingSet row : values.jjtGetChildren(ASTBindingSet.class)) {
			MapBindingSet bindings = new MapBindingSet();
			for (int i = 0; i < names.size(); i++) {
				// UNDEF builds a null expression, which gives no value, so the variable is left
				// unbound in that row.
				Value value = getValueForExpr(expr(row.jjtGetChild(i)));
				if (value != null) {
					bindings.addBinding(names.get(i), value);
				}
			}
			rows.add(bindings);
		}
		BindingSetAssignment assignment = new BindingSetAssignment();
		// A linked set keeps the columns in the order written.
		assignment.setBindingNames(new LinkedHashSet<>(names));
		assignment.setBindingSets(rows);
		return assignment;
	}

	// triples

	/**
	 * Adds the patterns of triples with one subject, of a graph pattern or a template, to the list.
	 */
	private void triples(Node triples, List<TupleExpr> parts) throws VisitorException {
		// The first child is the subject; each further child is a property list for that subject.
		Var subject = node(triples.jjtGetChild(0), parts);
		for (int i = 1; i < triples.jjtGetNumChildren(); i++) {
			propertyList(subject, triples.jjtGetChild(i), parts);
		}
	}

	private void propertyList(Var subject, Node list, List<TupleExpr> parts) throws VisitorException {
		// Property lists form a chain: the third child, when present, holds the next predicate and
		// its objects.
		for (Node current = list; current != null;) {
			Node verb = current.jjtGetChild(0);
			ASTObjectList objects = (ASTObjectList) current.jjtGetChild(1);
			List<Var> objectVars = new ArrayList<>();
			for (int i = 0; i < objects.jjtGetNumChildren(); i++) {
				Node object = objects.jjtGetChild(i);
				// An annotation applies to the object just before it, the last entry of
				// objectVars, and needs a variable, an IRI or a path that is a single plain IRI as
				// predicate.
				if (object instanceof ASTAnnotationSuffix suffix) {
					if (!(verb instanceof ASTVar || verb instanceof ASTIRI) && !simplePath(verb)) {
						throw new VisitorException("An annotation needs a plain predicate");
					}
					// A path that passed the simplePath check is reduced to its one IRI.
					Var predicate = verb instanceof ASTPathAlternative ? var(simpleStep(verb)) : var(verb);
					// Without a named reifier a fresh anonymous variable stands for the reified
					// triple.
					Var reifier = suffix.getReifier() == null ? anonymousVar() : node(suffix.getReifier(), parts);
					parts.add(new AnnotationTripleRef(subject.clone(), predicate, objectVars.getLast().clone(),
							reifier));
					if (suffix.getAnnotation() != null) {
						// The annotation's property list uses the reifier as its subject.
						propertyList(reifier.clone(), suffix.getAnnotation(), parts);
					}
				} else {
					Var objectVar = node(object, parts);
					objectVars.add(objectVar);
					if (verb instanceof ASTPathAlternative path) {
						parts.add(path(subject.clone(), path, objectVar.clone()));
					} else {
						parts.add(statement(subject.clone(), var(verb), objectVar.clone()));
					}
				}
			}
			current = current.jjtGetNumChildren() > 2 ? current.jjtGetChild(2) : null;
		}
	}

	private static boolean simplePath(Node verb) {
		return simpleStep(verb) != null;
	}

	private static Node simpleStep(Node verb) {
		// Matches only an alternative with one sequence holding one step that is not inverse,
		// negated or modified and whose child is an IRI, as when a path is written as just :p.
		if (verb instanceof ASTPathAlternative alternative && alternative.jjtGetNumChildren() == 1
				&& alternative.jjtGetChild(0).jjtGetNumChildren() == 1) {
			ASTPathElt elt = (ASTPathElt) alternative.jjtGetChild(0).jjtGetChild(0);
			if (!elt.isInverse() && !elt.isNegated() && elt.getModifier() == null
					&& elt.jjtGetChild(0) instanceof ASTIRI iri) {
				return iri;
			}
		}
		return null;
	}

	private StatementPattern statement(Var subject, Var predicate, Var object) {
		// Inside GRAPH the pattern carries a clone of the context and is scoped to named graphs.
		return context == null ? new StatementPattern(subject, predicate, object)
				: new StatementPattern(scope(), subject, predicate, object, context.clone());
	}

	/**
	 * The variable that a graph node stands for, adding the patterns that a collection, blank node property list or
	 * reified triple makes.
	 */
	private Var node(Node node, List<TupleExpr> parts) throws VisitorException {
		// An empty collection is rdf:nil. For ( a b ) the cells chain as _anon_0 rdf:first a,
		// _anon_0 rdf:rest _anon_1, _anon_1 rdf:first b, _anon_1 rdf:rest rdf:nil, and the head
		// _anon_0 stands for the list.
		if (node instanceof ASTCollection collection) {
			if (collection.jjtGetNumChildren() == 0) {
				return constant(RDF.NIL);
			}
			Var head = anonymousVar();
			Var cell = head;
			for (int i = 0; i < collection.jjtGetNumChildren(); i++) {
				parts.add(statement(cell.clone(), constant(RDF.FIRST), node(collection.jjtGetChild(i), parts)));
				Var rest = i + 1 == collection.jjtGetNumChildren() ? constant(RDF.NIL) : anonymousVar();
				parts.add(statement(cell.clone(), constant(RDF.REST), rest));
				cell = rest;
			}
			return head;
		}
		// A fresh anonymous variable is the subject of the bracketed property lists and stands for
		// the node where it appears.
		if (node instanceof ASTBlankNodePropertyList list) {
			Var blank = anonymousVar();
			for (Node child : list.jjtGetChildren()) {
				propertyList(blank, child, parts);
			}
			return blank.clone();
		}
		// The reifier, named or fresh, stands for the reified triple wherever it is used as
		// subject or object.
		if (node instanceof ASTReifiedTriple triple) {
			Var reifier = triple.getReifier() == null ? anonymousVar() : node(triple.getReifier(), parts);
			parts.add(new ReifiedTripleRef(node(triple.getSubj(), parts), var(triple.getPred()),
					node(triple.getObj(), parts), reifier));
			return reifier.clone();
		}
		if (node instanceof ASTTripleTerm triple) {
			// A fresh variable holds the triple term, and the TripleRef added to parts binds it.
			Var term = anonymousVar();
			parts.add(new TripleRef(node(triple.getSubj(), parts), var(triple.getPred()), node(triple.getObj(), parts),
					term));
			return term.clone();
		}
		return var(node);
	}

	/**
	 * The variable of a variable, blank node or constant term.
	 */
	private Var var(Node node) throws VisitorException {
		if (node instanceof ASTVar var) {
			// Each occurrence of a variable gets its own Var; the name alone ties them together.
			return new Var(var.getName());
		}
		if (node instanceof ASTBlankNode blank) {
			if (blank.getID() == null) {
				return anonymousVar();
			}
			// A labelled blank node maps to one variable within the current label scope, and each
			// use gets a clone; an unlabelled one is always fresh.
			return blankNodes.computeIfAbsent(blank.getID(), id -> anonymousVar()).clone();
		}
		// Any other term must build to a constant; otherwise it cannot stand in a triple.
		Value value = getValueForExpr(expr(node));
		if (value == null) {
			throw new VisitorException("Not a term: " + node);
		}
		return constant(value);
	}

	private Var constant(Value value) {
		// The name is computed once per distinct value from its hash and the map size at that
		// moment, so two values with the same hash still get different names: the first constant
		// whose hash is 1f gets _const_1f_0.
		String name = constantNames.computeIfAbsent(value, v -> "_const_" + Integer.toHexString(v.hashCode()) + "_"
				+ Integer.toHexString(constantNames.size()));
		// Recording the name keeps constants out of SELECT * and DESCRIBE * projections.
		generated.add(name);
		return Var.of(name, value, true, true);
	}

	private Var anonymousVar() {
		return Var.of(anonymous("anon"), true);
	}

	private String anonymous(String kind) {
		// anonymous("anon") with the counter at 3 gives _anon_3 and leaves the counter at 4.
		String name = "_" + kind + "_" + anonymousCount++;
		generated.add(name);
		return name;
	}

	// property paths

	private TupleExpr path(Var subject, ASTPathAlternative path, Var object) throws VisitorException {
		TupleExpr result = null;
		// Each alternative is built between clones of the same ends, and the branches are
		// left-nested in Unions: a|b|c gives Union(Union(a, b), c).
		for (Node sequence : path.jjtGetChildren()) {
			TupleExpr branch = sequence(subject.clone(), (ASTPathSequence) sequence, object.clone());
			result = result == null ? branch : new Union(result, branch);
		}
		return result;
	}

	private TupleExpr sequence(Var subject, ASTPathSequence sequence, Var object) throws VisitorException {
		TupleExpr result = null;
		Var start = subject;
		for (int i = 0; i < sequence.jjtGetNumChildren(); i++) {
			// Steps are chained through fresh variables: :a/:b gives ?s :a _anon_n joined with
			// _anon_n :b ?o.
			Var end = i + 1 == sequence.jjtGetNumChildren() ? object : anonymousVar();
			result = join(result, elt(start.clone(), (ASTPathElt) sequence.jjtGetChild(i), end.clone()));
			start = end;
		}
		return result;
	}

	private TupleExpr elt(Var subject, ASTPathElt elt, Var object) throws VisitorException {
		// An inverse step ^:p swaps the ends, matching from object to subject.
		Var from = elt.isInverse() ? object : subject;
		Var to = elt.isInverse() ? subject : object;
		String modifier = elt.getModifier();
		if (modifier == null) {
			return step(from, elt, to);
		}
		// A ? modifier matches zero steps or one, as a Union of a ZeroLengthPath and the step.
		if (modifier.equals("?")) {
			return new Union(zeroLength(from.clone(), to.clone()), step(from.clone(), elt, to.clone()));
		}
		// For * the path has minimum length 0, for any other modifier 1; the step uses clones
		// while the path node keeps the original variables.
		TupleExpr step = step(from.clone(), elt, to.clone());
		return new ArbitraryLengthPath(scope(), from, step, to, context == null ? null : context.clone(),
				modifier.equals("*") ? 0 : 1);
	}

	private TupleExpr zeroLength(Var from, Var to) {
		return new ZeroLengthPath(scope(), from, to, context == null ? null : context.clone());
	}

	/**
	 * One step without modifier: an IRI, a nested path or a negated property set.
	 */
	private TupleExpr step(Var from, ASTPathElt elt, Var to) throws VisitorException {
		// A negated set such as !(:a|^:b) is split into forward and inverse IRIs.
		if (elt.isNegated()) {
			List<IRI> forward = new ArrayList<>();
			List<IRI> inverse = new ArrayList<>();
			for (Node child : elt.jjtGetChildren()) {
				ASTPathElt negated = (ASTPathElt) child;
				IRI iri = (IRI) getValueForExpr(expr(negated.jjtGetChild(0)));
				(negated.isInverse() ? inverse : forward).add(iri);
			}
			TupleExpr result = null;
			// The forward step is built when there are forward IRIs, or when there are no inverse
			// ones either; a set of only inverse IRIs gives only the backward step.
			if (!forward.isEmpty() || inverse.isEmpty()) {
				result = negatedStep(from.clone(), to.clone(), forward);
			}
			if (!inverse.isEmpty()) {
				// Inverse exclusions match the reversed direction, and both directions are united:
				// !(:a|^:b) gives Union(?s ?p ?o with ?p != :a, ?o ?q ?s with ?q != :b).
				TupleExpr backward = negatedStep(to.clone(), from.clone(), inverse);
				result = result == null ? backward : new Union(result, backward);
			}
			return result;
		}
		Node child = elt.jjtGetChild(0);
		if (child instanceof ASTPathAlternative nested) {
			return path(from, nested, to);
		}
		return statement(from, var(child), to);
	}

	private TupleExpr negatedStep(Var from, Var to, List<IRI> excluded) {
		Var predicate = anonymousVar();
		ValueExpr condition = null;
		for (IRI iri : excluded) {
			// Each excluded IRI adds one inequality on a fresh predicate variable, joined with
			// And; no exclusions give the bare pattern.
			ValueExpr notEqual = new Compare(predicate.clone(), new ValueConstant(iri), Compare.CompareOp.NE);
			condition = condition == null ? notEqual : new And(condition, notEqual);
		}
		StatementPattern pattern = statement(from, predicate, to);
		return condition == null ? pattern : new Filter(pattern, condition);
	}

	/**
	 * The scope of the patterns made here: named graphs within GRAPH.
	 */
	private StatementPattern.Scope scope() {
		return context == null ? StatementPattern.Scope.DEFAULT_CONTEXTS : StatementPattern.Scope.NAMED_CONTEXTS;
	}

	// expressions

	/**
	 * The expression of a node; null for UNDEF.
	 */
	ValueExpr expr(Node node) throws VisitorException {
		if (node instanceof ASTUndef) {
			return null;
		}
		if (node instanceof ASTVar var) {
			return new Var(var.getName());
		}
		if (node instanceof ASTIRI iri) {
			return new ValueConstant(valueFactory.createIRI(iri.getValue()));
		}
		if (node instanceof ASTBNodeRef reference) {
			return new ValueConstant(valueFactory.createBNode(reference.getID()));
		}
		if (node instanceof ASTBlankNode blank) {
			// A blank node inside an expression becomes a variable, sharing the label mapping of
			// the pattern.
			return var(blank);
		}
		if (node instanceof ASTRDFLiteral literal) {
			String label = literal.getLabel().getValue();
			String lang = literal.getLang();
			// A language tag with a base direction, such as en--ltr, is split into en and --ltr;
			// an unknown direction turns the IllegalArgumentException into a VisitorException.
			if (lang != null && lang.contains("--")) {
				int direction = lang.indexOf("--");
				try {
					return new ValueConstant(valueFactory.createLiteral(label, lang.substring(0, direction),
							Literal.BaseDirection.fromString(lang.substring(direction))));
				} catch (IllegalArgumentException e) {
					throw new VisitorException(e.getMessage(), e);
				}
			}
			if (lang != null) {
				return new ValueConstant(valueFactory.createLiteral(label, lang));
			}
			// A second child is the datatype IRI; with neither tag nor datatype the literal is a
			// plain string.
			if (literal.jjtGetNumChildren() > 1) {
				IRI datatype = (IRI) getValueForExpr(expr(literal.jjtGetChild(1)));
				return new ValueConstant(valueFactory.createLiteral(label, datatype));
			}
			return new ValueConstant(valueFactory.createLiteral(label));
		}
		if (node instanceof ASTNumericLiteral number) {
			return new ValueConstant(valueFactory.createLiteral(number.getValue(), number.getDatatype()));
		}
		if (node instanceof ASTTrue || node instanceof ASTFalse) {
			return new ValueConstant(valueFactory.createLiteral(node instanceof ASTTrue));
		}
		if (node instanceof ASTCollection && node.jjtGetNumChildren() == 0) {
			return new ValueConstant(RDF.NIL);
		}
		if (node instanceof ASTConstTripleTerm || node instanceof ASTTripleTerm) {
			SimpleNode triple = (SimpleNode) node;
			ValueExpr subject = expr(triple.jjtGetChild(0));
			ValueExpr predicate = expr(triple.jjtGetChild(1));
			ValueExpr object = expr(triple.jjtGetChild(2));
			Value s = getValueForExpr(subject);
			Value p = getValueForExpr(predicate);
			Value o = getValueForExpr(object);
			// A triple term whose three parts are all constants becomes a triple value now;
			// otherwise a ValueExprTripleRef builds it from the evaluated parts.
			if (s != null && p != null && o != null) {
				return new ValueConstant(valueFactory.createTripleTerm((Resource) s, (IRI) p, o));
			}
			return new ValueExprTripleRef(subject, predicate, object);
		}
		if (node instanceof ASTOr) {
			// Operands are left-nested: a || b || c gives Or(Or(a, b), c); AND below works the
			// same way.
			ValueExpr result = expr(node.jjtGetChild(0));
			for (int i = 1; i < node.jjtGetNumChildren(); i++) {
				result = new Or(result, expr(node.jjtGetChild(i)));
			}
			return result;
		}
		if (node instanceof ASTAnd) {
			ValueExpr result = expr(node.jjtGetChild(0));
			for (int i = 1; i < node.jjtGetNumChildren(); i++) {
				result = new And(result, expr(node.jjtGetChild(i)));
			}
			return result;
		}
		if (node instanceof ASTNot) {
			return new Not(expr(node.jjtGetChild(0)));
		}
		if (node instanceof ASTNeg) {
			// Unary minus is built as subtraction from zero: -?x gives 0 - ?x.
			return new MathExpr(new ValueConstant(valueFactory.createLiteral("0", XSD.INTEGER)),
					expr(node.jjtGetChild(0)), MathExpr.MathOp.MINUS);
		}
		if (node instanceof ASTCompare compare) {
			// The operator is found by comparing its symbol with the one written in the query.
			for (Compare.CompareOp op : Compare.CompareOp.values()) {
				if (op.getSymbol().equals(compare.getOperator())) {
					return new Compare(expr(node.jjtGetChild(0)), expr(node.jjtGetChild(1)), op);
				}
			}
		}
		if (node instanceof ASTMath math) {
			for (MathExpr.MathOp op : MathExpr.MathOp.values()) {
				if (op.getSymbol().equals(math.getOperator())) {
					return new MathExpr(expr(node.jjtGetChild(0)), expr(node.jjtGetChild(1)), op);
				}
			}
		}
		if (node instanceof ASTIn || node instanceof ASTNotIn) {
			List<ValueExpr> args = new ArrayList<>();
			for (Node child : ((SimpleNode) node).jjtGetChildren()) {
				args.add(expr(child));
			}
			// The first argument is the value tested; when it is the only one the list is empty,
			// so IN () is the constant false and NOT IN () is its negation.
			ValueExpr in = args.size() == 1 ? new ValueConstant(valueFactory.createLiteral(false))
					: new ListMemberOperator(args);
			return node instanceof ASTNotIn ? new Not(in) : in;
		}
		if (node instanceof ASTExists || node instanceof ASTNotExists) {
			// Labels used inside the EXISTS pattern are dropped afterwards by restoring a copy, so
			// they do not leak into the enclosing pattern; labels already known remain visible
			// inside.
			Map<String, Var> outer = new HashMap<>(blankNodes);
			Exists exists = new Exists(group((ASTGraphPatternGroup) node.jjtGetChild(0)));
			blankNodes.clear();
			blankNodes.putAll(outer);
			return node instanceof ASTNotExists ? new Not(exists) : exists;
		}
		if (node instanceof ASTCount || node instanceof ASTAggregate) {
			return aggregate(node);
		}
		if (node instanceof ASTFunctionCall call) {
			return functionCall(call);
		}
		if (node instanceof ASTBuiltin builtin) {
			return builtin(builtin);
		}
		throw new VisitorException("Not an expression: " + node);
	}

	private Var aggregateVar(AggregateOperator operator) throws VisitorException {
		// A null list means aggregates are not allowed here, as in a FILTER of the top-level WHERE
		// clause or inside another aggregate's argument.
		if (aggregates == null) {
			throw new VisitorException("Aggregates are not allowed here");
		}
		// The aggregate is replaced by a variable, such as _aggregate_0, that the Group fills in.
		String name = anonymous("aggregate");
		aggregates.add(new GroupElem(name, operator));
		return Var.of(name, true);
	}

	private ValueExpr aggregate(Node node) throws VisitorException {
		List<GroupElem> outer = aggregates;
		// Aggregates are disabled while the argument is built, so SUM(COUNT(?x)) fails in
		// aggregateVar; the outer list is restored before this aggregate is added to it.
		aggregates = null;
		AggregateOperator operator;
		try {
			if (node instanceof ASTCount count) {
				operator = new Count(count.isWildcard() ? null : expr(count.jjtGetChild(0)), count.isDistinct());
			} else {
				ASTAggregate aggregate = (ASTAggregate) node;
				ValueExpr arg = expr(aggregate.jjtGetChild(0));
				boolean distinct = aggregate.isDistinct();
				operator = switch (aggregate.getName()) {
				case "SUM" -> new Sum(arg, distinct);
				case "MIN" -> new Min(arg, distinct);
				case "MAX" -> new Max(arg, distinct);
				case "AVG" -> new Avg(arg, distinct);
				case "SAMPLE" -> new Sample(arg, distinct);
				// Any name other than the five above is built as GROUP_CONCAT, with its separator
				// as a plain literal when one is given.
				default -> {
					GroupConcat concat = new GroupConcat(arg, distinct);
					if (aggregate.getSeparator() != null) {
						concat.setSeparator(new ValueConstant(valueFactory.createLiteral(aggregate.getSeparator())));
					}
					yield concat;
				}
				};
			}
		} finally {
			aggregates = outer;
		}
		return aggregateVar(operator);
	}

	private ValueExpr functionCall(ASTFunctionCall call) throws VisitorException {
		// The first child is the function IRI; the rest are its arguments.
		String iri = ((IRI) getValueForExpr(expr(call.jjtGetChild(0)))).stringValue();
		// Inside a SELECT expression, a function in the WINF namespace that is not one of the
		// markers is a window function.
		if (windows != null && iri.startsWith(WINF.NAMESPACE) && !WINDOW_MARKERS.contains(iri)) {
			return windowCall(iri, call);
		}
		// A call counts as an aggregate only where aggregates are allowed, and only when it has
		// DISTINCT or its IRI is registered as a custom aggregate.
		boolean aggregate = aggregates != null && (call.isDistinct()
				|| CustomAggregateFunctionRegistry.getInstance().get(iri).isPresent()
				|| CustomAggregateNAryFunctionRegistry.getInstance().get(iri).isPresent());
		List<GroupElem> outer = aggregates;
		List<ValueExpr> args = new ArrayList<>();
		if (aggregate) {
			// An aggregate's arguments are built with aggregates disabled, so they cannot contain
			// another aggregate.
			aggregates = null;
		}
		try {
			for (int i = 1; i < call.jjtGetNumChildren(); i++) {
				args.add(expr(call.jjtGetChild(i)));
			}
		} finally {
			aggregates = outer;
		}
		if (aggregate) {
			return aggregateVar(new AggregateFunctionCall(iri, args, call.isDistinct()));
		}
		if (call.isDistinct()) {
			throw new VisitorException("DISTINCT in a call of a function that is no aggregate: " + iri);
		}
		return new FunctionCall(iri, args);
	}

	/**
	 * A window function call in a SELECT expression. Besides its own arguments it takes the markers
	 * winf:partitionBy(key, ...), winf:orderBy(key, ...) with winf:asc(key) or winf:desc(key) for a direction, and
	 * winf:rows(start, end) or winf:range(start, end), whose bounds are integers (negative before the current row, 0
	 * at it, positive after it) or a variable for unbounded.
	 */
	private Var windowCall(String iri, ASTFunctionCall call) throws VisitorException {
		List<WindowElem> outer = windows;
		// With windows disabled, nested calls, the markers included, come back as plain
		// FunctionCalls, which the loop then sorts out.
		windows = null;
		List<ValueExpr> args = new ArrayList<>();
		List<ValueExpr> partitionBy = new ArrayList<>();
		List<OrderElem> orderBy = new ArrayList<>();
		WindowFunctionCall.FrameMode frameMode = null;
		Long[] frame = new Long[2];
		try {
			for (int i = 1; i < call.jjtGetNumChildren(); i++) {
				ValueExpr arg = expr(call.jjtGetChild(i));
				// An argument that is not a function call has an empty marker and so stays an
				// ordinary argument.
				String marker = arg instanceof FunctionCall function ? function.getURI() : "";
				List<ValueExpr> markerArgs = arg instanceof FunctionCall function ? function.getArgs() : List.of();
				if (marker.equals(WINF.partitionBy.stringValue())) {
					partitionBy.addAll(markerArgs);
				} else if (marker.equals(WINF.orderBy.stringValue())) {
					for (ValueExpr key : markerArgs) {
						// A key wrapped in winf:desc sorts descending, one wrapped in winf:asc
						// ascending, and a bare key ascending.
						boolean descending = key instanceof FunctionCall direction
								&& direction.getURI().equals(WINF.desc.stringValue());
						boolean direction = descending || key instanceof FunctionCall ascending
								&& ascending.getURI().equals(WINF.asc.stringValue());
						orderBy.add(new OrderElem(direction ? ((FunctionCall) key).getArgs().get(0) : key, !descending));
					}
				} else if (marker.equals(WINF.rows.stringValue()) || marker.equals(WINF.range.stringValue())) {
					frameMode = marker.equals(WINF.rows.stringValue()) ? WindowFunctionCall.FrameMode.ROWS
							: WindowFunctionCall.FrameMode.RANGE;
					// Only the first two arguments are read; a missing bound stays null.
					// winf:rows(-2, 0) gives the frame from two rows before to the current row.
					for (int bound = 0; bound < 2 && bound < markerArgs.size(); bound++) {
						frame[bound] = frameBound(markerArgs.get(bound));
					}
				} else {
					args.add(arg);
				}
			}
		} finally {
			// Restoring windows before the element is added puts it in the list of the SELECT
			// expression being built.
			windows = outer;
		}
		String name = anonymous("window");
		windows.add(new WindowElem(name,
				new WindowFunctionCall(iri, args, partitionBy, orderBy, frameMode, frame[0], frame[1])));
		return Var.of(name, true);
	}

	/**
	 * The integer of a frame bound such as 2 or -1, or null for unbounded.
	 */
	private static Long frameBound(ValueExpr bound) {
		// A bound written as a numeric literal is read directly as a long.
		if (bound instanceof ValueConstant constant && constant.getValue() instanceof Literal literal) {
			return literal.longValue();
		}
		// A negative bound written with unary minus arrives as 0 - 1, which evaluates here to -1;
		// a variable or any other expression gives null, meaning unbounded.
		if (bound instanceof MathExpr difference && difference.getOperator() == MathExpr.MathOp.MINUS) {
			Long left = frameBound(difference.getLeftArg());
			Long right = frameBound(difference.getRightArg());
			return left == null || right == null ? null : left - right;
		}
		return null;
	}

	private ValueExpr builtin(ASTBuiltin call) throws VisitorException {
		List<ValueExpr> args = new ArrayList<>();
		for (Node child : call.jjtGetChildren()) {
			args.add(expr(child));
		}
		int count = args.size();
		// Builtins take their first two arguments as a and b, null when absent; the three-argument
		// ones read the third from the list.
		ValueExpr a = count > 0 ? args.get(0) : null;
		ValueExpr b = count > 1 ? args.get(1) : null;
		switch (call.getName()) {
		case "STR":
			return new Str(a);
		case "LANG":
			return new Lang(a);
		case "LANGDIR":
			return new LangDir(a);
		case "LANGMATCHES":
			return new LangMatches(a, b);
		case "DATATYPE":
			return new Datatype(a);
		case "BOUND":
			// BOUND must name a variable directly; any other argument is rejected.
			if (!(a instanceof Var var)) {
				throw new VisitorException("BOUND needs a variable");
			}
			return new Bound(var);
		case "IRI", "URI":
			IRIFunction iri = new IRIFunction(a);
			iri.setBaseURI(baseURI);
			return iri;
		case "BNODE":
			// BNODE() without an argument makes a fresh blank node per call; with one it passes
			// the argument on.
			return a == null ? new BNodeGenerator() : new BNodeGenerator(a);
		case "SAMETERM":
			return new SameTerm(a, b);
		case "ISIRI", "ISURI":
			return new IsURI(a);
		case "ISBLANK":
			return new IsBNode(a);
		case "ISLITERAL":
			return new IsLiteral(a);
		case "ISNUMERIC":
			return new IsNumeric(a);
		case "ISTRIPLE":
			return new IsTriple(a);
		case "HASLANG":
			return new HasLang(a);
		case "HASLANGDIR":
			return new HasLangDir(a);
		case "STRLANGDIR":
			return new StrLangDir(a, b, args.get(2));
		case "COALESCE":
			return new Coalesce(args);
		case "IF":
			return new If(a, b, args.get(2));
		case "REGEX":
			return new Regex(a, b, count > 2 ? args.get(2) : null);
		case "TRIPLE":
			return new ValueExprTripleRef(a, b, args.get(2));
		case "SUBJECT":
			return new TripleComponent(TripleComponent.Role.SUBJECT, a);
		case "PREDICATE":
			return new TripleComponent(TripleComponent.Role.PREDICATE, a);
		case "OBJECT":
			return new TripleComponent(TripleComponent.Role.OBJECT, a);
		default:
			// Remaining builtins become calls in the XPath function namespace, renamed where the
			// names differ: STRLEN becomes string-length, and CONTAINS simply contains.
			return new FunctionCall(FN.NAMESPACE + functionName(call.getName()), args);
		}
	}

	private static String functionName(String builtin) {
		return switch (builtin) {
		case "STRLEN" -> "string-length";
		case "UCASE" -> "upper-case";
		case "LCASE" -> "lower-case";
		case "STRSTARTS" -> "starts-with";
		case "STRENDS" -> "ends-with";
		case "STRBEFORE" -> "substring-before";
		case "STRAFTER" -> "substring-after";
		case "SUBSTR" -> "substring";
		case "ENCODE_FOR_URI" -> "encode-for-uri";
		case "ABS" -> "numeric-abs";
		case "CEIL" -> "numeric-ceil";
		case "FLOOR" -> "numeric-floor";
		case "ROUND" -> "numeric-round";
		case "YEAR" -> "year-from-dateTime";
		case "MONTH" -> "month-from-dateTime";
		case "DAY" -> "day-from-dateTime";
		case "HOURS" -> "hours-from-dateTime";
		case "MINUTES" -> "minutes-from-dateTime";
		case "SECONDS" -> "seconds-from-dateTime";
		case "TIMEZONE" -> "timezone-from-dateTime";
		// Lower-casing with Locale.ROOT keeps the result independent of the default locale.
		default -> builtin.toLowerCase(Locale.ROOT);
		};
	}
}
