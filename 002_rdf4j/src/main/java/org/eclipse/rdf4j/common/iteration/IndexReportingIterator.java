package org.eclipse.rdf4j.common.iteration;

/**
 * An iterator over an index that reports which index it reads and how many rows it saw; a count that is not known
 * reads -1.
 */
public interface IndexReportingIterator {

	String getIndexName();

	default long getSourceRowsScannedActual() {
		return -1;
	}

	default long getSourceRowsMatchedActual() {
		return -1;
	}

	default long getSourceRowsFilteredActual() {
		return -1;
	}
}
