package org.eclipse.rdf4j.sail.base;

/**
 * A dataset whose owner closes every cursor before it closes the dataset, so the dataset may release its resources
 * as soon as it is closed.
 */
interface TreeOwnedDataset {

	void cursorsCloseBeforeDataset();
}
