package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Emits the Java source of native LMDB kernels.
 */
@Experimental
final class LmdbNativeKernelEmitter {

	/** Per-kernel emission state; collects the types of the expansion cursors it emits. */
	private static final class Emission {
		private final LmdbNativeKernelIr.Kernel kernel;
		private final List<String> expansionCursorTypes = new ArrayList<>();

		private void emitIntersect(StringBuilder body, LmdbNativeKernelIr.Intersect intersect,
				String nextTemplate, String indent) {
			StringBuilder adjs = new StringBuilder("new NativeLmdbQuerySource.NativeAdjacency[]{");
			// The holder name is taken from the list size before the add, so it matches this
			// cursor's index in expansionCursorTypes: the first intersection gets xc0, the second
			// xc1.
			String holder = "xc" + expansionCursorTypes.size();
			expansionCursorTypes.add("Intersection");
			for (int i = 0; i < intersect.adjacencies.length; i++) {
				adjs.append(i == 0 ? "" : ", ").append("a").append(intersect.adjacencies[i]);
			}
			adjs.append('}');
			// a trailing intersection feeding a count can be counted per group instead of per value
			boolean countDowngrade = LmdbNativeKernelIr.intersectionCountTail(kernel)
					&& kernel.pipeline.get(kernel.pipeline.size() - 1) == intersect
					&& nextTemplate.equals("update();");
			// The holder is built only once and then reused on every pass of the enclosing loop.
			// Only the keys are set again before each bind.
			body.append(indent).append("if (").append(holder).append(" == null) ").append(holder)
					.append(" = new org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors.Intersection(")
					.append(adjs).append(", cancel);\n");
			for (int i = 0; i < intersect.keys.length; i++) {
				body.append(indent).append(holder).append(".key(").append(i).append(", ")
						.append(intersect.keys[i].token()).append(");\n");
			}
			body.append(indent).append(holder).append(".bind();\n");
			// For a total-count tail, the remaining groups are counted in one call, so no loop is
			// emitted.
			if (countDowngrade && LmdbNativeKernelIr.intersectionTotalCountTail(kernel)) {
				body.append(indent).append("updateBy(").append(holder).append(".countRemainingGroups());\n");
				return;
			}
			body.append(indent).append("while (").append(holder).append(countDowngrade ? ".nextGroup()" : ".next()")
					.append(") {\n").append(indent).append("    v").append(intersect.valueCol).append(" = ")
					.append(holder).append(".value();\n");
			if (countDowngrade) {
				StringBuilder predicate = new StringBuilder();
				for (LmdbNativeKernelIr.AggregateOutput output : ((LmdbNativeKernelIr.Aggregate) kernel.terminal).outputs) {
					// One output of kind 0 makes the predicate "true" for every group. Otherwise
					// the predicate ORs the bound checks of each output's column.
					if (output.kind == 0) {
						predicate = new StringBuilder("true");
						break;
					}
					if (!predicate.isEmpty()) {
						predicate.append(" || ");
					}
					predicate.append("KernelHooks.isBoundValue(hooks, v").append(output.col).append(')');
				}
				body.append(indent).append("        updateBy((").append(predicate).append(") ? ").append(holder)
						.append(".groupMultiplicity() : 1L);\n");
			} else {
				body.append(next(nextTemplate, indent + "        "));
			}
			body.append(indent).append("}\n");
		}

		private void emitPathExpand(StringBuilder body, LmdbNativeKernelIr.PathExpand path, String nextTemplate,
				String indent) {
			StringBuilder ctxs = new StringBuilder("new long[]{");
			for (int i = 0; i < path.contexts.length; i++) {
				ctxs.append(i == 0 ? "" : ", ").append(path.contexts[i].token());
			}
			ctxs.append('}');
			// The braces keep the local name xc private to this block. A new Path cursor is built
			// each time this point is reached, and it is closed through the cursor scope.
			body.append(indent).append("{\n")
					.append(indent)
					.append("    org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors.Path xc = new org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors.Path(a")
					.append(path.adjacency).append(", ")
					.append(path.source.token()).append(", ").append(path.minHops).append(", ").append(ctxs)
					.append(", cancel);\n");
			beginCursorScope(body, indent + "    ");
			body.append(indent).append("    while (xc.next()) {\n")
					.append(indent).append("        v").append(path.dstCol).append(" = xc.value();\n")
					.append(next(nextTemplate, indent + "        "))
					.append(indent).append("    }\n");
			endCursorScope(body, indent + "    ", "KernelRuntime.closeCursor(xc, cursorFailure);");
			body.append(indent).append("}\n");
		}
	}

}
