/*
 * Applies a SPARQL projection on top of an argument step, writing each projected source variable
 * under its alias. When the projection has no enclosing Projection or MultiProjection, only
 * projected names appear in the output, and an unbound projected name falls back to the parent
 * binding of the same name. Otherwise every parent binding is carried through and projected values
 * overwrite it. Results come from one of three paths: a BindingSet iteration built on project, a
 * native row cursor over a fixed schema used when the argument requires physical results, or a
 * physical plan that remaps column evidence and can be rebound.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

@Experimental
final class NativeBindingSetProjectionStep implements NativeResultStep, LmdbNativePhysicalPlan {

	private final QueryEvaluationStep arg;
	/**
	 * Parallel arrays: sourceNames[i] is read from the argument's rows and written under
	 * targetNames[i], which is the alias, or the source name when there is no alias.
	 */
	private final String[] sourceNames;
	private final String[] targetNames;
	/**
	 * True for nested projections. The private constructor copies it so that rebound steps keep
	 * the same output shape.
	 */
	private final boolean includeAllParentBindings;

	NativeBindingSetProjectionStep(QueryEvaluationStep arg, Projection projection) {
		this.arg = arg;
		List<ProjectionElem> elements = projection.getProjectionElemList().getElements();
		sourceNames = new String[elements.size()];
		targetNames = new String[elements.size()];
		for (int i = 0; i < elements.size(); i++) {
			ProjectionElem element = elements.get(i);
			sourceNames[i] = element.getName();
			targetNames[i] = element.getProjectionAlias().orElse(element.getName());
		}
		includeAllParentBindings = !isOuterProjection(projection);
	}

	/**
	 * Shares the name arrays and mode of an existing step but wraps a different argument, used
	 * when a physical plan supplies its own child step.
	 */
	private NativeBindingSetProjectionStep(QueryEvaluationStep arg, NativeBindingSetProjectionStep original) {
		this.arg = arg;
		sourceNames = original.sourceNames;
		targetNames = original.targetNames;
		includeAllParentBindings = original.includeAllParentBindings;
	}

	@Override
	public NativePhysicalResultPlan physicalPlan(BindingSet bindings) {
		// Only a NativeResultStep argument can supply a physical plan. Any other argument, or a
		// null child plan, makes this step report none.
		NativePhysicalResultPlan child = arg instanceof NativeResultStep nativeStep
				? nativeStep.physicalPlan(bindings)
				: null;
		return child == null ? null : physicalResult(child);
	}

	/**
	 * For a nested projection all child columns are kept first, then each source column is copied
	 * under its target name. If any source column lacks evidence, the evidence is dropped as a
	 * whole rather than reported in part. For example, sources [s, o] with targets [s, x] under an
	 * outer projection yield columns s and x only.
	 */
	private NativePhysicalResultPlan physicalResult(NativePhysicalResultPlan child) {
		NativePhysicalOutputEvidence evidence = child.outputEvidence();
		if (evidence != null) {
			Map<String, NativePhysicalOutputEvidence.Column> mapped = new LinkedHashMap<>();
			if (includeAllParentBindings) {
				mapped.putAll(evidence.columns());
			}
			for (int index = 0; index < sourceNames.length; index++) {
				NativePhysicalOutputEvidence.Column column = evidence.column(sourceNames[index]);
				if (column == null) {
					evidence = null;
					break;
				}
				mapped.put(targetNames[index], column);
			}
			if (evidence != null) {
				evidence = evidence.withColumns(child.input(), mapped);
			}
		}
		return physicalResult(child, evidence);
	}

	private NativePhysicalResultPlan physicalResult(NativePhysicalResultPlan child,
			NativePhysicalOutputEvidence evidence) {
		return new NativePhysicalResultPlan(
				new NativeBindingSetProjectionStep(child.step(), this),
				child.input(),
				child.rebindRecipe() == null ? null : (prepared, worker, bindings) -> {
					// Rebinding returns null unless the prepared step is a projection with
					// identical names and mode, because the captured evidence was derived for this
					// exact shape.
					if (!(prepared instanceof NativeBindingSetProjectionStep actual)
							|| !Arrays.equals(sourceNames, actual.sourceNames)
							|| !Arrays.equals(targetNames, actual.targetNames)
							|| includeAllParentBindings != actual.includeAllParentBindings) {
						return null;
					}
					NativePhysicalResultPlan rebound = child.rebind(actual.arg, worker, bindings);
					return rebound == null ? null : actual.physicalResult(rebound, evidence);
				},
				"PROJECTION[" + child.physicalProperties() + "]",
				evidence);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Evaluation goes through the native cursor, and its rows are converted back to binding
		// sets.
		if (requiresPhysicalResults()) {
			return NativeResultSteps.rdf(evaluateNative(bindings));
		}
		var delegate = arg.evaluate(bindings);
		// The delegate's execution context is handed to the iteration so that callers can reach it
		// through NativeExecutionContextCarrier.
		return new ProjectionIteration(delegate, bindings, sourceNames, targetNames, includeAllParentBindings,
				NativeExecutionContextCarrier.contextOf(delegate));
	}

	@Override
	public boolean requiresPhysicalResults() {
		return arg instanceof NativeResultStep nativeStep
				&& nativeStep.requiresPhysicalResults();
	}

	@Override
	public NativeResultCursor evaluateNative(BindingSet bindings) {
		NativeResultCursor delegate = NativeResultSteps.open(arg, bindings);
		// Schema order puts parent binding names first (nested case only), then each target not
		// already present. computeIfAbsent keeps a repeated name at its first index. For example,
		// parent {a, b} with targets [b, c] gives a=0, b=1, c=2.
		Map<String, Integer> indices = new LinkedHashMap<>();
		if (includeAllParentBindings) {
			bindings.getBindingNames().forEach(name -> indices.put(name, indices.size()));
		}
		for (String target : targetNames) {
			indices.computeIfAbsent(target, ignored -> indices.size());
		}
		var schema = new NativeResultRow.Schema(indices.keySet().toArray(String[]::new));
		return NativeResultSteps.map(delegate, source -> {
			NativeResultCell[] cells = new NativeResultCell[schema.size()];
			for (int index = 0; index < cells.length; index++) {
				// Each row starts from the parent values in the nested case, and from all-unbound
				// cells otherwise.
				var value = includeAllParentBindings ? bindings.getValue(schema.name(index)) : null;
				cells[index] = value == null ? NativeResultCell.unbound() : NativeResultCell.term(value);
			}
			for (int index = 0; index < sourceNames.length; index++) {
				NativeResultCell cell = source.cell(sourceNames[index]);
				// Under an outer projection, an unbound source falls back to the parent's value
				// for the same source name, matching project.
				if (!includeAllParentBindings && cell.state() != NativeResultCell.State.BOUND) {
					var parent = bindings.getValue(sourceNames[index]);
					if (parent != null) {
						cell = NativeResultCell.term(parent);
					}
				}
				// Unbound cells never overwrite, so a parent value stays in place when the source
				// leaves that name unbound.
				if (cell.state() == NativeResultCell.State.BOUND) {
					cells[indices.get(targetNames[index])] = cell;
				}
			}
			return new NativeResultRow(schema, cells);
		});
	}

	@Override
	public void explainStrategies() {
		LmdbNativeStrategyPreview.inspect(arg);
	}

	/**
	 * Walks every ancestor up to the root. Any enclosing Projection or MultiProjection marks the
	 * node as nested, and only a node with neither is outer.
	 */
	private static boolean isOuterProjection(QueryModelNode node) {
		QueryModelNode ancestor = node;
		while (ancestor.getParentNode() != null) {
			ancestor = ancestor.getParentNode();
			if (ancestor instanceof Projection || ancestor instanceof MultiProjection) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String nativePhysicalPlan() {
		// The plan text nests the argument's native plan, or falls back to its class name.
		String inner = arg instanceof LmdbNativePhysicalPlan physical
				? physical.nativePhysicalPlan()
				: arg.getClass().getSimpleName();
		return "NativeProjection(arg=" + inner + ")";
	}

	/**
	 * Projects delegate binding sets lazily, one per next call, and closes itself once the
	 * delegate is exhausted or throws.
	 */
	private static final class ProjectionIteration implements
			CloseableIteration<BindingSet>,
			CooperativeCancellation,
			NativeExecutionContextCarrier {
		private final CloseableIteration<BindingSet> delegate;
		private final BindingSet parentBindings;
		private final String[] sourceNames;
		private final String[] targetNames;
		private final boolean includeAllParentBindings;
		private final NativeExecutionContext executionContext;
		private final NativeExecutionContext.Lease lease;
		private boolean closed;

		private ProjectionIteration(
				CloseableIteration<BindingSet> delegate,
				BindingSet parentBindings,
				String[] sourceNames,
				String[] targetNames,
				boolean includeAllParentBindings,
				NativeExecutionContext executionContext) {
			this.delegate = delegate;
			this.parentBindings = parentBindings;
			this.sourceNames = sourceNames;
			this.targetNames = targetNames;
			this.includeAllParentBindings = includeAllParentBindings;
			this.executionContext = executionContext;
			// Holds a lease on the delegate's execution context, which close releases together
			// with the delegate.
			this.lease = NativeExecutionContextCarrier.retain(delegate);
		}

		@Override
		public boolean hasNext() {
			if (closed) {
				return false;
			}
			try {
				boolean result = delegate.hasNext();
				if (!result) {
					close();
				}
				return result;
			} catch (RuntimeException | Error e) {
				try {
					close();
				} catch (RuntimeException | Error cleanup) {
					if (cleanup != e) {
						e.addSuppressed(cleanup);
					}
				}
				throw e;
			}
		}

		@Override
		public BindingSet next() {
			if (closed) {
				throw new NoSuchElementException();
			}
			try {
				return project(delegate.next(), parentBindings, sourceNames, targetNames,
						includeAllParentBindings);
			} catch (RuntimeException | Error e) {
				try {
					close();
				} catch (RuntimeException | Error cleanup) {
					if (cleanup != e) {
						e.addSuppressed(cleanup);
					}
				}
				throw e;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			if (!closed) {
				// Setting the flag first makes close idempotent and keeps hasNext false from then
				// on.
				closed = true;
				NativeExecutionContextCarrier.closeWithLease(delegate, lease);
			}
		}

		@Override
		public boolean requestCancellation() {
			// Cancellation is forwarded only while open, and only to a delegate that supports it.
			if (!closed && delegate instanceof CooperativeCancellation cancellation) {
				return cancellation.requestCancellation();
			}
			return false;
		}

		@Override
		public NativeExecutionContext executionContext() {
			return executionContext;
		}
	}

	/**
	 * Builds a new MapBindingSet sized for the parent bindings plus the targets. A later target
	 * overwrites an earlier or parent value with the same name. For example, with an outer
	 * projection, source {x=1}, parent {y=2}, and sources and targets [x, y], the result is {x=1,
	 * y=2}, because y falls back to the parent.
	 */
	static BindingSet project(BindingSet source, BindingSet parentBindings, String[] sourceNames, String[] targetNames,
			boolean includeAllParentBindings) {
		var result = new MapBindingSet(parentBindings.size() + targetNames.length);
		if (includeAllParentBindings) {
			for (Binding binding : parentBindings) {
				result.setBinding(binding);
			}
		}
		for (int i = 0; i < sourceNames.length; i++) {
			var value = source.getValue(sourceNames[i]);
			if (!includeAllParentBindings && value == null) {
				value = parentBindings.getValue(sourceNames[i]);
			}
			if (value != null) {
				result.setBinding(targetNames[i], value);
			}
		}
		return result;
	}
}
