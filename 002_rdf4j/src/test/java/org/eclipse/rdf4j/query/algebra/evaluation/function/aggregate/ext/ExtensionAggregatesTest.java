/*
 * Tests the extension aggregates by fetching their factories by IRI from the custom aggregate
 * registries and driving one group of rows through processor and collector. The `group` helper
 * turns Java values into rows with the value under x and a fixed fraction under p. `unary` and
 * `percentile` build a processor whose argument reads those bindings. `feed` then calls
 * `processAggregate` for every row, in order, before reading `getFinalValue`. Results checked
 * include odd and even medians, distinct filtering, empty groups and bad fractions.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.aggregate.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.AGGF;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateCollector;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateFunctionFactory;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateNAryFunctionFactory;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateProcessor;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.CustomAggregateFunctionRegistry;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.CustomAggregateNAryFunctionRegistry;
import org.junit.jupiter.api.Test;

/**
 * The extension aggregates, reached by IRI through the custom aggregate registries and fed one group of solutions
 * the way the engine feeds them.
 */
class ExtensionAggregatesTest {

	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * A null element leaves x unbound for that row. Every row binds p to decimal 0.5, which the
	 * percentile tests use as the fraction.
	 */
	private static List<BindingSet> group(Object... xs) {
		return java.util.Arrays.stream(xs).map(x -> {
			MapBindingSet row = new MapBindingSet();
			if (x != null) {
				row.setBinding("x", x instanceof Integer i ? VF.createLiteral(BigInteger.valueOf(i))
						: VF.createLiteral(x.toString()));
			}
			row.setBinding("p", VF.createLiteral("0.5", org.eclipse.rdf4j.model.base.CoreDatatype.XSD.DECIMAL));
			return (BindingSet) row;
		}).toList();
	}

	private static Value unary(String iri, boolean distinct, List<BindingSet> rows) {
		AggregateFunctionFactory factory = CustomAggregateFunctionRegistry.getInstance().get(iri).orElseThrow();
		// The processor's value expression reads the x binding of each row.
		AggregateProcessor<?, ?> processor = factory.buildFunction(row -> row.getValue("x"));
		return feed(processor, factory.getCollector(), distinct, rows);
	}

	private static Value percentile(String iri, String fractionName, List<BindingSet> rows) {
		AggregateNAryFunctionFactory factory = CustomAggregateNAryFunctionRegistry.getInstance().get(iri)
				.orElseThrow();
		// Argument index 0 reads x and any other index reads `fractionName`. So passing "x" makes
		// the fraction equal the value, and passing "missing" leaves it unbound.
		AggregateProcessor<?, ?> processor = factory
				.buildFunction((i, row) -> row.getValue(i == 0 ? "x" : fractionName));
		return feed(processor, factory.getCollector(), false, rows);
	}

	private static Value feed(AggregateProcessor<?, ?> processor, AggregateCollector collector, boolean distinct,
			List<BindingSet> rows) {
		HashSet<Object> seen = new HashSet<>();
		// For DISTINCT, `HashSet.add` returns true only the first time a value is seen, so repeats
		// are skipped; otherwise every value is accepted.
		Predicate<?> predicate = distinct ? seen::add : value -> true;
		rows.forEach(row -> processor.processAggregate(row, predicate, collector));
		// The final value is read only after every row has been processed.
		return collector.getFinalValue();
	}

	@Test
	void unaryAggregates() {
		// The null row is skipped, so the median of 5, 1, 3 is 3.
		assertEquals("3", ((Literal) unary(AGGF.median.stringValue(), false, group(5, 1, 3, null))).getLabel());
		// With an even count the two middle values 2 and 3 are averaged to 2.5.
		assertEquals("2.5", ((Literal) unary(AGGF.median.stringValue(), false, group(4, 1, 3, 2))).getLabel());
		// 3 appears three times and 1 twice, so the mode is 3.
		assertEquals("3", ((Literal) unary(AGGF.mode.stringValue(), false, group(1, 3, 3, 1, 3))).getLabel());
		// The unbound last row does not replace the earlier value 1.
		assertEquals("1", ((Literal) unary(AGGF.last.stringValue(), false, group(2, 1, null))).getLabel());
		// DISTINCT reduces 1, 1, 1, 3 to 1 and 3, whose median is 2.
		assertEquals("2", ((Literal) unary(AGGF.median.stringValue(), true, group(1, 1, 1, 3))).getLabel());
		// An empty group gives null, not an error.
		assertNull(unary(AGGF.median.stringValue(), false, group()));
		// A string among numbers makes the median raise an error.
		assertThrows(ValueExprEvaluationException.class,
				() -> unary(AGGF.median.stringValue(), false, group(1, "one")));
	}

	@Test
	void percentilesTakeAValueAndAFraction() {
		assertEquals(2, CustomAggregateNAryFunctionRegistry.getInstance().get(AGGF.percentileDisc.stringValue())
				.orElseThrow().getMaxNumberOfArguments());
		// At fraction 0.5 over 1 to 4, the continuous percentile interpolates to 2.5, while the
		// discrete one picks the existing value 2.
		assertEquals("2.5", ((Literal) percentile(AGGF.percentileCont.stringValue(), "p", group(1, 2, 3, 4)))
				.getLabel());
		assertEquals("2", ((Literal) percentile(AGGF.percentileDisc.stringValue(), "p", group(1, 2, 3, 4)))
				.getLabel());
		// With fractions taken from x (1, then 2) the test expects an error.
		assertThrows(ValueExprEvaluationException.class,
				() -> percentile(AGGF.percentileCont.stringValue(), "x", group(1, 2)));
		// An unbound fraction gives null.
		assertNull(percentile(AGGF.percentileCont.stringValue(), "missing", group(1, 2)));
	}
}
