/*
 * Every node kind has a meet method whose default leads to meetNode. Some kinds go there directly.
 * Others first pass a group hook for binary tuple operators, unary tuple operators, sub-query
 * value operators or unary value operators, and each of those hooks also ends in meetNode. A
 * subclass can therefore act at three levels: one kind, one group, or every node at once.
 * QueryEvaluationUtility.usesMappingParameterizedEvaluation works at the last level by overriding
 * meetNode alone. Since meetNode is where the walk moves down to the children, an override that
 * does its own work before calling super sees a node before its descendants, and one that calls
 * super first sees it after them. The class has no fields, so any state belongs to the subclass,
 * such as the one-element arrays that the utility's visitors fill.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import org.eclipse.rdf4j.query.algebra.AggregateFunctionCall;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Avg;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.BinaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.DeleteData;
import org.eclipse.rdf4j.query.algebra.DescribeOperator;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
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
import org.eclipse.rdf4j.query.algebra.In;
import org.eclipse.rdf4j.query.algebra.InsertData;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsResource;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Label;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangDir;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.LocalName;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Max;
import org.eclipse.rdf4j.query.algebra.Min;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Namespace;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryModelVisitor;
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
import org.eclipse.rdf4j.query.algebra.StrLangDir;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.Sum;
import org.eclipse.rdf4j.query.algebra.TripleComponent;
import org.eclipse.rdf4j.query.algebra.TripleRef;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.UnaryValueOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.Window;
import org.eclipse.rdf4j.query.algebra.WindowElem;
import org.eclipse.rdf4j.query.algebra.WindowFunctionCall;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;

/**
 * A visitor that walks the whole tree. Each node goes to the hook of its kind, if it has one, and then to
 * {@link #meetNode(QueryModelNode)}, which visits the children; a method that is overridden without calling super
 * stops the walk below its node.
 *
 * @param <X> the exception the visitor may throw
 */
public abstract class AbstractQueryModelVisitor<X extends Exception> implements QueryModelVisitor<X> {

