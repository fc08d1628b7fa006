package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;

import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.junit.jupiter.api.Test;

/**
 * A lateral right side keeps a declared input only where the left rows bind it or the right side gives it out.
 */
class LateralRightScopeTest {

	// { SELECT ?y WHERE { ?x ?p ?y } }, with ?x and ?y declared inputs
	private final TupleExpr right = new Projection(
			new StatementPattern(new Var("x"), new Var("p"), new Var("y")),
			new ProjectionElemList(new ProjectionElem("y")), true);

	@Test
	void inputsLeftUnboundAndHiddenBecomeLocal() {
		TupleExpr scoped = LateralQueryEvaluationStep.prepareRightScope(right, Set.of("x", "y"), Set.of("p"));

		assertThat(scoped).isNotSameAs(right);
		assertThat(VarNameCollector.process(scoped)).doesNotContain("x").contains("y", "p");
		assertThat(scoped.getBindingNames()).containsExactly("y");
		assertThat(VarNameCollector.process(right)).contains("x");
	}

	@Test
	void boundOrGivenOutInputsKeepTheRightSide() {
		assertThat(LateralQueryEvaluationStep.prepareRightScope(right, Set.of("x", "y"), Set.of("x")))
				.isSameAs(right);
	}
}
