/*
 * Holds the state every query model node shares and the tree operations built on it. Nodes link
 * upward through a parent reference. adopt sets that reference, and replaceWith uses it to ask the
 * parent to swap in another child. Children are reached only through visitChildren, which toString
 * walks to print an indented tree. Planners and evaluation record estimates and named long, double
 * and text figures in maps created on first write, where -1 or null means not recorded, and
 * free-form metadata in an insertion-ordered map. Cloning detaches the copy from its parent and
 * gives it its own maps.
 */
package org.eclipse.rdf4j.query.algebra;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Base class of the query model nodes: the parent link, replacement in the parent, cloning, and the estimates,
 * figures and metadata that planners and evaluation attach to a node. A subclass with children overrides
 * {@link #visitChildren}, {@link #replaceChildNode} and {@link #clone}.
 */
public abstract class AbstractQueryModelNode implements QueryModelNode, VariableScopeChange {

	private static final long serialVersionUID = 1L;

	/**
	 * Null for a root or a detached node; replaceWith refuses to work while it is null.
	 */
	private QueryModelNode parent;

	private boolean variableScopeChange;

	/**
	 * -1 means no estimate has been set; resultSizeActual and costEstimate use the same sentinel.
	 */
	private double resultSizeEstimate = -1;

	private long resultSizeActual = -1;

	private double costEstimate = -1;

	private boolean runtimeTelemetryEnabled;

	private boolean executionSummaryEnabled;

	/**
	 * The six metric maps stay null until their first write, so a node that is never measured
	 * carries no map; the getters treat null as empty.
	 */
	private Map<String, Long> longMetricsPlanned;

	private Map<String, Double> doubleMetricsPlanned;

	private Map<String, String> stringMetricsPlanned;

	private Map<String, Long> longMetricsActual;

	private Map<String, Double> doubleMetricsActual;

	private Map<String, String> stringMetricsActual;

	/**
	 * Keyed by any object and kept in insertion order; null until the first setQueryModelMetadata
	 * call, and again after clearQueryModelMetadata.
	 */
	private Map<Object, Object> metadata;

	@Override
	public QueryModelNode getParentNode() {
		return parent;
	}

	@Override
	public void setParentNode(QueryModelNode parent) {
		this.parent = parent;
	}

	@Override
	public boolean isVariableScopeChange() {
		return variableScopeChange;
	}

	@Override
	public void setVariableScopeChange(boolean variableScopeChange) {
		this.variableScopeChange = variableScopeChange;
	}

	/**
	 * Subclasses with children must override this, or toString and every visitor will treat them
	 * as leaves.
	 */
	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		// a leaf has no children
	}

	/**
	 * The base node has no children, so every current is rejected. Subclasses that hold children
	 * override this and can use replaceNodeInList or adopt to re-parent the new child.
	 */
	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		throw new IllegalArgumentException("Node is not a child node: " + current);
	}

	/**
	 * Delegates to the parent, which finds this node by reference and swaps in the replacement; a
	 * root cannot be replaced this way.
	 */
	@Override
	public void replaceWith(QueryModelNode replacement) {
		if (parent == null) {
			throw new IllegalStateException("Node has no parent");
		}
		parent.replaceChildNode(this, replacement);
	}

	@Override
	public AbstractQueryModelNode clone() {
		try {
			// Object.clone copies fields shallowly, so the copy would share the parent link and
			// every map with this node; the lines that follow undo that.
			AbstractQueryModelNode copy = (AbstractQueryModelNode) super.clone();
			// A copy starts detached and gets a parent only when something adopts it.
			copy.parent = null;
			copy.longMetricsPlanned = copy(longMetricsPlanned);
			copy.doubleMetricsPlanned = copy(doubleMetricsPlanned);
			copy.stringMetricsPlanned = copy(stringMetricsPlanned);
			copy.longMetricsActual = copy(longMetricsActual);
			copy.doubleMetricsActual = copy(doubleMetricsActual);
			copy.stringMetricsActual = copy(stringMetricsActual);
			// The new LinkedHashMap keeps the original's entry order; the keys and values
			// themselves are shared, not copied.
			copy.metadata = metadata == null ? null : new LinkedHashMap<>(metadata);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Wrapped in an unchecked exception so callers of clone need no catch clause.
			throw new IllegalStateException(e);
		}
	}

	private static <V> Map<String, V> copy(Map<String, V> metrics) {
		return metrics == null ? null : new HashMap<>(metrics);
	}

	@Override
	public String getSignature() {
		return getClass().getSimpleName();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		appendTree(this, 0, text);
		return text.toString();
	}

	/**
	 * Indents three spaces per level. For example, a child of the root is printed at depth 1 with
	 * three leading spaces, and its own child with six. The anonymous visitor recurses from
	 * meetNode, so each child is printed after its parent, in the order visitChildren reports it.
	 */
	private static void appendTree(QueryModelNode node, int depth, StringBuilder text) {
		text.append("   ".repeat(depth)).append(node.getSignature()).append('\n');
		node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode child) {
				appendTree(child, depth + 1, text);
			}
		});
	}

	@Override
	public double getResultSizeEstimate() {
		return resultSizeEstimate;
	}

	@Override
	public void setResultSizeEstimate(double resultSizeEstimate) {
		this.resultSizeEstimate = resultSizeEstimate;
	}

	@Override
	public long getResultSizeActual() {
		return resultSizeActual;
	}

	@Override
	public void setResultSizeActual(long resultSizeActual) {
		this.resultSizeActual = resultSizeActual;
	}

	@Override
	public double getCostEstimate() {
		return costEstimate;
	}

	@Override
	public void setCostEstimate(double costEstimate) {
		this.costEstimate = costEstimate;
	}

	@Override
	public boolean isRuntimeTelemetryEnabled() {
		return runtimeTelemetryEnabled;
	}

	@Override
	public void setRuntimeTelemetryEnabled(boolean runtimeTelemetryEnabled) {
		this.runtimeTelemetryEnabled = runtimeTelemetryEnabled;
	}

	@Override
	public boolean isExecutionSummaryEnabled() {
		return executionSummaryEnabled;
	}

	@Override
	public void setExecutionSummaryEnabled(boolean executionSummaryEnabled) {
		this.executionSummaryEnabled = executionSummaryEnabled;
	}

	/**
	 * Creates the map on first write and returns it, so callers must store the result back into
	 * their field. A null value removes the name; the long and double setters box primitives and
	 * never pass null.
	 */
	private static <V> Map<String, V> put(Map<String, V> metrics, String name, V value) {
		Map<String, V> map = metrics == null ? new HashMap<>() : metrics;
		if (value == null) {
			map.remove(name);
		} else {
			map.put(name, value);
		}
		return map;
	}

	/**
	 * -1 marks a figure that was never recorded. For example, reading any name on a node with no
	 * map yet gives -1, not 0.
	 */
	private static long longMetric(Map<String, Long> metrics, String name) {
		Long value = metrics == null ? null : metrics.get(name);
		return value == null ? -1L : value;
	}

	private static double doubleMetric(Map<String, Double> metrics, String name) {
		Double value = metrics == null ? null : metrics.get(name);
		return value == null ? -1d : value;
	}

	@Override
	public long getLongMetricPlanned(String name) {
		return longMetric(longMetricsPlanned, name);
	}

	@Override
	public void setLongMetricPlanned(String name, long value) {
		longMetricsPlanned = put(longMetricsPlanned, name, value);
	}

	@Override
	public double getDoubleMetricPlanned(String name) {
		return doubleMetric(doubleMetricsPlanned, name);
	}

	@Override
	public void setDoubleMetricPlanned(String name, double value) {
		doubleMetricsPlanned = put(doubleMetricsPlanned, name, value);
	}

	@Override
	public Map<String, Double> getDoubleMetricsPlanned() {
		// An immutable empty map when none exists; otherwise a read-only view that reflects later
		// writes.
		return doubleMetricsPlanned == null ? Map.of() : Collections.unmodifiableMap(doubleMetricsPlanned);
	}

	@Override
	public String getStringMetricPlanned(String name) {
		return stringMetricsPlanned == null ? null : stringMetricsPlanned.get(name);
	}

	@Override
	public void setStringMetricPlanned(String name, String value) {
		stringMetricsPlanned = put(stringMetricsPlanned, name, value);
	}

	@Override
	public long getLongMetricActual(String name) {
		return longMetric(longMetricsActual, name);
	}

	@Override
	public void setLongMetricActual(String name, long value) {
		longMetricsActual = put(longMetricsActual, name, value);
	}

	@Override
	public void incrementLongMetricActual(String name) {
		// Treats an unrecorded -1, or any negative value, as 0. So the first increment stores 1
		// and later ones add 1: -1 becomes 1, then 2.
		setLongMetricActual(name, Math.max(0L, getLongMetricActual(name)) + 1L);
	}

	@Override
	public double getDoubleMetricActual(String name) {
		return doubleMetric(doubleMetricsActual, name);
	}

	@Override
	public void setDoubleMetricActual(String name, double value) {
		doubleMetricsActual = put(doubleMetricsActual, name, value);
	}

	@Override
	public String getStringMetricActual(String name) {
		return stringMetricsActual == null ? null : stringMetricsActual.get(name);
	}

	@Override
	public void setStringMetricActual(String name, String value) {
		stringMetricsActual = put(stringMetricsActual, name, value);
	}

	/**
	 * The named measured figures that are text, such as the path an engine took.
	 */
	public Map<String, String> getStringMetricsActual() {
		return stringMetricsActual == null ? Map.of() : Collections.unmodifiableMap(stringMetricsActual);
	}

	@Override
	public long getSourceRowsScannedActual() {
		// These named figures are stored under fixed keys in the long actual-metrics map; readers
		// and writers must use the exact same key string.
		return getLongMetricActual("sourceRowsScannedActual");
	}

	@Override
	public void setSourceRowsScannedActual(long rows) {
		setLongMetricActual("sourceRowsScannedActual", rows);
	}

	@Override
	public long getSourceRowsMatchedActual() {
		return getLongMetricActual("sourceRowsMatchedActual");
	}

	@Override
	public void setSourceRowsMatchedActual(long rows) {
		setLongMetricActual("sourceRowsMatchedActual", rows);
	}

	@Override
	public long getSourceRowsFilteredActual() {
		return getLongMetricActual("sourceRowsFilteredActual");
	}

	@Override
	public void setSourceRowsFilteredActual(long rows) {
		setLongMetricActual("sourceRowsFilteredActual", rows);
	}

	@Override
	public long getJoinRightIteratorsCreatedActual() {
		return getLongMetricActual("joinRightIteratorsCreatedActual");
	}

	@Override
	public void setJoinRightIteratorsCreatedActual(long count) {
		setLongMetricActual("joinRightIteratorsCreatedActual", count);
	}

	@Override
	public long getJoinLeftBindingsConsumedActual() {
		// This class gives no setters for these figures; values reach them through
		// setLongMetricActual or incrementLongMetricActual with the same key.
		return getLongMetricActual("joinLeftBindingsConsumedActual");
	}

	@Override
	public long getJoinRightBindingsConsumedActual() {
		return getLongMetricActual("joinRightBindingsConsumedActual");
	}

	@Override
	public long getHasNextCallCountActual() {
		return getLongMetricActual("hasNextCallCountActual");
	}

	@Override
	public long getHasNextTrueCountActual() {
		return getLongMetricActual("hasNextTrueCountActual");
	}

	@Override
	public long getHasNextTimeNanosActual() {
		return getLongMetricActual("hasNextTimeNanosActual");
	}

	@Override
	public long getNextCallCountActual() {
		return getLongMetricActual("nextCallCountActual");
	}

	@Override
	public long getNextTimeNanosActual() {
		return getLongMetricActual("nextTimeNanosActual");
	}

	@Override
	public Object getQueryModelMetadata(Object key) {
		return metadata == null ? null : metadata.get(key);
	}

	@Override
	public void setQueryModelMetadata(Object key, Object value) {
		if (metadata == null) {
			metadata = new LinkedHashMap<>();
		}
		metadata.put(key, value);
	}

	@Override
	public void removeQueryModelMetadata(Object key) {
		if (metadata != null) {
			metadata.remove(key);
		}
	}

	@Override
	public void clearQueryModelMetadata() {
		// Drops the whole map rather than emptying it, returning the node to the state it had
		// before any metadata was set.
		metadata = null;
	}

	/**
	 * Sets this node as the parent of {@code child}, when there is a child.
	 */
	protected <T extends QueryModelNode> T adopt(T child) {
		// Null passes through unchanged, so an optional child can be set in one call.
		if (child != null) {
			child.setParentNode(this);
		}
		return child;
	}

	/**
	 * Replaces {@code current} in the list by {@code replacement}; false when it is not in the list.
	 */
	protected <T extends QueryModelNode> boolean replaceNodeInList(List<T> list, QueryModelNode current,
			QueryModelNode replacement) {
		// Matches by identity, not equals, because two equal-looking subtrees can be different
		// children; only the first match is replaced.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == current) {
				@SuppressWarnings("unchecked")
				T node = (T) replacement;
				list.set(i, adopt(node));
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the other object is a node of the same class; the equals methods of the subclasses start here.
	 */
	protected boolean sameClass(Object other) {
		// Compares exact classes rather than using instanceof, so a subclass instance never equals
		// a superclass instance, which keeps equals symmetric.
		return other != null && other.getClass() == getClass();
	}
}