	/**
	 * Aggregate calls, like the other kinds below that go straight to meetNode, belong to no group
	 * hook in this class, so only an override of this method or of meetNode catches them.
	 */
	@Override
	public void meet(AggregateFunctionCall node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(And node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(ArbitraryLengthPath node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Avg node) throws X {
		// Avg, Count, GroupConcat, Max, Min, Sample and Sum share meetUnaryValueOperator with
		// operators such as Not and Str, so overriding that hook also catches each of these
		// aggregates.
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(BNodeGenerator node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(BindingSetAssignment node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Bound node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Coalesce node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Compare node) throws X {
		// Compare, And, Or, MathExpr and the other value operators below that skip
		// meetUnaryValueOperator go straight to meetNode, because no group hook covers them.
		meetNode(node);
	}

	@Override
	public void meet(CompareAll node) throws X {
		// CompareAll, CompareAny, Exists and In all pass through meetSubQueryValueOperator and
		// then meetNode. That is why usesMappingParameterizedEvaluation finds each of them by
		// testing instanceof SubQueryValueOperator inside meetNode.
		meetSubQueryValueOperator(node);
	}

	@Override
	public void meet(CompareAny node) throws X {
		meetSubQueryValueOperator(node);
	}

	@Override
	public void meet(Count node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Datatype node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(DeleteData node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(DescribeOperator node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(Difference node) throws X {
		meetBinaryTupleOperator(node);
	}

	@Override
	public void meet(Distinct node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(EmptySet node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Exists node) throws X {
		meetSubQueryValueOperator(node);
	}

	@Override
	public void meet(Extension node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(ExtensionElem node) throws X {
		// ExtensionElem reaches meetNode on its own path, separate from the Extension that holds
		// it, so a hook on unary tuple operators sees only the parent and not its elements.
		meetNode(node);
	}

	@Override
	public void meet(Filter node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(FunctionCall node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Graph node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(Group node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(GroupConcat node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(GroupElem node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(HasLang node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(HasLangDir node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(IRIFunction node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(If node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(In node) throws X {
		meetSubQueryValueOperator(node);
	}

	@Override
	public void meet(InsertData node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Intersection node) throws X {
		meetBinaryTupleOperator(node);
	}

	@Override
	public void meet(IsBNode node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(IsLiteral node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(IsNumeric node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(IsResource node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(IsTriple node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(IsURI node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Join node) throws X {
		meetBinaryTupleOperator(node);
	}

	@Override
	public void meet(Label node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Lang node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(LangDir node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(LangMatches node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Lateral node) throws X {
		// Lateral is handled as a binary tuple operator, so an override of meetBinaryTupleOperator
		// that leaves out super also skips both sides of a LATERAL join.
		meetBinaryTupleOperator(node);
	}

	@Override
	public void meet(LeftJoin node) throws X {
		meetBinaryTupleOperator(node);
	}

	@Override
	public void meet(ListMemberOperator node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(LocalName node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(MathExpr node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Max node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Min node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(MultiProjection node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(Namespace node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Not node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Or node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Order node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(OrderElem node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Projection node) throws X {
		// Projection goes through meetUnaryTupleOperator whether or not it is a sub-query.
		// firstSubqueryProjections overrides this method and leaves out super for sub-queries, so
		// nothing nested inside a found projection is collected.
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(ProjectionElem node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(ProjectionElemList node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(QueryRoot node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(Reduced node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(Regex node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(SameTerm node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Sample node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(Service node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(SingletonSet node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Slice node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(StatementPattern node) throws X {
		// This class always walks into a statement pattern's children.
		// AbstractSimpleQueryModelVisitor, by contrast, can be built to skip them.
		meetNode(node);
	}

	@Override
	public void meet(Str node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(StrLangDir node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Sum node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(TripleComponent node) throws X {
		meetUnaryValueOperator(node);
	}

	@Override
	public void meet(TripleRef node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Union node) throws X {
		meetBinaryTupleOperator(node);
	}

	@Override
	public void meet(ValueConstant node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(Var node) throws X {
		// The default still routes through meetNode, so a meetNode override sees every variable as
		// well. mappingParameterNames overrides this method alone to read variable names.
		meetNode(node);
	}

	@Override
	public void meet(Window node) throws X {
		meetUnaryTupleOperator(node);
	}

	@Override
	public void meet(WindowElem node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(WindowFunctionCall node) throws X {
		meetNode(node);
	}

	@Override
	public void meet(ZeroLengthPath node) throws X {
		meetNode(node);
	}

	@Override
	public void meetOther(QueryModelNode node) throws X {
		// Node kinds without a meet method of their own arrive here and still reach meetNode, so a
		// meetNode override covers them too.
		meetNode(node);
	}

	/**
	 * Called for every binary tuple operator.
	 */
	protected void meetBinaryTupleOperator(BinaryTupleOperator node) throws X {
		// Difference, Intersection, Join, Lateral, LeftJoin and Union share this hook. Overriding
		// it without calling super stops the walk below all of them at once.
		meetNode(node);
	}

	/**
	 * Called for every unary tuple operator.
	 */
	protected void meetUnaryTupleOperator(UnaryTupleOperator node) throws X {
		// The tuple operators routed here include QueryRoot, Filter, Projection, Service and
		// Window. Like the other hooks, it adds nothing beyond the route to meetNode.
		meetNode(node);
	}

	/**
	 * Called for EXISTS, IN and the sub-select comparisons.
	 */
	protected void meetSubQueryValueOperator(SubQueryValueOperator node) throws X {
		// Overriding this hook is the narrowest way to see every CompareAll, CompareAny, Exists
		// and In node. Returning without super leaves their nested patterns unvisited.
		meetNode(node);
	}

	/**
	 * Called for every unary value operator.
	 */
	protected void meetUnaryValueOperator(UnaryValueOperator node) throws X {
		// Only the kinds above that name this hook route here; Compare, And, Or, MathExpr and
		// FunctionCall bypass it, so it does not catch every value expression.
		meetNode(node);
	}

	/**
	 * Visits the children of the node.
	 */
	protected void meetNode(QueryModelNode node) throws X {
		// Every default path ends here, so this one call drives the whole recursion: each child is
		// visited with this same visitor and dispatched to its own meet method. Overriding
		// meetNode without calling super stops the walk at every node, so a replacement must call
		// super to keep descending. usesMappingParameterizedEvaluation does this for every node
		// that is neither a sub-query operator nor a Lateral.
		node.visitChildren(this);
	}
}
