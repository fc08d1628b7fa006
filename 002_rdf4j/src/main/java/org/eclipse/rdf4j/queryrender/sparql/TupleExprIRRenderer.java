/*
 * Turns an algebra tree into SPARQL text by walking it top-down. select peels the solution
 * modifiers, projection, ordering, grouping and HAVING filters off the top of a query; pattern
 * writes the remaining operators as group graph patterns; path rebuilds property paths; and value
 * writes expressions. These methods recurse into one another, so a nested projection or modifier
 * becomes a braced subselect and an EXISTS becomes a nested group. Inside a grouped query, a
 * variable named by a group element is written as its aggregate text, which is carried down
 * through value in a map. The finished text can be checked by parsing it again.
 */
package org.eclipse.rdf4j.queryrender.sparql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.algebra.AbstractAggregateOperator;
import org.eclipse.rdf4j.query.algebra.AggregateFunctionCall;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Avg;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.BinaryValueOperator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupConcat;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.IRIFunction;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lang;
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
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.Sample;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.Sum;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.queryrender.RenderUtils;

/**
 * Writes a query algebra tree, as the SPARQL parser builds it or the optimizers leave it, back as SPARQL text.
 * A node that has no SPARQL form here is an error that names its class.
 */
public class TupleExprIRRenderer {

	public static class Config {
		/** Parse the rendered text again and fail when the SPARQL parser rejects it. */
		public boolean verifyRoundTrip = true;
	}

	/** The FROM and FROM NAMED graphs of the rendered query. */
	public static class DatasetView {
		/**
		 * Insertion-ordered sets keep the FROM clauses in the order the graphs were added and
		 * write a repeated graph once.
		 */
		public final Set<IRI> defaultGraphs = new LinkedHashSet<>();
		public final Set<IRI> namedGraphs = new LinkedHashSet<>();

		public DatasetView addDefault(IRI graph) {
			defaultGraphs.add(graph);
			return this;
		}

		public DatasetView addNamed(IRI graph) {
			namedGraphs.add(graph);
			return this;
		}
	}

	private final Config config;

	public TupleExprIRRenderer(Config config) {
		this.config = config;
	}

	/** A SELECT query; a tree without a projection selects all its variables. */
	public String render(TupleExpr expr, DatasetView dataset) {
		// A QueryRoot only wraps the query, so rendering starts at its argument.
		TupleExpr root = expr instanceof QueryRoot queryRoot ? queryRoot.getArg() : expr;
		String text = select(root, dataset(dataset));
		return verify(text);
	}

	/** An ASK query: the limit of one that the parser puts on top is left out. */
	public String renderAsk(TupleExpr expr, DatasetView dataset) {
		TupleExpr root = expr instanceof QueryRoot queryRoot ? queryRoot.getArg() : expr;
		// Only a bare limit of one is removed; a slice with an offset or another limit stays and
		// renders as a braced subselect inside the WHERE group.
		if (root instanceof Slice slice && !slice.hasOffset() && slice.getLimit() == 1) {
			root = slice.getArg();
		}
		return verify("ASK" + dataset(dataset) + "\nWHERE " + group(root));
	}

	private String verify(String text) {
		if (config.verifyRoundTrip) {
			// The parse result is discarded; a rejected text surfaces as the parser's exception
			// rather than as a return value.
			QueryParserUtil.parseQuery(QueryLanguage.SPARQL, text, null);
		}
		return text;
	}

	/**
	 * Each graph goes on its own line, defaults before named ones: one default graph <g> gives a
	 * newline followed by FROM <g>, and a null view gives the empty string.
	 */
	private static String dataset(DatasetView dataset) {
		StringBuilder sb = new StringBuilder();
		if (dataset != null) {
			dataset.defaultGraphs.forEach(g -> sb.append("\nFROM ").append(RenderUtils.toSPARQL(g)));
			dataset.namedGraphs.forEach(g -> sb.append("\nFROM NAMED ").append(RenderUtils.toSPARQL(g)));
		}
		return sb.toString();
	}

