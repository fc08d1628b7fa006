/*
 * Dispatches over the SPARQL syntax tree through one abstract catch-all that an implementer must
 * write, while every typed overload defaults to that catch-all. A visitor therefore overrides only
 * the node kinds it treats differently. The data argument travels unchanged into the fallback, and
 * whatever the fallback returns comes back to the caller, so a visitor can thread its own state or
 * result object through a walk.
 */
package org.eclipse.rdf4j.query.parser.sparql.ast;

/**
 * A visitor of the syntax tree. Nodes without a method of their own, and those whose method is not overridden, come
 * to {@link #visit(SimpleNode, Object)}.
 */
public interface SyntaxTreeBuilderVisitor {

	/**
	 * Implementations must cope with any node kind here, since every default below ends in this
	 * call.
	 */
	Object visit(SimpleNode node, Object data) throws VisitorException;

	default Object visit(ASTTriplesSameSubject node, Object data) throws VisitorException {
		// The cast is what selects the catch-all overload; without it the call would bind to this
		// same method again and recurse without end.
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTPropertyList node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTReifiedTriple node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTTripleTerm node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTConstTripleTerm node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTBlankNodePropertyList node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTCollection node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTIRI node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTQName node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTBlankNode node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTBNodeRef node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTRDFLiteral node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTNumericLiteral node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTTrue node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTFalse node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTPrefixDecl node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTBaseDecl node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	default Object visit(ASTQuadsNotTriples node, Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}
}
