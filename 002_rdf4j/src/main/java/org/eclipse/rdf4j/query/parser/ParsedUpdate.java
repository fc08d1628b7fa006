package org.eclipse.rdf4j.query.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.UpdateExpr;

/**
 * A parsed update request: its operations in order, the dataset that each names (USING, WITH), and the
 * blank node IDs that the request reserves.
 */
public class ParsedUpdate extends ParsedOperation {

	private final List<UpdateExpr> updateExprs = new ArrayList<>();

	private final Map<UpdateExpr, Dataset> datasetMapping = new HashMap<>();

	private Set<String> reservedBNodeIDs = Set.of();

	public ParsedUpdate(String sourceString) {
		super(sourceString);
	}

	public void addUpdateExpr(UpdateExpr updateExpr) {
		updateExprs.add(updateExpr);
	}

	public List<UpdateExpr> getUpdateExprs() {
		return updateExprs;
	}

	public void map(UpdateExpr updateExpr, Dataset dataset) {
		datasetMapping.put(updateExpr, dataset);
	}

	public Map<UpdateExpr, Dataset> getDatasetMapping() {
		return datasetMapping;
	}

	public Set<String> getReservedBNodeIDs() {
		return reservedBNodeIDs;
	}

	public void setReservedBNodeIDs(Set<String> reservedBNodeIDs) {
		this.reservedBNodeIDs = Set.copyOf(reservedBNodeIDs);
	}
}