	/**
	 * One SELECT block: the modifiers around the projection, then the ordering, select expressions, HAVING and
	 * grouping under it, then the pattern.
	 */
	private String select(TupleExpr expr, String from) {
		// Takes the outermost Slice and any Distinct or Reduced, in any order; a second Slice ends
		// the loop, stays in the tree and later renders as a subselect.
		boolean distinct = false, reduced = false;
		Slice slice = null;
		while (true) {
			if (expr instanceof Slice s && slice == null) {
				slice = s;
			} else if (expr instanceof Distinct) {
				distinct = true;
			} else if (expr instanceof Reduced) {
				reduced = true;
			} else {
				break;
			}
			expr = ((UnaryTupleOperator) expr).getArg();
		}
		List<ProjectionElem> elems = null;
		if (expr instanceof Projection projection) {
			elems = projection.getProjectionElemList().getElements();
			expr = projection.getArg();
		} else if (expr instanceof MultiProjection multi && multi.getProjections().size() == 1) {
			elems = multi.getProjections().get(0).getElements();
			expr = multi.getArg();
		}
		List<Order> orders = new ArrayList<>();
		Map<String, ValueExpr> bound = new HashMap<>();
		List<ExtensionElem> binds = new ArrayList<>();
		Group group = null;
		List<ValueExpr> having = new ArrayList<>();
		// The WHERE pattern starts here when no Group turns up below the ordering.
		TupleExpr top = expr;
		// Walks down through Order, Extension and HAVING filters until a Group or any other node;
		// a filter counts as HAVING only when just filters and extensions stand between it and a
		// Group.
		while (true) {
			if (expr instanceof Order order) {
				orders.add(order);
			} else if (expr instanceof Extension extension) {
				// Elements are inserted at the front, so after the walk the deepest extension's
				// elements come first.
				binds.addAll(0, extension.getElements());
			} else if (expr instanceof Filter filter && below(filter.getArg()) instanceof Group) {
				having.add(filter.getCondition());
			} else if (expr instanceof Group g) {
				group = g;
				expr = g.getArg();
				break;
			} else {
				break;
			}
			expr = ((UnaryTupleOperator) expr).getArg();
		}
		Map<String, String> aggregates = new HashMap<>();
		if (group == null) {
			// without grouping, the select expressions are plain BINDs over the pattern
			expr = top;
			// Only the orderings at the very top are skipped, since their keys were already
			// collected for ORDER BY; the extensions and filters below them stay in the pattern as
			// BIND and FILTER.
			while (expr instanceof Order order) {
				expr = order.getArg();
			}
			binds.clear();
		} else {
			for (GroupElem elem : group.getGroupElements()) {
				// Aggregates are rendered with an empty map, because an aggregate's argument
				// cannot refer to another aggregate's result.
				aggregates.put(elem.getName(), value(elem.getOperator(), Map.of()));
			}
			for (ExtensionElem elem : binds) {
				// An identity copy, ?x bound to ?x, adds nothing, and any other element becomes a
				// select expression; for example, a group element g holding COUNT(?s) and an
				// extension binding ?n to ?g render ?n as (COUNT(?s) AS ?n).
				if (!(elem.getExpr() instanceof Var var && var.getName().equals(elem.getName()))) {
					bound.put(elem.getName(), elem.getExpr());
				}
			}
		}
		StringBuilder sb = new StringBuilder("SELECT ");
		sb.append(distinct ? "DISTINCT " : reduced ? "REDUCED " : "");
		if (elems == null) {
			sb.append("*");
		} else {
			for (ProjectionElem elem : elems) {
				// The alias, when present, names the output column, while bound and aggregates
				// stay keyed by the element name.
				String target = elem.getProjectionAlias().orElse(elem.getName());
				if (bound.containsKey(elem.getName())) {
					sb.append("(").append(value(bound.get(elem.getName()), aggregates)).append(" AS ?").append(target)
							.append(") ");
				} else if (aggregates.containsKey(elem.getName())) {
					sb.append("(").append(aggregates.get(elem.getName())).append(" AS ?").append(target).append(") ");
				} else if (!target.equals(elem.getName())) {
					sb.append("(?").append(elem.getName()).append(" AS ?").append(target).append(") ");
				} else {
					sb.append("?").append(target).append(" ");
				}
			}
		}
		sb.append(from).append("\nWHERE ").append(group(expr));
		// A Group with no binding names is one implicit group, so no GROUP BY is written, but its
		// aggregates still render.
		if (group != null && !group.getGroupBindingNames().isEmpty()) {
			sb.append("\nGROUP BY");
			group.getGroupBindingNames().forEach(n -> sb.append(" ?").append(n));
		}
		// Each condition gets its own HAVING keyword, and any aggregate variables inside it are
		// swapped for their aggregate text.
		for (ValueExpr condition : having) {
			sb.append("\nHAVING (").append(value(condition, aggregates)).append(")");
		}
		if (!orders.isEmpty()) {
			sb.append("\nORDER BY");
			// Orders were collected outermost first, so their keys keep that priority, and every
			// key states its direction explicitly.
			for (Order order : orders) {
				for (OrderElem elem : order.getElements()) {
					String v = value(elem.getExpr(), aggregates);
					sb.append(elem.isAscending() ? " ASC(" : " DESC(").append(v).append(")");
				}
			}
		}
		// The outermost Slice supplies both LIMIT and OFFSET, and either may be missing.
		if (slice != null && slice.hasLimit()) {
			sb.append("\nLIMIT ").append(slice.getLimit());
		}
		if (slice != null && slice.hasOffset()) {
			sb.append("\nOFFSET ").append(slice.getOffset());
		}
		return sb.toString();
	}

