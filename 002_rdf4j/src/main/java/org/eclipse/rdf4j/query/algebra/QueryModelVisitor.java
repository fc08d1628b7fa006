/*
 * Double dispatch over the query model: each node's visit method calls the meet overload for its
 * own class, so an implementation handles every node kind by overload, not by instanceof checks.
 * Recursion happens when a meet implementation calls the node's visitChildren, which calls visit
 * on each child in turn. Node classes with no overload here, such as TupleFunctionCall, call
 * meetOther instead. The type parameter X lets an implementation declare one checked exception for
 * the whole walk, or RuntimeException for none.
 */
package org.eclipse.rdf4j.query.algebra;

/**
 * A visitor of query model nodes: one method per node type. Nodes of types that this interface does not name, such
 * as tuple function calls and triple constructors, are handed to {@link #meetOther(QueryModelNode)}.
 *
 * @param <X> the exception the visitor may throw
 */
public interface QueryModelVisitor<X extends Exception> {

	void meet(AggregateFunctionCall node) throws X;

	void meet(And node) throws X;

	void meet(ArbitraryLengthPath node) throws X;

	void meet(Avg node) throws X;

	void meet(BNodeGenerator node) throws X;

	void meet(BindingSetAssignment node) throws X;

	void meet(Bound node) throws X;

	void meet(Coalesce node) throws X;

	void meet(Compare node) throws X;

	void meet(CompareAll node) throws X;

	void meet(CompareAny node) throws X;

	void meet(Count node) throws X;

	void meet(Datatype node) throws X;

	void meet(DeleteData node) throws X;

	void meet(DescribeOperator node) throws X;

	void meet(Difference node) throws X;

	void meet(Distinct node) throws X;

	void meet(EmptySet node) throws X;

	void meet(Exists node) throws X;

	void meet(Extension node) throws X;

	void meet(ExtensionElem node) throws X;

	void meet(Filter node) throws X;

	void meet(FunctionCall node) throws X;

	void meet(Graph node) throws X;

	void meet(Group node) throws X;

	void meet(GroupConcat node) throws X;

	void meet(GroupElem node) throws X;

	void meet(HasLang node) throws X;

	void meet(HasLangDir node) throws X;

	void meet(IRIFunction node) throws X;

	void meet(If node) throws X;

	void meet(In node) throws X;

	void meet(InsertData node) throws X;

	void meet(Intersection node) throws X;

	void meet(IsBNode node) throws X;

	void meet(IsLiteral node) throws X;

	void meet(IsNumeric node) throws X;

	void meet(IsResource node) throws X;

	void meet(IsTriple node) throws X;

	void meet(IsURI node) throws X;

	void meet(Join node) throws X;

	void meet(Label node) throws X;

	void meet(Lang node) throws X;

	void meet(LangDir node) throws X;

	void meet(LangMatches node) throws X;

	void meet(Lateral node) throws X;

	void meet(LeftJoin node) throws X;

	void meet(ListMemberOperator node) throws X;

	void meet(LocalName node) throws X;

	void meet(MathExpr node) throws X;

	void meet(Max node) throws X;

	void meet(Min node) throws X;

	void meet(MultiProjection node) throws X;

	void meet(Namespace node) throws X;

	void meet(Not node) throws X;

	void meet(Or node) throws X;

	void meet(Order node) throws X;

	void meet(OrderElem node) throws X;

	void meet(Projection node) throws X;

	void meet(ProjectionElem node) throws X;

	void meet(ProjectionElemList node) throws X;

	/**
	 * Reached for the root node of every query tree, so a visitor that starts at the root sees
	 * this call first.
	 */
	void meet(QueryRoot node) throws X;

	void meet(Reduced node) throws X;

	void meet(Regex node) throws X;

	void meet(SameTerm node) throws X;

	void meet(Sample node) throws X;

	void meet(Service node) throws X;

	void meet(SingletonSet node) throws X;

	void meet(Slice node) throws X;

	/**
	 * Reached for a pattern node itself; its subject, predicate, object and optional context
	 * variables come to meet(Var) only if visitChildren is called.
	 */
	void meet(StatementPattern node) throws X;

	void meet(Str node) throws X;

	void meet(StrLangDir node) throws X;

	void meet(Sum node) throws X;

	/**
	 * TripleComponent.visit calls this overload, and the component's role is read from the node.
	 */
	void meet(TripleComponent node) throws X;

	void meet(TripleRef node) throws X;

	void meet(Union node) throws X;

	void meet(ValueConstant node) throws X;

	void meet(Var node) throws X;

	void meet(Window node) throws X;

	void meet(WindowElem node) throws X;

	void meet(WindowFunctionCall node) throws X;

	void meet(ZeroLengthPath node) throws X;

	/**
	 * Receives every node whose visit method calls meetOther, such as TupleFunctionCall, so an
	 * implementation must inspect the node's runtime class here.
	 */
	void meetOther(QueryModelNode node) throws X;
}
