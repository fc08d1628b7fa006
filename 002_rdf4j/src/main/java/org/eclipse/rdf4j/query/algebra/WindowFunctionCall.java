package org.eclipse.rdf4j.query.algebra;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A call of a window function over a window: the rows of the same partition, in the window's order, limited to a frame
 * around the current row. A frame bound is a row offset (ROWS) or a value offset (RANGE) from the current row: negative
 * before it, 0 at it, positive after it; null is unbounded.
 */
public class WindowFunctionCall extends AbstractQueryModelNode implements ValueExpr {

	private static final long serialVersionUID = 1L;

	/**
	 * How the frame bounds are counted.
	 */
	public enum FrameMode {
		ROWS,
		RANGE
	}

	private final String uri;

	private List<ValueExpr> args = new ArrayList<>();

	private List<ValueExpr> partitionBy = new ArrayList<>();

	private List<OrderElem> orderBy = new ArrayList<>();

	private final FrameMode frameMode;

	private final Long frameStart;

	private final Long frameEnd;

	public WindowFunctionCall(String uri, List<ValueExpr> args, List<ValueExpr> partitionBy, List<OrderElem> orderBy,
			FrameMode frameMode, Long frameStart, Long frameEnd) {
		this.uri = uri;
		args.forEach(arg -> this.args.add(adopt(arg)));
		partitionBy.forEach(key -> this.partitionBy.add(adopt(key)));
		orderBy.forEach(key -> this.orderBy.add(adopt(key)));
		this.frameMode = frameMode;
		this.frameStart = frameStart;
		this.frameEnd = frameEnd;
	}

	public String getURI() {
		return uri;
	}

	public List<ValueExpr> getArgs() {
		return args;
	}

	public List<ValueExpr> getPartitionBy() {
		return partitionBy;
	}

	public List<OrderElem> getOrderBy() {
		return orderBy;
	}

	public FrameMode getFrameMode() {
		return frameMode;
	}

	public Long getFrameStart() {
		return frameStart;
	}

	public Long getFrameEnd() {
		return frameEnd;
	}

	/**
	 * Whether the other call has the same partition keys, order keys and frame, so that both can share one sorted
	 * window.
	 */
	public boolean sameWindowSpecification(WindowFunctionCall other) {
		return partitionBy.equals(other.partitionBy) && orderBy.equals(other.orderBy) && frameMode == other.frameMode
				&& Objects.equals(frameStart, other.frameStart) && Objects.equals(frameEnd, other.frameEnd);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		for (ValueExpr arg : args) {
			arg.visit(visitor);
		}
		for (ValueExpr key : partitionBy) {
			key.visit(visitor);
		}
		for (OrderElem key : orderBy) {
			key.visit(visitor);
		}
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (!replaceNodeInList(args, current, replacement) && !replaceNodeInList(partitionBy, current, replacement)
				&& !replaceNodeInList(orderBy, current, replacement)) {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		return "WindowFunctionCall (" + uri + ", " + frameMode + " " + frameStart + ".." + frameEnd + ")";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof WindowFunctionCall call && uri.equals(call.uri) && args.equals(call.args)
				&& sameWindowSpecification(call);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, args, partitionBy, orderBy);
	}

	@Override
	public WindowFunctionCall clone() {
		WindowFunctionCall copy = (WindowFunctionCall) super.clone();
		copy.args = new ArrayList<>();
		args.forEach(arg -> copy.args.add(copy.adopt(arg.clone())));
		copy.partitionBy = new ArrayList<>();
		partitionBy.forEach(key -> copy.partitionBy.add(copy.adopt(key.clone())));
		copy.orderBy = new ArrayList<>();
		orderBy.forEach(key -> copy.orderBy.add(copy.adopt(key.clone())));
		return copy;
	}
}