	private static TupleExpr below(TupleExpr expr) {
		// Lets select decide whether a Filter sits above a Group with only filters and extensions
		// in between.
		while (expr instanceof Filter || expr instanceof Extension) {
			expr = ((UnaryTupleOperator) expr).getArg();
		}
		return expr;
	}

	private String group(TupleExpr expr) {
		StringBuilder sb = new StringBuilder("{\n");
		pattern(expr, sb);
		return sb.append("}").toString();
	}

	/** A member of a group pattern; a filter is scoped to its own group so that it does not reach its siblings. */
	private void member(TupleExpr expr, StringBuilder sb) {
		// For example, Join(Filter(A), B) becomes a braced A with its FILTER, followed by B, so
		// the filter sees only the solutions of A.
		if (expr instanceof Filter) {
			sb.append(group(expr)).append("\n");
		} else {
			pattern(expr, sb);
		}
	}

	private void pattern(TupleExpr expr, StringBuilder sb) {
		switch (expr) {
		case StatementPattern sp -> graph(sp.getScope(), sp.getContextVar(), term(sp.getSubjectVar()) + " "
				+ term(sp.getPredicateVar()) + " " + term(sp.getObjectVar()) + " .", sb);
		case Join join -> {
			member(join.getLeftArg(), sb);
			// OPTIONAL, MINUS and BIND act on everything written before them in the same group, so
			// a right operand of these kinds gets its own braces; written flat, Join(A,
			// LeftJoin(B, C)) would read back as LeftJoin(Join(A, B), C).
			if (join.getRightArg() instanceof LeftJoin || join.getRightArg() instanceof Difference
					|| join.getRightArg() instanceof Extension) {
				sb.append(group(join.getRightArg())).append("\n");
			} else {
				member(join.getRightArg(), sb);
			}
		}
		case LeftJoin leftJoin -> {
			member(leftJoin.getLeftArg(), sb);
			// The right side is built separately so that the join condition goes inside the
			// OPTIONAL braces, where it sees the variables of both sides.
			StringBuilder right = new StringBuilder("{\n");
			member(leftJoin.getRightArg(), right);
			if (leftJoin.getCondition() != null) {
				right.append("FILTER (").append(value(leftJoin.getCondition(), Map.of())).append(")\n");
			}
			sb.append("OPTIONAL ").append(right).append("}\n");
		}
		// A union of a zero-length path and one fixed-predicate step between the same two terms
		// renders as the optional path, for example ?a <p>? ?b.
		case Union union when union.getLeftArg() instanceof ZeroLengthPath zero
				&& union.getRightArg() instanceof StatementPattern step && step.getPredicateVar().hasValue()
				&& term(zero.getSubjectVar()).equals(term(step.getSubjectVar()))
				&& term(zero.getObjectVar()).equals(term(step.getObjectVar())) -> graph(zero.getScope(),
						zero.getContextVar(), term(zero.getSubjectVar()) + " " + term(step.getPredicateVar()) + "? "
								+ term(zero.getObjectVar()) + " .",
						sb);
		// Each branch is braced, so a nested union shows up as a braced union inside one branch.
		case Union union -> sb.append(group(union.getLeftArg())).append(" UNION ")
				.append(group(union.getRightArg())).append("\n");
		case Difference difference -> {
			member(difference.getLeftArg(), sb);
			sb.append("MINUS ").append(group(difference.getRightArg())).append("\n");
		}
		// Unlike member, this writes the filter into the current group, which fits when the filter
		// is the whole content of the group.
		case Filter filter -> {
			pattern(filter.getArg(), sb);
			sb.append("FILTER (").append(value(filter.getCondition(), Map.of())).append(")\n");
		}
		case Extension extension -> {
			member(extension.getArg(), sb);
			for (ExtensionElem elem : extension.getElements()) {
				// An identity element is skipped, since SPARQL rejects a BIND to a variable
				// already in scope.
				if (!(elem.getExpr() instanceof Var var && var.getName().equals(elem.getName()))) {
					sb.append("BIND (").append(value(elem.getExpr(), Map.of())).append(" AS ?").append(elem.getName())
							.append(")\n");
				}
			}
		}
		case BindingSetAssignment values -> {
			// The names are copied once so that the header and every row share one column order;
			// with columns x and y, a row binding only x to <a> writes (<a> UNDEF).
			List<String> names = new ArrayList<>(values.getBindingNames());
			sb.append("VALUES (").append(names.stream().map(n -> "?" + n).collect(Collectors.joining(" ")))
					.append(") {");
			for (BindingSet bindings : values.getBindingSets()) {
				sb.append(names.stream()
						.map(n -> bindings.getValue(n) == null ? "UNDEF" : RenderUtils.toSPARQL(bindings.getValue(n)))
						.collect(Collectors.joining(" ", " (", ")")));
			}
			sb.append(" }\n");
		}
		case ArbitraryLengthPath path -> graph(path.getScope(), path.getContextVar(), term(path.getSubjectVar())
				+ " (" + path(path.getPathExpression(), term(path.getSubjectVar()), term(path.getObjectVar())) + ")"
				+ (path.getMinLength() == 0 ? "*" : "+") + " " + term(path.getObjectVar()) + " .", sb);
		case Service service -> sb.append("SERVICE ")
				.append(service.isSilent() ? "SILENT " : "")
				.append(term(service.getServiceRef()))
				.append(" ")
				.append(group(service.getServiceExpr()))
				.append("\n");
		// A singleton set is one empty solution, which an empty group already yields, so nothing
		// is written.
		case SingletonSet singleton -> {
		}
		// FILTER (false) removes every solution, which turns the surrounding group into an empty
		// result.
		case EmptySet empty -> sb.append("FILTER (false)\n");
		// A projection or modifier found inside a pattern starts a nested SELECT in braces,
		// without FROM clauses.
		case Projection projection -> sb.append("{ ").append(select(projection, "")).append(" }\n");
		case Slice slice -> sb.append("{ ").append(select(slice, "")).append(" }\n");
		case Distinct distinct -> sb.append("{ ").append(select(distinct, "")).append(" }\n");
		case Reduced reduced -> sb.append("{ ").append(select(reduced, "")).append(" }\n");
		// An ordering has no effect inside a group pattern, so only its argument is written.
		case Order order -> pattern(order.getArg(), sb);
		default -> throw unsupported(expr);
		}
	}

