/*
 * Tells the reifier and the annotation block of an annotation suffix apart only by node type.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A reifier (~) and an annotation block ({| |}) after an object.
 */
public class ASTAnnotationSuffix extends SimpleNode {

	public Node getReifier() {
		for (Node child : jjtGetChildren()) {
			// Any child that is not a property list counts as the reifier; the first such child
			// wins, and null means none.
			if (!(child instanceof ASTPropertyList || child instanceof ASTPropertyListPath)) {
				return child;
			}
		}
		return null;
	}

	public Node getAnnotation() {
		for (Node child : jjtGetChildren()) {
			if (child instanceof ASTPropertyList || child instanceof ASTPropertyListPath) {
				return child;
			}
		}
		return null;
	}
}
