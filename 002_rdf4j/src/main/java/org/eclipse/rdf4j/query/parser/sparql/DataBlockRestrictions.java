/*
 * Recursively checks an update syntax tree. Variables fail anywhere when data is true, and once
 * deletion mode is on, blank nodes fail, including syntax that would allocate one implicitly.
 * Entering a DELETE WHERE or DELETE clause switches deletion on for that subtree and swaps in a
 * clause-specific message. Both are handed down to children and never switched back off.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAnnotationSuffix;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBlankNode;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBlankNodePropertyList;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTCollection;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTDeleteClause;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTDeleteWhere;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTReifiedTriple;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTVar;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;

final class DataBlockRestrictions {

	private DataBlockRestrictions() {
	}

	/**
	 * The deleting flag picks the base message, which the first deleting node below may replace.
	 */
	static void validate(Node node, boolean data, boolean deleting) {
		validate(node, data, deleting,
				deleting ? "Deletion may not contain blank nodes" : "blank nodes not allowed in data block");
	}

	private static void validate(Node node, boolean data, boolean deleting, String blankMessage) {
		String message = blankMessage;
		boolean delete = deleting;
		if (node instanceof ASTDeleteWhere) {
			delete = true;
			message = "DELETE WHERE may not contain blank nodes";
		}
		if (node instanceof ASTDeleteClause) {
			delete = true;
			message = "DELETE clause may not contain blank nodes";
		}
		if (data && node instanceof ASTVar) {
			throw new MalformedQueryException("Variables are not allowed in a SPARQL DATA block");
		}
		// Reified triples and annotation suffixes count only when they have no reifier, since a
		// fresh blank node would then be made for them. With an explicit reifier they pass.
		if (delete && (node instanceof ASTBlankNode
				|| node instanceof ASTBlankNodePropertyList
				|| node instanceof ASTCollection
				|| node instanceof ASTReifiedTriple && ((ASTReifiedTriple) node).getReifier() == null
				|| node instanceof ASTAnnotationSuffix && ((ASTAnnotationSuffix) node).getReifier() == null)) {
			throw new MalformedQueryException(message + " (including implicit allocation)");
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			// The possibly updated mode and message go to the children, so one DELETE clause
			// governs its whole subtree.
			validate(node.jjtGetChild(i), data, delete, message);
		}
	}
}
