/*
 * Mutable bean for one explanation level's captured output: the level name, the explanation as
 * text and as JSON, the TupleExpr as tree text and as JSON, an IR-rendered query and an IR
 * rendering error, and string debug metrics. Every field starts null except debugMetrics.
 */
package org.eclipse.rdf4j.benchmark.common.plan;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Plain JSON data transfer object for a single {@code Explanation} captured at a specific level.
 */
@Experimental
public class QueryPlanExplanation {

	private String level;
	private String explanationText;
	private String explanationJson;
	private String tupleExprTree;
	private String tupleExprJson;
	private String irRenderedQuery;
	private String irRenderingError;
	/**
	 * Starts as an empty insertion-ordered map, so callers can put entries into getDebugMetrics()
	 * directly.
	 */
	private Map<String, String> debugMetrics = new LinkedHashMap<>();

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getExplanationText() {
		return explanationText;
	}

	public void setExplanationText(String explanationText) {
		this.explanationText = explanationText;
	}

	public String getExplanationJson() {
		return explanationJson;
	}

	public void setExplanationJson(String explanationJson) {
		this.explanationJson = explanationJson;
	}

	public String getTupleExprTree() {
		return tupleExprTree;
	}

	public void setTupleExprTree(String tupleExprTree) {
		this.tupleExprTree = tupleExprTree;
	}

	public String getTupleExprJson() {
		return tupleExprJson;
	}

	public void setTupleExprJson(String tupleExprJson) {
		this.tupleExprJson = tupleExprJson;
	}

	public String getIrRenderedQuery() {
		return irRenderedQuery;
	}

	public void setIrRenderedQuery(String irRenderedQuery) {
		this.irRenderedQuery = irRenderedQuery;
	}

	public String getIrRenderingError() {
		return irRenderingError;
	}

	public void setIrRenderingError(String irRenderingError) {
		this.irRenderingError = irRenderingError;
	}

	public Map<String, String> getDebugMetrics() {
		return debugMetrics;
	}

	/**
	 * The given map is stored, not copied, so later changes to it show through getDebugMetrics;
	 * null is accepted.
	 */
	public void setDebugMetrics(Map<String, String> debugMetrics) {
		this.debugMetrics = debugMetrics;
	}
}
