/*
 * Tests the SPARQL numeric functions through the function registry. The result keeps the
 * argument's datatype: integer, decimal, double or float. Rounding is checked for halves in
 * negative decimals and positive floats, `rand` is checked for the range 0 inclusive to 1
 * exclusive, and non-numeric arguments and extra arguments are refused.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.numeric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.junit.jupiter.api.Test;

/**
 * SPARQL's numeric functions, called by IRI through the registry: the result keeps the argument's type.
 */
class NumericFunctionsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private static Value call(String name, Value... args) {
		return FunctionRegistry.getInstance().get(FN.NAMESPACE + name).orElseThrow().evaluate(VF, args);
	}

	@Test
	void computeInTheArgumentsType() {
		// Integer -3 gives integer 3, not a double.
		assertEquals(VF.createLiteral(BigInteger.valueOf(3)),
				call("numeric-abs", VF.createLiteral(BigInteger.valueOf(-3))));
		// Ceiling of decimal -2.5 is decimal -2.
		assertEquals(VF.createLiteral(new BigDecimal("-2")),
				call("numeric-ceil", VF.createLiteral(new BigDecimal("-2.5"))));
		// Floor of double -2.5 is double -3.0.
		assertEquals(VF.createLiteral(-3.0), call("numeric-floor", VF.createLiteral(-2.5)));
		// Decimal -2.5 rounds to -2, toward positive infinity, while float 2.5 rounds to float
		// 3.0.
		assertEquals(VF.createLiteral(new BigDecimal("-2")),
				call("numeric-round", VF.createLiteral(new BigDecimal("-2.5"))));
		assertEquals(VF.createLiteral(3.0f), call("numeric-round", VF.createLiteral(2.5f)));
		double random = ((Literal) call("rand")).doubleValue();
		assertTrue(random >= 0 && random < 1);
	}

	@Test
	void refuseNonNumbers() {
		// A string that looks like a number is still refused.
		assertThrows(ValueExprEvaluationException.class, () -> call("numeric-abs", VF.createLiteral("-3")));
		// `rand` takes no arguments, so passing one raises an error.
		assertThrows(ValueExprEvaluationException.class, () -> call("rand", VF.createLiteral(1)));
	}
}
