/*
 * Computes, once for a tuple expression, the variable names it reads or binds, the names it
 * outputs, and flags for whether it is repeatable, shareable across evaluations,
 * mapping-parameterized, able to raise a query-fatal error and a variable scope change. The of
 * factory walks the tree and asks QueryEvaluationUtility and TupleExprs for these facts. The
 * instance then only answers through getters, and its name sets are unmodifiable views.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Now;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Immutable facts computed once for a pinned tuple expression.
 */
@Experimental
final class NativeTupleFacts {

	private final Set<String> observedNames;
	private final Set<String> producedNames;
	private final boolean repeatable;
	private final boolean shareableAcrossEvaluations;
	private final boolean mappingParameterized;
	private final boolean mayRaiseQueryFatalError;
	private final boolean scopeChange;

	private NativeTupleFacts(final Set<String> observedNames, final Set<String> producedNames,
			final boolean repeatable, final boolean shareableAcrossEvaluations,
			final boolean mappingParameterized, final boolean mayRaiseQueryFatalError,
			final boolean scopeChange) {
		this.observedNames = Collections.unmodifiableSet(observedNames);
		this.producedNames = Collections.unmodifiableSet(producedNames);
		this.repeatable = repeatable;
		this.shareableAcrossEvaluations = shareableAcrossEvaluations;
		this.mappingParameterized = mappingParameterized;
		this.mayRaiseQueryFatalError = mayRaiseQueryFatalError;
		this.scopeChange = scopeChange;
	}

	static NativeTupleFacts of(final TupleExpr pinned) {
		// Observed names start with every variable name collected from the tree, then gain names
		// bound by extension elements and finally the produced binding names.
		final Set<String> observed = new HashSet<>(VarNameCollector.process(pinned));
		pinned.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(final ExtensionElem node) {
				observed.add(node.getName());
				super.meet(node);
			}
		});
		final Set<String> produced = new HashSet<>(pinned.getBindingNames());
		observed.addAll(produced);
		final boolean repeatable = QueryEvaluationUtility.isRepeatable(pinned);
		// Sharing additionally requires that containsQueryScopedState finds no NOW call anywhere
		// in the tree.
		return new NativeTupleFacts(observed, produced, repeatable,
				repeatable && !containsQueryScopedState(pinned),
				QueryEvaluationUtility.usesMappingParameterizedEvaluation(pinned),
				QueryEvaluationUtility.mayRaiseQueryFatalError(pinned),
				TupleExprs.isVariableScopeChange(pinned));
	}

	static boolean containsQueryScopedState(final QueryModelNode pinned) {
		final class NowDetector extends AbstractSimpleQueryModelVisitor<RuntimeException> {
			private boolean found;

			private NowDetector() {
				super(false);
			}

			@Override
			public void meet(final FunctionCall node) {
				final Optional<Function> function = QueryEvaluationUtility.resolveFunction(node);
				// Only a function that resolves to exactly the Now class counts; subclasses and
				// calls that do not resolve are ignored.
				if (function.filter(f -> f.getClass() == Now.class).isPresent()) {
					found = true;
				}
				// Continuing into the call's arguments means nested NOW calls are found too.
				super.meet(node);
			}
		}
		final NowDetector detector = new NowDetector();
		pinned.visit(detector);
		return detector.found;
	}

	Set<String> observedNames() {
		return observedNames;
	}

	Set<String> producedNames() {
		return producedNames;
	}

	boolean repeatable() {
		return repeatable;
	}

	boolean shareableAcrossEvaluations() {
		return shareableAcrossEvaluations;
	}

	boolean mappingParameterized() {
		return mappingParameterized;
	}

	boolean mayRaiseQueryFatalError() {
		return mayRaiseQueryFatalError;
	}

	boolean discardable() {
		// Discardable is simply the inverse of mayRaiseQueryFatalError, so the two can never both
		// be true.
		return !mayRaiseQueryFatalError;
	}

	boolean scopeChange() {
		return scopeChange;
	}
}