	/** The steps of a property path from one term to another: predicates, inverses, alternatives, sequences. */
	private String path(TupleExpr expr, String from, String to) {
		return switch (expr) {
		// A step matches only when its two ends equal the expected terms; ends in reverse give the
		// inverse ^p.
		case StatementPattern step when step.getPredicateVar().hasValue() && term(step.getSubjectVar()).equals(from)
				&& term(step.getObjectVar()).equals(to) -> term(step.getPredicateVar());
		case StatementPattern step when step.getPredicateVar().hasValue() && term(step.getSubjectVar()).equals(to)
				&& term(step.getObjectVar()).equals(from) -> "^" + term(step.getPredicateVar());
		case Union union -> "(" + path(union.getLeftArg(), from, to) + "|" + path(union.getRightArg(), from, to) + ")";
		// For a sequence, the far end of the first step becomes the start of the rest; Join(?s <p>
		// ?m, ?m <q> ?o) from ?s to ?o gives <p>/<q>.
		case Join join when join.getLeftArg() instanceof StatementPattern first -> {
			String middle = term(first.getSubjectVar()).equals(from) ? term(first.getObjectVar())
					: term(first.getSubjectVar());
			yield path(first, from, middle) + "/" + path(join.getRightArg(), middle, to);
		}
		default -> throw unsupported(expr);
		};
	}

