/*
 * Walks a parsed SPARQL syntax tree depth-first to find blank node reference nodes, rejecting each
 * one when the parse options turn references off and gathering the IDs of those counted as local.
 * References under a SERVICE pattern are still checked but not gathered, unless that SERVICE node
 * is the starting node of ownedIDs, whose root flag lets its own references count.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryParseOptions;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBNodeRef;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTServiceGraphPattern;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;

final class BNodeReferenceProcessor {

	private BNodeReferenceProcessor() {
	}

	static Set<String> process(Node node, QueryParseOptions options) {
		Set<String> ids = new HashSet<>();
		// The root flag is false here, so a SERVICE node passed in directly hides its references,
		// unlike in ownedIDs.
		collect(node, options, ids, true, false);
		return ids;
	}

	static Set<String> ownedIDs(Node node) {
		Set<String> ids = new HashSet<>();
		collect(node, QueryParseOptions.DEFAULT, ids, true, true);
		return ids;
	}

	/**
	 * Stops at the first reference found and ignores parse options, so it never throws.
	 */
	static boolean containsReferenceSyntax(Node node) {
		if (node instanceof ASTBNodeRef) {
			return true;
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			if (containsReferenceSyntax(node.jjtGetChild(i))) {
				return true;
			}
		}
		return false;
	}

	private static void collect(
			Node node,
			QueryParseOptions options,
			Set<String> ids,
			boolean local,
			boolean root) {
		if (node instanceof ASTBNodeRef) {
			ASTBNodeRef reference = (ASTBNodeRef) node;
			// The options check runs before the local test, so references inside a nested SERVICE
			// still fail in strict mode.
			if (!options.blankNodeReferences()) {
				throw new MalformedQueryException("Blank node references are disabled in strict SPARQL mode");
			}
			if (local) {
				ids.add(reference.getID());
			}
		}
		// references below a nested SERVICE pattern are not collected as local IDs
		boolean childLocal = local && !(node instanceof ASTServiceGraphPattern && !root);
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			collect(node.jjtGetChild(i), options, ids, childLocal, false);
		}
	}
}
