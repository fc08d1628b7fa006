/*
 * Answers a DISTINCT over a plain projection of one statement pattern by scanning an LMDB index
 * whose leading fields are exactly the projected variables, so each distinct prefix comes out
 * once. `prepare` returns null whenever the query shape or the available index orders do not fit,
 * and the caller then uses another strategy. At run time the indexed path is used only when the
 * incoming bindings satisfy the pattern and a cursor opens. `Results` turns each cursor step into
 * a binding set by resolving stored ids to values through the scan.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.DistinctIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.CancellationPoints;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;

/**
 * Evaluates a DISTINCT projection over a single statement pattern by scanning the distinct prefixes of one LMDB
 * index that starts with the projected fields.
 */
@InternalUseOnly
public final class LmdbIndexedDistinct {
	private LmdbIndexedDistinct() {
	}

	public static QueryEvaluationStep prepare(Distinct distinct, QueryEvaluationContext context,
			TripleSource tripleSource, Supplier<QueryEvaluationStep> fallback) {
		// Exact class checks exclude subclasses, and projections that carry a graph parameter or
		// projection context are not handled.
		if (!context.allowsDirectVariableReads() || distinct.getClass() != Distinct.class
				|| !(distinct.getArg() instanceof Projection projection)
				|| projection.getClass() != Projection.class
				|| !(projection.getArg() instanceof StatementPattern statement)
				|| projection.getInheritedGraphParameter() != null || projection.getProjectionContext() != null) {
			return null;
		}
		LmdbSinglePatternPrefix pattern = LmdbSinglePatternPrefix.prepare(statement, context, tripleSource);
		if (pattern == null) {
			return null;
		}

		List<ProjectionElem> elements = projection.getProjectionElemList().getElements();
		ProjectedField[] outputs = new ProjectedField[elements.size()];
		Set<String> targetNames = new HashSet<>(elements.size());
		int[] fields = new int[elements.size()];
		int fieldCount = 0;
		int fieldMask = 0;
		// Every projected name must be a variable of the pattern, and no two elements may bind the
		// same target. A field projected under two aliases enters the prefix once but gets two
		// outputs: for `?s` and `?s AS ?x`, `fields` is [s] while `outputs` holds two setters that
		// both read field s.
		for (int index = 0; index < elements.size(); index++) {
			ProjectionElem element = elements.get(index);
			String target = element.getProjectionAlias().orElse(element.getName());
			int field = pattern.field(element.getName());
			if (field < 0 || !targetNames.add(target)) {
				return null;
			}
			int bit = 1 << field;
			if ((fieldMask & bit) == 0) {
				fields[fieldCount++] = field;
				fieldMask |= bit;
			}
			outputs[index] = new ProjectedField(field, context.setBinding(target));
		}
		if (fieldCount == 0) {
			return null;
		}
		// The prefix holds each distinct projected field once, in projection order.
		int[] prefix = Arrays.copyOf(fields, fieldCount);
		Var order = statement.getOrder();
		int fixedFields = 0;
		// When the pattern has an order variable, it must be projected and is moved to the front,
		// so [p, s] ordered by s becomes [s, p]. Setting `fixedFields` to 1 keeps it first during
		// the permutation search.
		if (order != null) {
			int orderedField = pattern.field(order.getName());
			if (orderedField < 0 || (fieldMask & (1 << orderedField)) == 0) {
				return null;
			}
			int position = 0;
			while (prefix[position] != orderedField) {
				position++;
			}
			swap(prefix, 0, position);
			fixedFields = 1;
		}
		LmdbSinglePatternPrefix.Scan scan = planPrefix(pattern, prefix, fixedFields);
		if (scan == null) {
			return null;
		}
		// The fallback is built once here and reused by every evaluation that cannot take the
		// indexed path.
		QueryEvaluationStep ordinary = fallback.get();
		QueryEvaluationStep indexed = bindings -> {
			try {
				LmdbPrefixRunCursor cursor = scan.open();
				// A null cursor means the scan cannot run for this call, so the ordinary plan
				// answers instead.
				return cursor == null ? ordinary.evaluate(bindings)
						: new Results(cursor, scan, context, outputs);
			} catch (IOException failure) {
				throw new QueryEvaluationException(failure);
			}
		};
		// The choice is made per call from the incoming bindings, and the delayed iteration opens
		// the cursor only when first read.
		return bindings -> pattern.accepts(bindings)
				? new QueryEvaluationStep.DelayedEvaluationIteration(indexed, bindings)
				: ordinary.evaluate(bindings);
	}

