/*
 * Builds the multi-line text of a slow-query log entry from a SlowQueryLogInfo snapshot.
 * formatExecution and formatFirstResult each write their own headline, the sail class name and
 * their elapsed time, then append a shared body. That body is built at most once per info object
 * and then reused through info.formattedCommonSections. It holds thresholds, query type, escaped
 * metadata and binding fields, dataset selectors, and titled sections for the raw query, the
 * unoptimized and optimized explanations and a best-effort SPARQL rendering. Explanation and
 * rendering failures become stack-trace text in their section instead of propagating to the
 * caller.
 */
package org.eclipse.rdf4j.sail.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.helpers.QueryModelTreeToGenericPlanNode;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.explanation.ExplanationImpl;
import org.eclipse.rdf4j.queryrender.RenderUtils;
import org.eclipse.rdf4j.queryrender.sparql.TupleExprIRRenderer;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

class SlowQueryLogFormatter {

	String formatExecution(SlowQueryLogInfo info, long elapsedMillis) {
		String lineSeparator = System.lineSeparator();
		StringBuilder sb = new StringBuilder(1024);
		sb.append("Slow query detected").append(lineSeparator);
		sb.append("sail=").append(info.getSailClassName()).append(lineSeparator);
		sb.append("elapsedMillis=").append(elapsedMillis).append(lineSeparator);
		sb.append(commonSections(info));
		return sb.toString();
	}

	String formatFirstResult(SlowQueryLogInfo info, long elapsedMillisToFirstResult) {
		String lineSeparator = System.lineSeparator();
		StringBuilder sb = new StringBuilder(1024);
		sb.append("Slow query detected while retrieving first result").append(lineSeparator);
		sb.append("sail=").append(info.getSailClassName()).append(lineSeparator);
		sb.append("elapsedMillisToFirstResult=")
				.append(elapsedMillisToFirstResult)
				.append(lineSeparator);
		sb.append(commonSections(info));
		return sb.toString();
	}

	private String commonSections(SlowQueryLogInfo info) {
		// The lambda runs only on the first call for a given info; later calls, including from the
		// other format method, get the cached string, so nothing in the body may depend on elapsed
		// time or on which method asked.
		return info.formattedCommonSections(() -> {
			StringBuilder sb = new StringBuilder(1024);
			appendCommonSections(sb, info);
			return sb.toString();
		});
	}

	private void appendCommonSections(StringBuilder sb, SlowQueryLogInfo info) {
		String lineSeparator = System.lineSeparator();

		sb.append("thresholdSeconds=").append(info.getThresholdSeconds()).append(lineSeparator);
		sb.append("firstResultThresholdSeconds=")
				.append(info.getFirstResultThresholdSeconds())
				.append(lineSeparator);
		sb.append("queryType=").append(info.getQueryType()).append(lineSeparator);
		// Metadata is a sorted TreeMap view, so keys print in alphabetical order, with snapshot
		// error keys mixed in among caller-supplied ones.
		info.getMetadata().forEach((key, value) -> appendField(sb, key, value));
		appendField(sb, "bindingCount", Integer.toString(info.getIncomingBindings().size()));
		// Binding names go through escapeField, which doubles backslashes, while the already
		// N-Triples-encoded values only get control characters escaped.
		info.getIncomingBindings()
				.forEach((name, value) -> sb.append(escapeField("binding." + name)).append('=')
						.append(escapeControls(value))
						.append(lineSeparator));
		appendDataset(sb, info);
		appendSection(sb, "Raw query text", valueOrUnavailable(info.getRawQueryText()));
		appendSection(sb, "Unoptimized explanation",
				explanationToString(Explanation.Level.Unoptimized, info.getUnoptimizedTupleExpr(),
						info.getIncomingBindingNames()));
		appendSection(sb, "Optimized explanation",
				explanationToString(Explanation.Level.Optimized, info.getOptimizedTupleExpr(),
						info.getIncomingBindingNames()));
		appendSection(sb,
				"Rendered optimized query after optimization (WARNING: best-effort; may be incorrect)",
				renderOptimizedQuery(info));
	}

