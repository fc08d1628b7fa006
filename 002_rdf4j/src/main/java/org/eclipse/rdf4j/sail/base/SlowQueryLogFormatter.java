/*
 * Builds the multi-line slow-query log text from a SlowQueryLogInfo. The two entry points differ
 * only in their header lines: total elapsed time with its threshold, or time to first result with
 * the first-result threshold. Both then add the query type and four titled sections: raw text,
 * unoptimized and optimized plan explanations, and a best-effort SPARQL rendering of the optimized
 * expression. Null or blank section content prints as "<unavailable>". Renderer failures become a
 * stack trace in the text instead of being thrown.
 */
package org.eclipse.rdf4j.sail.base;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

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

class SlowQueryLogFormatter {

	/**
	 * Formats the log message for a query whose full execution was slow.
	 *
	 * @param info information collected while the query executed
	 * @param elapsedMillis full elapsed query-execution time in milliseconds
	 * @return multi-line log message with execution times, explanations, and rendered query text
	 */
	String formatExecution(SlowQueryLogInfo info, long elapsedMillis) {
		String lineSeparator = System.lineSeparator();
		// The capacity is only an initial size; the builder grows as needed.
		StringBuilder sb = new StringBuilder(1024);
		sb.append("Slow query detected").append(lineSeparator);
		sb.append("sail=").append(info.getSailClassName()).append(lineSeparator);
		sb.append("elapsedMillis=").append(elapsedMillis).append(lineSeparator);
		sb.append("thresholdSeconds=").append(info.getThresholdSeconds()).append(lineSeparator);
		appendCommonSections(sb, info);
		return sb.toString();
	}

	/**
	 * Formats the log message for a query that was slow to deliver its first result.
	 *
	 * @param info information collected while the query executed
	 * @param elapsedMillisToFirstResult elapsed time to fetch the first result in milliseconds
	 * @return multi-line log message with first-result timing, explanations, and rendered query text
	 */
	String formatFirstResult(SlowQueryLogInfo info, long elapsedMillisToFirstResult) {
		String lineSeparator = System.lineSeparator();
		StringBuilder sb = new StringBuilder(1024);
		sb.append("Slow query detected while retrieving first result").append(lineSeparator);
		sb.append("sail=").append(info.getSailClassName()).append(lineSeparator);
		sb.append("elapsedMillisToFirstResult=").append(elapsedMillisToFirstResult).append(lineSeparator);
		sb.append("firstResultThresholdSeconds=").append(info.getFirstResultThresholdSeconds()).append(lineSeparator);
		appendCommonSections(sb, info);
		return sb.toString();
	}

	private void appendCommonSections(StringBuilder sb, SlowQueryLogInfo info) {
		String lineSeparator = System.lineSeparator();
		sb.append("queryType=").append(info.getQueryType()).append(lineSeparator);
		// Blank raw text counts as unavailable, the same as null.
		appendSection(sb, "Raw query text", valueOrUnavailable(info.getRawQueryText()));
		appendSection(sb, "Unoptimized explanation", explanationToString(Explanation.Level.Unoptimized,
				info.getUnoptimizedTupleExpr(), info.getIncomingBindingNames()));
		appendSection(sb, "Optimized explanation", explanationToString(Explanation.Level.Optimized,
				info.getOptimizedTupleExpr(), info.getIncomingBindingNames()));
		appendSection(sb,
				"Rendered optimized query after optimization (WARNING: best-effort; may be incorrect)",
				renderOptimizedQuery(info));
	}

	/**
	 * Creates the renderer used for the optimized query, with round-trip verification disabled.
	 */
	protected TupleExprIRRenderer createRenderer() {
		// Protected so a subclass can supply a different renderer. Round-trip verification is
		// turned off here.
		TupleExprIRRenderer.Config config = new TupleExprIRRenderer.Config();
		config.verifyRoundTrip = false;
		return new TupleExprIRRenderer(config);
	}

	private String renderOptimizedQuery(SlowQueryLogInfo info) {
		if (info.getOptimizedTupleExpr() == null) {
			return "<unavailable>";
		}
		// Both tuple and boolean queries are rendered, but GRAPH queries get a fixed note instead.
		if (info.getQueryType() == Query.QueryType.GRAPH) {
			return "Skipped: GRAPH queries are not rendered because TupleExprIRRenderer has no public "
					+ "CONSTRUCT/DESCRIBE entrypoint.";
		}

		try {
			TupleExprIRRenderer renderer = createRenderer();
			Dataset dataset = info.getDataset();
			// True when either graph set contains a non-IRI entry, such as null or a blank node,
			// or when an explicit read dataset lists no graphs at all. For example, default graphs
			// {null} fails onlyIris, because null is no IRI instance. In that case the renderer
			// gets no dataset, and a comment block describing the selectors is put in front of the
			// output.
			boolean runtimeSelectors = dataset != null && (!onlyIris(dataset.getDefaultGraphResources())
					|| !onlyIris(dataset.getNamedGraphResources())
					|| (dataset.isExplicitReadDataset() && isEmpty(dataset.getDefaultGraphResources())
							&& isEmpty(dataset.getNamedGraphResources())));
			TupleExprIRRenderer.DatasetView datasetView = runtimeSelectors ? null : toDatasetView(dataset);
			String rendered;
			// BOOLEAN queries go through renderAsk. Every other non-GRAPH type uses render.
			if (info.getQueryType() == Query.QueryType.BOOLEAN) {
				rendered = renderer.renderAsk(info.getOptimizedTupleExpr(), datasetView);
			} else {
				rendered = renderer.render(info.getOptimizedTupleExpr(), datasetView);
			}
			return runtimeSelectors ? describeRuntimeDataset(dataset) + rendered : rendered;
		} catch (Throwable t) {
			return "<unavailable>" + System.lineSeparator() + System.lineSeparator()
					+ "Renderer throwable:" + System.lineSeparator()
					+ stackTrace(t);
		}
	}

