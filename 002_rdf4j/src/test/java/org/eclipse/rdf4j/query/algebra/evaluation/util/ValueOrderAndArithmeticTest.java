/*
 * Checks how ValueComparator sorts values of every kind, how QueryEvaluationUtil and
 * QueryEvaluationUtility compare literals with strict mode on and off, how MathUtil picks a result
 * type for mixed numeric operands, and how QueryEvaluationUtility classifies function calls and
 * expressions. Each test builds its values directly from the shared SimpleValueFactory, so no
 * store or parser is involved. The comparison tests check that some operand pairs raise
 * ValueExprEvaluationException instead of returning false. The classification tests cover
 * repeatability, discarding without evaluation, fatal errors, plan constant folding,
 * mapping-parameterized evaluation and the pinning of resolved functions.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.Compare.CompareOp;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.MathExpr.MathOp;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.junit.jupiter.api.Test;

/**
 * SPARQL's term order, comparison operators and arithmetic.
 */
class ValueOrderAndArithmeticTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Shorthand for a literal with an explicit XSD datatype, used where the lexical form matters,
	 * such as dates with and without a timezone.
	 */
	private static Literal lit(String label, CoreDatatype.XSD datatype) {
		return VF.createLiteral(label, datatype);
	}

	@Test
	void ordersUnboundBlankNodesIrisLiteralsAndTripleTerms() {
		Value triple = VF.createTripleTerm(VF.createIRI("urn:a"), VF.createIRI("urn:p"), VF.createLiteral(1));
		// The list mixes every kind of value and includes a null entry, which Arrays.asList
		// accepts where List.of would throw; the copy into an ArrayList makes it sortable in
		// place.
		List<Value> values = new ArrayList<>(Arrays.asList(triple, VF.createLiteral("b"), VF.createLiteral(10),
				VF.createIRI("urn:b"), VF.createLiteral(new BigDecimal("9.5")), null, VF.createBNode("x"),
				VF.createIRI("urn:a"), VF.createLiteral("a")));
		values.sort(new ValueComparator(QueryExecutionPolicy.DEFAULT));
		// Expected order: null first, then the blank node, IRIs by text, plain literals by label,
		// numeric literals by value so 9.5 comes before 10, and the triple term last.
		assertEquals(Arrays.asList(null, VF.createBNode("x"), VF.createIRI("urn:a"), VF.createIRI("urn:b"),
				VF.createLiteral("a"), VF.createLiteral("b"), VF.createLiteral(new BigDecimal("9.5")),
				VF.createLiteral(10), triple), values);
	}

	@Test
	void strictModeComparesOnlyTheOperatorsOwnTypesByValue() {
		Literal earlier = lit("2020-01-01", CoreDatatype.XSD.DATE);
		Literal later = lit("2020-01-02Z", CoreDatatype.XSD.DATE);
		// Two dates that both lack a timezone compare normally with strict mode off.
		assertTrue(QueryEvaluationUtil.compareLiteralsLT(earlier, lit("2021-01-01", CoreDatatype.XSD.DATE), false));
		// earlier has no timezone and later has Z, so with strict mode on the pair cannot be
		// ordered and the comparison throws instead of answering.
		assertThrows(ValueExprEvaluationException.class, () -> QueryEvaluationUtil.compareLiteralsLT(earlier, later,
				true));
		// With both timezones given, 00:00 at -01:00 is 01:00Z, an hour after 00:00Z, so the first
		// value is less even in strict mode.
		assertTrue(QueryEvaluationUtil.compareLiteralsLT(lit("2020-01-01T00:00:00Z", CoreDatatype.XSD.DATETIME),
				lit("2020-01-01T00:00:00-01:00", CoreDatatype.XSD.DATETIME), true));
		// A non-strict ValueComparator orders 1999-12-31 before 2020-01-01.
		ValueComparator comparator = new ValueComparator();
		comparator.setStrict(false);
		assertTrue(comparator.compare(lit("1999-12-31", CoreDatatype.XSD.DATE), earlier) < 0);
	}

	@Test
	void comparisonOperatorsFollowSparql() throws Exception {
		// Integer 1 and decimal 1.0 are equal by numeric value.
		assertTrue(QueryEvaluationUtil.compare(VF.createLiteral(1), lit("1.0", CoreDatatype.XSD.DECIMAL),
				CompareOp.EQ));
		// NaN is not equal to itself.
		assertFalse(QueryEvaluationUtil.compare(VF.createLiteral(Double.NaN), VF.createLiteral(Double.NaN),
				CompareOp.EQ));
		// The same label with different language tags counts as not equal.
		assertTrue(QueryEvaluationUtil.compareLiteralsNE(VF.createLiteral("a", "en"), VF.createLiteral("a", "fr"),
				true));
		// Ordering operators on language-tagged strings and on IRIs raise an error instead of
		// returning false.
		assertThrows(ValueExprEvaluationException.class,
				() -> QueryEvaluationUtil.compare(VF.createLiteral("a", "en"), VF.createLiteral("b", "en"),
						CompareOp.LT));
		assertThrows(ValueExprEvaluationException.class,
				() -> QueryEvaluationUtil.compare(VF.createIRI("urn:a"), VF.createIRI("urn:b"), CompareOp.LT));
		// An integer compared for equality with a plain string throws in strict mode, gives false
		// in non-strict mode, and is reported as incompatible by QueryEvaluationUtility without an
		// exception.
		assertThrows(ValueExprEvaluationException.class,
				() -> QueryEvaluationUtil.compareEQ(VF.createLiteral(1), VF.createLiteral("1"), true));
		assertFalse(QueryEvaluationUtil.compareEQ(VF.createLiteral(1), VF.createLiteral("1"), false));
		assertEquals(QueryEvaluationUtility.Result.incompatible,
				QueryEvaluationUtility.compare(VF.createLiteral(1), VF.createLiteral("1"), CompareOp.EQ, true));
	}

	@Test
	void arithmeticPromotesTypes() {
		Literal two = VF.createLiteral(BigInteger.TWO);
		// BigInteger literals are integers, and integer times integer stays an integer: 2 * 2 = 4.
		assertEquals(VF.createLiteral(BigInteger.valueOf(4)), MathUtil.compute(two, two, MathOp.MULTIPLY));
		// Integer divided by integer gives a decimal: 5 / 2 = 2.5.
		assertEquals(VF.createLiteral(new BigDecimal("2.5")),
				MathUtil.compute(VF.createLiteral(BigInteger.valueOf(5)), two, MathOp.DIVIDE));
		// Integer plus decimal gives a decimal, 2 + 1.5 = 3.5; this overload also takes the value
		// factory to use.
		assertEquals(VF.createLiteral(new BigDecimal("3.5")),
				MathUtil.compute(two, VF.createLiteral(new BigDecimal("1.5")), MathOp.PLUS, VF));
		// Integer minus float gives a float: 2 - 1.5 = 0.5.
		assertEquals(VF.createLiteral(0.5f), MathUtil.compute(two, VF.createLiteral(1.5f), MathOp.MINUS));
		// A double divided by integer zero gives positive infinity, while integer divided by
		// integer zero throws.
		assertEquals(VF.createLiteral(Double.POSITIVE_INFINITY),
				MathUtil.compute(VF.createLiteral(1.0), VF.createLiteral(BigInteger.ZERO), MathOp.DIVIDE));
		// The decimal quotient 1 / 3 does not terminate, and it comes back cut off at a fixed
		// scale instead of failing.
		assertEquals(lit("0.3333333333333333333333333333333333", CoreDatatype.XSD.DECIMAL),
				MathUtil.compute(VF.createLiteral(BigInteger.ONE), VF.createLiteral(BigInteger.valueOf(3)),
						MathOp.DIVIDE));
		assertThrows(ValueExprEvaluationException.class,
				() -> MathUtil.compute(two, VF.createLiteral(BigInteger.ZERO), MathOp.DIVIDE));
		// Adding a number to a plain string literal throws.
		assertThrows(ValueExprEvaluationException.class,
				() -> MathUtil.compute(two, VF.createLiteral("2"), MathOp.PLUS));
	}

	@Test
	void repeatabilityAndPinningOfFunctionCalls() {
		FunctionCall md5 = new FunctionCall(FN.NAMESPACE + "md5", new ValueConstant(VF.createLiteral("a")));
		Filter filter = new Filter(new SingletonSet(), new FunctionCall(FN.NAMESPACE + "rand"));
		// md5 of a constant is repeatable; rand inside a filter and a BNodeGenerator inside an
		// extension are not.
		assertTrue(QueryEvaluationUtility.isRepeatable(md5));
		assertFalse(QueryEvaluationUtility.isRepeatable(filter));
		assertFalse(QueryEvaluationUtility.isRepeatable(new Extension(new SingletonSet(),
				new ExtensionElem(new BNodeGenerator(), "b"))));
		// A filter whose condition is a repeatable call may be discarded unevaluated; it takes a
		// copy of md5, so the original call is left for the pinning check.
		assertTrue(QueryEvaluationUtility.canDiscardWithoutEvaluation(new Filter(new SingletonSet(), md5.clone())));
		// A call to an IRI with no registered function may raise a query-fatal error.
		assertTrue(QueryEvaluationUtility.mayRaiseQueryFatalError(new FunctionCall("urn:unknown")));
		// now resolves to a function but is not safe to fold into the plan, even under the
		// EXPERIMENTAL policy.
		Function now = QueryEvaluationUtility.resolveFunction(new FunctionCall(FN.NAMESPACE + "now")).orElseThrow();
		assertFalse(QueryEvaluationUtility.isSafeForPlanConstantFolding(now, QueryExecutionPolicy.EXPERIMENTAL));

		// An EXISTS inside a filter uses mapping-parameterized evaluation. Its parameters are the
		// outer names the subquery mentions: of s, o and x, only s and o appear in the pattern.
		Filter exists = new Filter(new SingletonSet(), new Exists(new StatementPattern(new Var("s"), new Var("p"),
				new Var("o"))));
		assertTrue(QueryEvaluationUtility.usesMappingParameterizedEvaluation(exists));
		assertFalse(QueryEvaluationUtility.usesMappingParameterizedEvaluation(filter));
		assertEquals(Set.of("o", "s"), QueryEvaluationUtility.mappingParameterNames(exists, Set.of("s", "o", "x")));

		// Pinning binds the resolved function to the call, so after the URI is renamed the pinned
		// call still resolves, while a fresh call to the new URI finds no function.
		FunctionCall pinned = QueryEvaluationUtility.pinFunctions(md5);
		pinned.setURI("urn:renamed");
		assertTrue(QueryEvaluationUtility.resolveFunction(pinned).isPresent());
		assertTrue(QueryEvaluationUtility.resolveFunction(new FunctionCall("urn:renamed")).isEmpty());
	}
}
