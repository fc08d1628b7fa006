package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A verb or path with its objects, then the next property list of the same subject.
 */
public class ASTPropertyListPath extends SimpleNode {

	private boolean annotation;

	public boolean isAnnotation() {
		return annotation;
	}

	public void setAnnotation(boolean annotation) {
		this.annotation = annotation;
	}

	public Node getVerb() {
		return jjtGetChild(0);
	}

	public ASTObjectList getObjectList() {
		return jjtGetChild(ASTObjectList.class);
	}

	public ASTPropertyListPath getNextPropertyList() {
		return jjtGetChild(ASTPropertyListPath.class);
	}

	/**
	 * The annotation suffix of the first annotated object, or null.
	 */
	public ASTAnnotationSuffix getAnnotation() {
		return getObjectList().jjtGetChild(ASTAnnotationSuffix.class);
	}

	public Node getReifier() {
		return getAnnotation() == null ? null : getAnnotation().getReifier();
	}
}
