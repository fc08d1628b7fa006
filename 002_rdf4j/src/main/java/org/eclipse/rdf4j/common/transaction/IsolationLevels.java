package org.eclipse.rdf4j.common.transaction;

/**
 * The standard isolation levels, from the weakest to the strongest; each is compatible with itself and with every
 * weaker level.
 */
public enum IsolationLevels implements IsolationLevel {

	/** No isolation: reads may see any change, and writes apply at once. */
	NONE,

	/** Reads may see changes of other transactions before they commit. */
	READ_UNCOMMITTED,

	/** Reads see only committed changes. */
	READ_COMMITTED,

	/** Each read sees a snapshot of committed changes. */
	SNAPSHOT_READ,

	/** The whole transaction sees one snapshot of committed changes. */
	SNAPSHOT,

	/** Transactions behave as if they ran one after another. */
	SERIALIZABLE;

	@Override
	public boolean isCompatibleWith(IsolationLevel otherLevel) {
		return otherLevel instanceof IsolationLevels other && compareTo(other) >= 0;
	}
}
