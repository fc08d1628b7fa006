/*
 * Answers a GROUP BY with a single key whose aggregates all count the same distinct variable, over
 * one statement pattern, by walking an index's distinct (group, counted) prefixes. Consecutive
 * prefixes with the same group id form one group, and the number of those prefixes is its count.
 * `prepare` returns null when the shape or the index orders do not fit, and evaluation falls back
 * to the ordinary plan when the bindings do not fit the pattern or no cursor opens.
 * `GroupCountIteration` keeps the cursor one prefix ahead between calls. When telemetry is enabled
 * it gathers group sizes and merges them into the `Group` metrics on close.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.CancellationPoints;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;

/**
 * Evaluates a single-key GROUP BY whose aggregates all count the same distinct variable over a single statement
 * pattern, by scanning the distinct prefixes of an LMDB index.
 */
@InternalUseOnly
public final class LmdbIndexedDistinctCount {
	private static final String OPERATOR_NAME = "GROUP_BY";
	/**
	 * A power of two, so the mask test in `advance` fires a build checkpoint once every 1024
	 * cursor steps.
	 */
	private static final int BUILD_CHECKPOINT_INTERVAL = 0x400;

	private LmdbIndexedDistinctCount() {
	}

	public static QueryEvaluationStep prepare(Group group, QueryEvaluationContext context, TripleSource tripleSource,
			Supplier<QueryEvaluationStep> fallback) {
		if (!context.allowsDirectVariableReads() || group.getClass() != Group.class
				|| group.getGroupBindingNames().size() != 1 || group.getGroupElements().isEmpty()
				|| !(group.getArg() instanceof StatementPattern statement)) {
			return null;
		}

		String groupName = group.getGroupBindingNames().iterator().next();
		if (groupName == null) {
			return null;
		}
		String distinctName = null;
		// Each aggregate must be a plain, unsubclassed COUNT DISTINCT of an unbound, named
		// variable, and its name must differ from the group key. All aggregates must count one
		// variable: `COUNT(DISTINCT ?o) AS ?a` together with `COUNT(DISTINCT ?o) AS ?b` passes,
		// but adding a count of `?p` returns null.
		for (GroupElem element : group.getGroupElements()) {
			if (!(element.getOperator() instanceof Count count) || count.getClass() != Count.class
					|| !count.isDistinct() || !(count.getArg() instanceof Var variable)
					|| variable.hasValue() || variable.getName() == null || element.getName() == null
					|| groupName.equals(element.getName())) {
				return null;
			}
			if (distinctName != null && !distinctName.equals(variable.getName())) {
				return null;
			}
			distinctName = variable.getName();
		}

		LmdbSinglePatternPrefix pattern = LmdbSinglePatternPrefix.prepare(statement, context, tripleSource);
		if (pattern == null) {
			return null;
		}
		int groupField = pattern.field(groupName);
		int distinctField = pattern.field(distinctName);
		if (groupField < 0 || distinctField < 0) {
			return null;
		}
		// Counting the group variable itself needs a one-field prefix, which gives every group a
		// count of 1. Otherwise the prefix is group then counted field, and the counting loop
		// below depends on equal group ids arriving one after another.
		LmdbSinglePatternPrefix.Scan scan = distinctField == groupField ? pattern.plan(groupField)
				: pattern.plan(groupField, distinctField);
		if (scan == null) {
			return null;
		}

		QueryEvaluationStep ordinary = fallback.get();
		// The setters are resolved once. Every aggregate later receives the same count value.
		BiConsumer<Value, MutableBindingSet> groupSetter = context.setBinding(groupName);
		List<BiConsumer<Value, MutableBindingSet>> countSetters = group.getGroupElements().stream()
				.map(element -> context.setBinding(element.getName())).toList();
		QueryEvaluationStep indexed = bindings -> {
			try {
				// Checked before any cursor is opened, so a disabled heavy operator opens nothing.
				QueryExecutionContext.throwIfHeavyOperatorExecutionDisabled(OPERATOR_NAME);
				LmdbPrefixRunCursor cursor = scan.open();
				return cursor == null ? ordinary.evaluate(bindings)
						: new GroupCountIteration(cursor, scan, group, groupField, context, groupSetter,
								countSetters);
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		};
		return bindings -> pattern.accepts(bindings)
				? new QueryEvaluationStep.DelayedEvaluationIteration(indexed, bindings)
				: ordinary.evaluate(bindings);
	}

	private static final class GroupCountIteration extends LookAheadIteration<BindingSet> {
		private final LmdbPrefixRunCursor cursor;
		private final LmdbSinglePatternPrefix.Scan scan;
		private final Group telemetryGroup;
		private final int groupField;
		private final QueryEvaluationContext context;
		private final BiConsumer<Value, MutableBindingSet> groupSetter;
		private final List<BiConsumer<Value, MutableBindingSet>> countSetters;
		private final QueryExecutionContext.ReplayCheckpoint replay = QueryExecutionContext.replayCheckpoint();

		/**
		 * `runs` counts calls to `advance`. The remaining counters feed telemetry only, and
		 * `groupSizesKnown` switches off for good after the first non-positive size.
		 */
		private int runs;
		private long groupsCreated;
		private long distinctValues;
		private long largestGroup;
		private double groupInputRows;
		private boolean groupSizesKnown = true;
		/**
		 * After the first call, the cursor always rests on the first prefix of the next group, or
		 * `exhausted` is set.
		 */
		private boolean started;
		private boolean exhausted;

		private GroupCountIteration(LmdbPrefixRunCursor cursor, LmdbSinglePatternPrefix.Scan scan,
				Group group, int groupField, QueryEvaluationContext context,
				BiConsumer<Value, MutableBindingSet> groupSetter,
				List<BiConsumer<Value, MutableBindingSet>> countSetters) {
			this.cursor = cursor;
			this.scan = scan;
			this.telemetryGroup = group.isRuntimeTelemetryEnabled() ? group : null;
			this.groupField = groupField;
			this.context = context;
			this.groupSetter = groupSetter;
			this.countSetters = countSetters;
		}

		@Override
		protected BindingSet getNextElement() {
			try {
				if (exhausted) {
					return null;
				}
				// The first call marks the operator as heavy and positions the cursor. An empty
				// scan returns null straight away.
				if (!started) {
					started = true;
					QueryExecutionContext.markHeavy(OPERATOR_NAME);
					QueryExecutionContext.checkpoint("GROUP_BY_START");
					if (!advance()) {
						return null;
					}
				}
				// Steps forward until the group id changes, leaving the cursor on the next group.
				// For the prefixes (g1,a), (g1,b), (g2,c): the first call yields g1 with count 2,
				// the second yields g2 with count 1 and sets `exhausted`, and the third returns
				// null.
				long groupId = cursor.prefixValue(groupField);
				long count = 1L;
				while (advance() && cursor.prefixValue(groupField) == groupId) {
					count++;
				}
				MutableBindingSet result = context.createBindingSet();
				groupSetter.accept(scan.value(groupId), result);
				// The count is emitted as an xsd:integer literal.
				Value countValue = SimpleValueFactory.getInstance().createLiteral(Long.toString(count),
						CoreDatatype.XSD.INTEGER);
				for (BiConsumer<Value, MutableBindingSet> setter : countSetters) {
					setter.accept(countValue, result);
				}
				if (telemetryGroup != null) {
					measureGroup(groupId, count);
				}
				return result;
			} catch (IOException e) {
				QueryEvaluationException failure = new QueryEvaluationException(e);
				ExternalValuePreparation.closeWithSuppressed(this, failure);
				throw failure;
			} catch (RuntimeException | Error failure) {
				ExternalValuePreparation.closeWithSuppressed(this, failure);
				throw failure;
			}
		}

		/**
		 * Every step checks cancellation, the replay checkpoint and whether the operator is still
		 * allowed, then records whether the cursor ran out.
		 */
		private boolean advance() throws IOException {
			CancellationPoints.check(isCancellationRequested() || Thread.currentThread().isInterrupted());
			replay.checkpoint();
			QueryExecutionContext.throwIfHeavyOperatorExecutionDisabled(OPERATOR_NAME);
			if ((++runs & (BUILD_CHECKPOINT_INTERVAL - 1)) == 0) {
				QueryExecutionContext.checkpoint("GROUP_BY_BUILD");
			}
			exhausted = !cursor.next();
			return !exhausted;
		}

		@Override
		protected boolean forwardCancellation() {
			// Nothing is forwarded to the cursor here. Cancellation is picked up by the checks in
			// `advance` and `measureGroup`.
			return true;
		}

		@Override
		protected void handleClose() {
			// The `finally` block records telemetry even when closing the cursor throws.
			try {
				scan.close(cursor);
			} finally {
				recordGroupWork();
			}
		}

		/**
		 * `distinctValues` adds up the counts. Input rows are measured one group at a time until a
		 * measurement returns zero or less, and after that no further group is measured.
		 */
		private void measureGroup(long groupId, long count) throws IOException {
			groupsCreated++;
			distinctValues += count;
			if (groupSizesKnown) {
				CancellationPoints.check(isCancellationRequested() || Thread.currentThread().isInterrupted());
				long rows = scan.measureGroupSize(groupField, groupId);
				groupSizesKnown = rows > 0L;
				if (groupSizesKnown) {
					groupInputRows += rows;
					largestGroup = Math.max(largestGroup, rows);
				}
			}
		}

		private void recordGroupWork() {
			if (telemetryGroup == null) {
				return;
			}
			// Merges this iteration's figures into metrics that other iterations over the same
			// node may also update, hence the lock.
			synchronized (telemetryGroup) {
				String groupsMetric = "groupsCreatedActual";
				String evaluationsMetric = "aggregateEvalCountActual";
				// A negative earlier metric is treated as 0.
				long previousGroups = Math.max(0L, telemetryGroup.getLongMetricActual(groupsMetric));
				long totalGroups = previousGroups + groupsCreated;
				telemetryGroup.setLongMetricActual(groupsMetric, totalGroups);
				telemetryGroup.setLongMetricActual(evaluationsMetric,
						Math.max(0L, telemetryGroup.getLongMetricActual(evaluationsMetric)) + distinctValues);
				String maxSizeMetric = "maxGroupSizeActual";
				String averageSizeMetric = "avgGroupSizeActual";
				double previousAverage = telemetryGroup.getDoubleMetricActual(averageSizeMetric);
				// Sizes are merged only when this iteration measured every group and any earlier
				// average is non-negative. The new average is weighted by group count: 2 earlier
				// groups averaging 5, plus 3 new groups totalling 30 rows, gives (30 + 10) / 5 =
				// 8.
				if (groupSizesKnown && (previousGroups == 0L || previousAverage >= 0d)) {
					telemetryGroup.setLongMetricActual(maxSizeMetric,
							Math.max(largestGroup, telemetryGroup.getLongMetricActual(maxSizeMetric)));
					if (totalGroups > 0L) {
						telemetryGroup.setDoubleMetricActual(averageSizeMetric, (groupInputRows
								+ Math.max(0d, previousAverage) * previousGroups) / totalGroups);
					}
				}
			}
		}
	}
}
