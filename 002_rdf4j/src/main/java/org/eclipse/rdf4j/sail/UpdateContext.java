package org.eclipse.rdf4j.sail;

import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.UpdateExpr;

/**
 * One operation of an update request: the statements it adds and removes belong together.
 */
public class UpdateContext {

	private final UpdateExpr updateExpr;

	private final Dataset dataset;

	public UpdateContext(UpdateExpr updateExpr, Dataset dataset) {
		this.updateExpr = updateExpr;
		this.dataset = dataset;
	}

	public UpdateExpr getUpdateExpr() {
		return updateExpr;
	}

	public Dataset getDataset() {
		return dataset;
	}

	@Override
	public String toString() {
		return String.valueOf(updateExpr);
	}
}