	private void appendDataset(StringBuilder target, SlowQueryLogInfo info) {
		Dataset dataset = info.getDataset();
		// A null dataset prints "unavailable" when the snapshot recorded datasetSnapshotError, and
		// "repository-default" when the query simply had no dataset.
		if (dataset == null) {
			appendField(target, "dataset",
					info.getMetadata().containsKey("datasetSnapshotError") ? "unavailable"
							: "repository-default");
			return;
		}
		appendField(target, "dataset.explicitReadDataset",
				Boolean.toString(dataset.isExplicitReadDataset()));
		appendField(target, "dataset.defaultGraphs",
				selectors(dataset.getDefaultGraphResources()));
		appendField(target, "dataset.namedGraphs", selectors(dataset.getNamedGraphResources()));
		appendField(target, "dataset.defaultRemoveGraphs",
				selectors(dataset.getDefaultRemoveGraphResources()));
		Resource insertGraph = dataset.getDefaultInsertGraphResource();
		appendField(target, "dataset.defaultInsertGraph",
				insertGraph == null ? "DEFAULT" : NTriplesUtil.toNTriplesString(insertGraph));
	}

	/**
	 * A null set prints "unspecified" and a null member prints DEFAULT. Entries are sorted as
	 * strings so output does not depend on set order; an IRI renders as "<...>" and sorts before
	 * DEFAULT because '<' sorts before 'D'.
	 */
	private String selectors(Set<Resource> graphs) {
		if (graphs == null) {
			return "unspecified";
		}
		return graphs.stream()
				.map(graph -> graph == null ? "DEFAULT" : NTriplesUtil.toNTriplesString(graph))
				.sorted()
				.collect(Collectors.joining(", ", "[", "]"));
	}

	private void appendField(StringBuilder target, String key, String value) {
		target.append(escapeField(key)).append('=').append(escapeField(value))
				.append(System.lineSeparator());
	}

	/**
	 * Backslashes are doubled before control characters are escaped, so a real newline becomes
	 * backslash-n while an input backslash followed by n becomes two backslashes and n, and the
	 * two stay distinguishable. A null value prints "unavailable".
	 */
	private String escapeField(String value) {
		return value == null ? "unavailable"
				: escapeControls(value.replace("\\", "\\\\"));
	}

