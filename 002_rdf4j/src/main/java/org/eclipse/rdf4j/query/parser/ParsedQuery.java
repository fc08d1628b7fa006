package org.eclipse.rdf4j.query.parser;

import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * A parsed query: its algebra tree and the dataset that its FROM clauses name, if any.
 */
public abstract class ParsedQuery extends ParsedOperation {

	private TupleExpr tupleExpr;

	private Dataset dataset;

	protected ParsedQuery(String sourceString, TupleExpr tupleExpr) {
		super(sourceString);
		this.tupleExpr = tupleExpr;
	}

	public TupleExpr getTupleExpr() {
		return tupleExpr;
	}

	public void setTupleExpr(TupleExpr tupleExpr) {
		this.tupleExpr = tupleExpr;
	}

	public Dataset getDataset() {
		return dataset;
	}

	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	@Override
	public String toString() {
		return tupleExpr == null ? super.toString() : tupleExpr.toString();
	}
}