	private void graph(StatementPattern.Scope scope, Var context, String triple, StringBuilder sb) {
		// GRAPH is written only for named-graph scope with a context variable; otherwise the
		// triple is written bare.
		if (scope == StatementPattern.Scope.NAMED_CONTEXTS && context != null) {
			sb.append("GRAPH ").append(term(context)).append(" { ").append(triple).append(" }\n");
		} else {
			sb.append(triple).append("\n");
		}
	}

	private static String term(Var var) {
		// Variables with a value, constants included, print as terms, and only unbound ones print
		// as ?name.
		return var.hasValue() ? RenderUtils.toSPARQL(var.getValue()) : "?" + var.getName();
	}

	private String value(ValueExpr expr, Map<String, String> aggregates) {
		return switch (expr) {
		// An unbound variable that names a group element stands for its aggregate, so the
		// aggregate text is written in its place.
		case Var var when !var.hasValue() && aggregates.containsKey(var.getName()) -> aggregates.get(var.getName());
		case Var var -> term(var);
		case ValueConstant constant -> RenderUtils.toSPARQL(constant.getValue());
		// binary parenthesizes every level, so precedence never needs tracking: a product whose
		// left operand is ?a + ?b renders as ((?a + ?b) * ?c).
		case Compare compare -> binary(compare, compare.getOperator().getSymbol(), aggregates);
		case MathExpr math -> binary(math, math.getOperator().getSymbol(), aggregates);
		case And and -> binary(and, "&&", aggregates);
		case Or or -> binary(or, "||", aggregates);
		case Not not -> "!(" + value(not.getArg(), aggregates) + ")";
		case Bound bound -> "BOUND(" + value(bound.getArg(), aggregates) + ")";
		case Str str -> call("STR", aggregates, str.getArg());
		case Lang lang -> call("LANG", aggregates, lang.getArg());
		case Datatype datatype -> call("DATATYPE", aggregates, datatype.getArg());
		case IsURI isUri -> call("isIRI", aggregates, isUri.getArg());
		case IsBNode isBNode -> call("isBLANK", aggregates, isBNode.getArg());
		case IsLiteral isLiteral -> call("isLITERAL", aggregates, isLiteral.getArg());
		case IsNumeric isNumeric -> call("isNUMERIC", aggregates, isNumeric.getArg());
		case IRIFunction iri -> call("IRI", aggregates, iri.getArg());
		case BNodeGenerator bnode -> bnode.getNodeIdExpr() == null ? "BNODE()"
				: call("BNODE", aggregates, bnode.getNodeIdExpr());
		case SameTerm sameTerm -> call("sameTerm", aggregates, sameTerm.getLeftArg(), sameTerm.getRightArg());
		case LangMatches langMatches -> call("langMatches", aggregates, langMatches.getLeftArg(),
				langMatches.getRightArg());
		case Regex regex -> regex.getFlagsArg() == null
				? call("REGEX", aggregates, regex.getArg(), regex.getPatternArg())
				: call("REGEX", aggregates, regex.getArg(), regex.getPatternArg(), regex.getFlagsArg());
		case If ifExpr -> call("IF", aggregates, ifExpr.getCondition(), ifExpr.getResult(), ifExpr.getAlternative());
		case Coalesce coalesce -> call("COALESCE", aggregates, coalesce.getArguments().toArray(ValueExpr[]::new));
		case ListMemberOperator in -> {
			List<ValueExpr> args = in.getArguments();
			// The first argument is the tested value and the rest form the list; a call with an
			// empty name gives the bare parenthesized list, as in (?x IN (<a>, <b>)).
			yield "(" + value(args.get(0), aggregates) + " IN "
					+ call("", aggregates, args.subList(1, args.size()).toArray(ValueExpr[]::new)) + ")";
		}
		case FunctionCall function -> "<" + function.getURI() + ">"
				+ call("", aggregates, function.getArgs().toArray(ValueExpr[]::new));
		// Aggregate substitution does not reach into the subquery, which is written as an ordinary
		// group.
		case Exists exists -> "EXISTS " + group(exists.getSubQuery());
		// A count with no argument becomes COUNT(*), and it keeps any DISTINCT.
		case Count count -> count.getArg() == null ? "COUNT(" + (count.isDistinct() ? "DISTINCT " : "") + "*)"
				: aggregate("COUNT", count, aggregates, "");
		case Sum sum -> aggregate("SUM", sum, aggregates, "");
		case Avg avg -> aggregate("AVG", avg, aggregates, "");
		case Min min -> aggregate("MIN", min, aggregates, "");
		case Max max -> aggregate("MAX", max, aggregates, "");
		case Sample sample -> aggregate("SAMPLE", sample, aggregates, "");
		case GroupConcat concat -> aggregate("GROUP_CONCAT", concat, aggregates,
				concat.getSeparator() == null ? "" : "; SEPARATOR=" + value(concat.getSeparator(), aggregates));
		case AggregateFunctionCall function -> "<" + function.getIRI() + ">("
				+ (function.isDistinct() ? "DISTINCT " : "")
				+ function.getArguments().stream().map(a -> value(a, aggregates)).collect(Collectors.joining(", ")) + ")";
		default -> throw unsupported(expr);
		};
	}

	private String binary(BinaryValueOperator operator, String symbol, Map<String, String> aggregates) {
		return "(" + value(operator.getLeftArg(), aggregates) + " " + symbol + " "
				+ value(operator.getRightArg(), aggregates) + ")";
	}

	private String call(String name, Map<String, String> aggregates, ValueExpr... args) {
		List<String> rendered = new ArrayList<>();
		for (ValueExpr arg : args) {
			rendered.add(value(arg, aggregates));
		}
		return name + "(" + String.join(", ", rendered) + ")";
	}

	private String aggregate(String name, AbstractAggregateOperator operator, Map<String, String> aggregates,
			String separator) {
		return name + "(" + (operator.isDistinct() ? "DISTINCT " : "") + value(operator.getArg(), aggregates)
				+ separator + ")";
	}

	/**
	 * Returned rather than thrown, so callers write throw unsupported(expr), which also ends a
	 * switch arm.
	 */
	private static IllegalArgumentException unsupported(QueryModelNode node) {
		return new IllegalArgumentException("Cannot render " + node.getClass().getName() + " as SPARQL");
	}
}