	/**
	 * CR, LF, tab and the Unicode NEL, line separator and paragraph separator are turned into
	 * visible escapes, so each value stays on its own key=value line.
	 */
	private String escapeControls(String value) {
		return value.replace("\r", "\\r")
				.replace("\n", "\\n")
				.replace("\t", "\\t")
				.replace("\u0085", "\\u0085")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	/**
	 * Protected so it can be overridden; round-trip verification is switched off for this
	 * diagnostic rendering.
	 */
	protected TupleExprIRRenderer createRenderer() {
		TupleExprIRRenderer.Config config = new TupleExprIRRenderer.Config();
		config.verifyRoundTrip = false;
		return new TupleExprIRRenderer(config);
	}

	private String renderOptimizedQuery(SlowQueryLogInfo info) {
		if (info.getOptimizedTupleExpr() == null) {
			return "<unavailable>";
		}

		if (info.getQueryType() == Query.QueryType.GRAPH) {
			return "Skipped: GRAPH queries are not rendered because TupleExprIRRenderer has no public CONSTRUCT/DESCRIBE entrypoint.";
		}
		try {
			TupleExprIRRenderer renderer = createRenderer();
			Dataset dataset = info.getDataset();
			// True when a graph set holds a non-IRI member (a null default-graph marker or a blank
			// node), or when an explicit read dataset has no default and no named graphs. Neither
			// case can be written as FROM clauses. For example, an explicit dataset with two empty
			// sets renders with no dataset view, headed by "# explicitReadDataset=true", "#
			// default=[]" and "# named=[]".
			boolean runtimeSelectors = dataset != null
					&& (!onlyIris(dataset.getDefaultGraphResources())
							|| !onlyIris(dataset.getNamedGraphResources())
							|| (dataset.isExplicitReadDataset()
									&& isEmpty(dataset.getDefaultGraphResources())
									&& isEmpty(dataset.getNamedGraphResources())));
			TupleExprIRRenderer.DatasetView datasetView = runtimeSelectors
					? null : toDatasetView(dataset);
			String rendered;
			if (info.getQueryType() == Query.QueryType.BOOLEAN) {
				rendered = renderer.renderAsk(info.getOptimizedTupleExpr(), datasetView);
			} else {
				rendered = renderer.render(info.getOptimizedTupleExpr(), datasetView);
			}
			return runtimeSelectors ? describeRuntimeDataset(dataset) + rendered : rendered;
		} catch (Throwable t) { // NOSONAR - best-effort diagnostics, failures are reported in the text.
			return "<unavailable>" + System.lineSeparator() + System.lineSeparator()
					+ "Renderer throwable:" + System.lineSeparator() + stackTrace(t);
		}
	}

	@SuppressWarnings("deprecation")
	private String explanationToString(Explanation.Level level, TupleExpr tupleExpr,
			Set<String> incomingBindingNames) {
		if (tupleExpr == null) {
			return "<unavailable>";
		}

		try {
			TupleExpr explanationTupleExpr = tupleExpr;
			// Only the unoptimized plan is wrapped. It gets a QueryRoot around a clone, so the
			// stored snapshot is not attached to a new parent; the optimized tree is explained as
			// stored.
			if (level == Explanation.Level.Unoptimized && !(explanationTupleExpr instanceof QueryRoot)) {
				explanationTupleExpr = new QueryRoot(tupleExpr.clone());
			}
			QueryModelTreeToGenericPlanNode converter = new QueryModelTreeToGenericPlanNode(
					explanationTupleExpr, incomingBindingNames, level);
			explanationTupleExpr.visit(converter);
			return new ExplanationImpl(converter.getGenericPlanNode(), false, explanationTupleExpr)
					.toString();
		} catch (Throwable failure) { // NOSONAR - keep diagnostic failures non-fatal.
			return "<unavailable>" + System.lineSeparator()
					+ "Explanation throwable:" + System.lineSeparator() + stackTrace(failure);
		}
	}

	/**
	 * Each graph is cast to IRI, which is only sound because renderOptimizedQuery first checks
	 * onlyIris. Returns null when both lists end up empty, meaning the rendering carries no FROM
	 * clauses.
	 */
	private TupleExprIRRenderer.DatasetView toDatasetView(Dataset dataset) {
		if (dataset == null) {
			return null;
		}
		TupleExprIRRenderer.DatasetView datasetView = new TupleExprIRRenderer.DatasetView();
		Set<Resource> defaults = dataset.getDefaultGraphResources();
		if (defaults != null) {
			for (Resource defaultGraph : defaults) {
				datasetView.addDefault((IRI) defaultGraph);
			}
		}
		Set<Resource> named = dataset.getNamedGraphResources();
		if (named != null) {
			for (Resource namedGraph : named) {
				datasetView.addNamed((IRI) namedGraph);
			}
		}
		if (datasetView.defaultGraphs.isEmpty() && datasetView.namedGraphs.isEmpty()) {
			return null;
		}
		return datasetView;
	}

	private boolean onlyIris(Set<Resource> graphs) {
		return graphs == null || graphs.stream().allMatch(IRI.class::isInstance);
	}

	private boolean isEmpty(Set<Resource> graphs) {
		return graphs == null || graphs.isEmpty();
	}

	private String describeRuntimeDataset(Dataset dataset) {
		StringBuilder description = new StringBuilder(
				"# Runtime dataset selectors (not source FROM clauses)");
		description.append(System.lineSeparator())
				.append("# explicitReadDataset=").append(dataset.isExplicitReadDataset())
				.append(System.lineSeparator());
		appendSelectors(description, "default", dataset.getDefaultGraphResources());
		appendSelectors(description, "named", dataset.getNamedGraphResources());
		return description.toString();
	}

	/**
	 * Unlike selectors, this keeps the set's iteration order and uses SPARQL syntax; a null or
	 * empty set prints as "# name=[]".
	 */
	private void appendSelectors(StringBuilder target, String name, Set<Resource> graphs) {
		target.append("# ").append(name).append("=[");
		if (graphs != null) {
			boolean first = true;
			for (Resource graph : graphs) {
				if (!first) {
					target.append(", ");
				}
				target.append(graph == null ? "DEFAULT" : RenderUtils.toSPARQL(graph));
				first = false;
			}
		}
		target.append(']').append(System.lineSeparator());
	}

	private void appendSection(StringBuilder sb, String title, String content) {
		String lineSeparator = System.lineSeparator();
		sb.append(lineSeparator);
		sb.append(title).append(':').append(lineSeparator);
		sb.append(valueOrUnavailable(content)).append(lineSeparator);
	}

	/**
	 * A blank string, not only null, is shown as "<unavailable>".
	 */
	private String valueOrUnavailable(String value) {
		return value == null || value.isBlank() ? "<unavailable>" : value;
	}

	/**
	 * Captures the full stack trace, including causes, as text for embedding in a section.
	 */
	private String stackTrace(Throwable t) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		t.printStackTrace(printWriter);
		printWriter.flush();
		return stringWriter.toString();
	}
}
