package org.eclipse.rdf4j.query.algebra;

import java.io.Serializable;
import java.util.Map;

/**
 * A node of a query model tree. A node knows its parent, hands a visitor to itself or to its children, can be
 * replaced in its parent and cloned with its whole subtree. Planners attach estimates, measured figures and metadata
 * to nodes.
 */
public interface QueryModelNode extends Cloneable, Serializable {

	/**
	 * Hands this node to the visitor's method for its type.
	 */
	<X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X;

	/**
	 * Hands each child of this node to the visitor, in order.
	 */
	<X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X;

	QueryModelNode getParentNode();

	void setParentNode(QueryModelNode parent);

	/**
	 * Replaces the child {@code current} of this node with {@code replacement}.
	 *
	 * @throws IllegalArgumentException when {@code current} is not a child of this node
	 */
	void replaceChildNode(QueryModelNode current, QueryModelNode replacement);

	/**
	 * Puts {@code replacement} in the place of this node in its parent.
	 */
	void replaceWith(QueryModelNode replacement);

	/**
	 * A deep copy of this node and its subtree; the copy has no parent.
	 */
	QueryModelNode clone();

	/**
	 * A one-line description of this node, without its children.
	 */
	String getSignature();

	/**
	 * The planner's estimate of the number of results, or -1 when none was made.
	 */
	double getResultSizeEstimate();

	void setResultSizeEstimate(double resultSizeEstimate);

	/**
	 * The number of results measured while evaluating, or -1.
	 */
	long getResultSizeActual();

	void setResultSizeActual(long resultSizeActual);

	/**
	 * The planner's cost estimate, or -1 when none was made.
	 */
	double getCostEstimate();

	void setCostEstimate(double costEstimate);

	/**
	 * Whether evaluation records measured figures on this node.
	 */
	boolean isRuntimeTelemetryEnabled();

	void setRuntimeTelemetryEnabled(boolean runtimeTelemetryEnabled);

	/**
	 * Whether evaluation records a summary of the execution path on this node.
	 */
	boolean isExecutionSummaryEnabled();

	void setExecutionSummaryEnabled(boolean executionSummaryEnabled);

	/**
	 * A named planned figure, or -1 when it is not set.
	 */
	long getLongMetricPlanned(String name);

	void setLongMetricPlanned(String name, long value);

	double getDoubleMetricPlanned(String name);

	void setDoubleMetricPlanned(String name, double value);

	/**
	 * All planned figures of type double, by name.
	 */
	Map<String, Double> getDoubleMetricsPlanned();

	String getStringMetricPlanned(String name);

	void setStringMetricPlanned(String name, String value);

	/**
	 * A named measured figure, or -1 when it is not set.
	 */
	long getLongMetricActual(String name);

	void setLongMetricActual(String name, long value);

	/**
	 * Adds one to a named measured count that starts at 0.
	 */
	void incrementLongMetricActual(String name);

	double getDoubleMetricActual(String name);

	void setDoubleMetricActual(String name, double value);

	String getStringMetricActual(String name);

	void setStringMetricActual(String name, String value);

	/**
	 * The number of rows the source read for this node, or -1 when not measured; the same for the figures below.
	 */
	long getSourceRowsScannedActual();

	void setSourceRowsScannedActual(long rows);

	long getSourceRowsMatchedActual();

	void setSourceRowsMatchedActual(long rows);

	long getSourceRowsFilteredActual();

	void setSourceRowsFilteredActual(long rows);

	long getJoinRightIteratorsCreatedActual();

	void setJoinRightIteratorsCreatedActual(long count);

	long getJoinLeftBindingsConsumedActual();

	long getJoinRightBindingsConsumedActual();

	long getHasNextCallCountActual();

	long getHasNextTrueCountActual();

	long getHasNextTimeNanosActual();

	long getNextCallCountActual();

	long getNextTimeNanosActual();

	/**
	 * Data that a planner keeps on this node under a key, or null.
	 */
	Object getQueryModelMetadata(Object key);

	void setQueryModelMetadata(Object key, Object value);

	void removeQueryModelMetadata(Object key);

	void clearQueryModelMetadata();
}