	/**
	 * Runs a depth-first search over orderings of `fields[offset..]` and returns the first plan
	 * the pattern accepts. After a failed branch the swap is undone, and on success the array is
	 * left in the order that was planned. For [a, b] it tries [a, b], then [b, a]; n fields can
	 * cost up to n! calls to `plan`.
	 */
	private static LmdbSinglePatternPrefix.Scan planPrefix(LmdbSinglePatternPrefix pattern, int[] fields,
			int offset) {
		if (offset == fields.length) {
			return pattern.plan(fields);
		}
		for (int candidate = offset; candidate < fields.length; candidate++) {
			swap(fields, offset, candidate);
			LmdbSinglePatternPrefix.Scan plan = planPrefix(pattern, fields, offset + 1);
			if (plan != null) {
				return plan;
			}
			swap(fields, offset, candidate);
		}
		return null;
	}

	private static void swap(int[] fields, int first, int second) {
		int field = fields[first];
		fields[first] = fields[second];
		fields[second] = field;
	}

	/**
	 * Links one output binding to the pattern field whose prefix id supplies its value.
	 */
	private record ProjectedField(
			int field,
			BiConsumer<org.eclipse.rdf4j.model.Value, MutableBindingSet> setter) {
	}

	private static final class Results extends LookAheadIteration<BindingSet> {
		private final LmdbPrefixRunCursor cursor;
		private final LmdbSinglePatternPrefix.Scan scan;
		private final QueryEvaluationContext context;
		private final ProjectedField[] outputs;
		/**
		 * Each iteration gets its own replay checkpoint, which is checked before every cursor
		 * step.
		 */
		private final QueryExecutionContext.ReplayCheckpoint replay = QueryExecutionContext.replayCheckpoint();

		private Results(LmdbPrefixRunCursor cursor, LmdbSinglePatternPrefix.Scan scan,
				QueryEvaluationContext context, ProjectedField[] outputs) {
			this.cursor = cursor;
			this.scan = scan;
			this.context = context;
			this.outputs = outputs;
		}

		@Override
		protected BindingSet getNextElement() {
			try {
				// Cancellation and thread interruption are checked before each step, so a long
				// scan can be stopped between rows.
				CancellationPoints.check(isCancellationRequested() || Thread.currentThread().isInterrupted());
				replay.checkpoint();
				if (!cursor.next()) {
					return null;
				}
				// Runs only after a new distinct prefix has been found.
				DistinctIteration.checkExecution();
				MutableBindingSet result = context.createBindingSet();
				for (ProjectedField output : outputs) {
					// Each output reads the id at its field from the current prefix and resolves
					// it to a value through the scan.
					output.setter().accept(scan.value(cursor.prefixValue(output.field())), result);
				}
				return result;
			} catch (IOException cause) {
				QueryEvaluationException failure = new QueryEvaluationException(cause);
				ExternalValuePreparation.closeWithSuppressed(this, failure);
				throw failure;
			} catch (RuntimeException | Error failure) {
				ExternalValuePreparation.closeWithSuppressed(this, failure);
				throw failure;
			}
		}

		@Override
		protected boolean forwardCancellation() {
			CooperativeCancellation.forward(cursor);
			return true;
		}

		@Override
		protected void handleClose() {
			// The cursor is handed back to the scan that opened it.
			scan.close(cursor);
		}
	}
}
