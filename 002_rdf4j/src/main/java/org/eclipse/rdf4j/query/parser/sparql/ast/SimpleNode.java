package org.eclipse.rdf4j.query.parser.sparql.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every syntax tree node: its parent and its ordered children.
 */
public class SimpleNode implements Node {

	private Node parent;

	private final List<Node> children = new ArrayList<>();

	@Override
	public void jjtSetParent(Node parent) {
		this.parent = parent;
	}

	@Override
	public Node jjtGetParent() {
		return parent;
	}

	@Override
	public void jjtAddChild(Node child, int index) {
		children.add(index, child);
		child.jjtSetParent(this);
	}

	/**
	 * Appends the child and returns this node.
	 */
	public SimpleNode add(Node child) {
		jjtAddChild(child, children.size());
		return this;
	}

	@Override
	public Node jjtGetChild(int index) {
		return children.get(index);
	}

	@Override
	public int jjtGetNumChildren() {
		return children.size();
	}

	public List<Node> jjtGetChildren() {
		return children;
	}

	/**
	 * The first child of the given type, or null.
	 */
	public <T extends Node> T jjtGetChild(Class<T> type) {
		for (Node child : children) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
		}
		return null;
	}

	public <T extends Node> List<T> jjtGetChildren(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Node child : children) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
		}
		return result;
	}

	/**
	 * Puts the replacement where the current child stands.
	 */
	public void jjtReplaceChild(Node current, Node replacement) {
		children.set(children.indexOf(current), replacement);
		replacement.jjtSetParent(this);
	}

	@Override
	public Object jjtAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		return visitor.visit(this, data);
	}

	/**
	 * Visits every child with the same data, and returns the data.
	 */
	public Object childrenAccept(SyntaxTreeBuilderVisitor visitor, Object data) throws VisitorException {
		for (Node child : new ArrayList<>(children)) {
			child.jjtAccept(visitor, data);
		}
		return data;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