	private String explanationToString(Explanation.Level level, TupleExpr tupleExpr,
			Set<String> incomingBindingNames) {
		if (tupleExpr == null) {
			return "<unavailable>";
		}

		TupleExpr explanationTupleExpr = tupleExpr;
		// An unoptimized expression that is not already rooted gets a new QueryRoot around a
		// clone, not around the expression held by info. The optimized expression is explained as
		// given.
		if (level == Explanation.Level.Unoptimized && !(explanationTupleExpr instanceof QueryRoot)) {
			explanationTupleExpr = new QueryRoot(tupleExpr.clone());
		}

		QueryModelTreeToGenericPlanNode converter = new QueryModelTreeToGenericPlanNode(explanationTupleExpr,
				incomingBindingNames, level);
		explanationTupleExpr.visit(converter);
		return new ExplanationImpl(converter.getGenericPlanNode(), false, explanationTupleExpr).toString();
	}

	private TupleExprIRRenderer.DatasetView toDatasetView(Dataset dataset) {
		if (dataset == null) {
			return null;
		}

		TupleExprIRRenderer.DatasetView datasetView = new TupleExprIRRenderer.DatasetView();
		Set<Resource> defaults = dataset.getDefaultGraphResources();
		if (defaults != null) {
			for (Resource defaultGraph : defaults) {
				// Iris-only predicate is checked in renderOptimizedQuery before calling this method.
				datasetView.addDefault((IRI) defaultGraph);
			}
		}
		Set<Resource> named = dataset.getNamedGraphResources();
		if (named != null) {
			for (Resource namedGraph : named) {
				// Iris-only predicate is checked in renderOptimizedQuery before calling this method.
				datasetView.addNamed((IRI) namedGraph);
			}
		}

		// A view with no graphs is treated like having no dataset. For example, a non-explicit
		// dataset with both sets empty gives null here, so no dataset clauses are rendered.
		if (datasetView.defaultGraphs.isEmpty() && datasetView.namedGraphs.isEmpty()) {
			return null;
		}
		return datasetView;
	}

	private boolean onlyIris(Set<Resource> graphs) {
		// A null set counts as containing only IRIs.
		return graphs == null || graphs.stream().allMatch(IRI.class::isInstance);
	}

	private boolean isEmpty(Set<Resource> graphs) {
		return graphs == null || graphs.isEmpty();
	}

	private String describeRuntimeDataset(Dataset dataset) {
		// Produces comment lines such as "# explicitReadDataset=true", "# default=[DEFAULT]" and
		// "# named=[]".
		StringBuilder description = new StringBuilder(
				"# Runtime dataset selectors (not source FROM clauses)");
		description.append(System.lineSeparator())
				.append("# explicitReadDataset=").append(dataset.isExplicitReadDataset())
				.append(System.lineSeparator());
		appendSelectors(description, "default", dataset.getDefaultGraphResources());
		appendSelectors(description, "named", dataset.getNamedGraphResources());
		return description.toString();
	}

	private void appendSelectors(StringBuilder target, String name, Set<Resource> graphs) {
		target.append("# ").append(name).append("=[");
		if (graphs != null) {
			boolean first = true;
			for (Resource graph : graphs) {
				if (!first) {
					target.append(", ");
				}
				// A null entry stands for the default graph and prints as DEFAULT. Other entries
				// print in SPARQL syntax.
				target.append(graph == null ? "DEFAULT" : RenderUtils.toSPARQL(graph));
				first = false;
			}
		}
		target.append(']').append(System.lineSeparator());
	}

	private void appendSection(StringBuilder sb, String title, String content) {
		String lineSeparator = System.lineSeparator();
		// Each section starts with a blank line. The content is checked again here, so blank
		// explanation or rendering text also shows as unavailable.
		sb.append(lineSeparator);
		sb.append(title).append(':').append(lineSeparator);
		sb.append(valueOrUnavailable(content)).append(lineSeparator);
	}

	private String valueOrUnavailable(String value) {
		return value == null || value.isBlank() ? "<unavailable>" : value;
	}

	private String stackTrace(Throwable t) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		// The printed trace includes the throwable's causes and suppressed exceptions.
		t.printStackTrace(printWriter);
		printWriter.flush();
		return stringWriter.toString();
	}
}
