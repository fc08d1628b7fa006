package org.eclipse.rdf4j.query.parser.sparql;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTIRI;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPrefixDecl;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQName;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;
import org.eclipse.rdf4j.query.parser.sparql.ast.SimpleNode;

/**
 * Replaces the prefixed names of a syntax tree with the IRIs that the PREFIX declarations, or else the given
 * prefixes, make of them; returns the prefixes declared. An undeclared prefix is an error.
 */
final class PrefixDeclProcessor {

	private PrefixDeclProcessor() {
	}

	static Map<String, String> process(Node root, Map<String, String> customPrefixes) {
		Map<String, String> prefixes = new HashMap<>(customPrefixes);
		Map<String, String> declared = new HashMap<>();
		replace(root, prefixes, declared);
		return declared;
	}

	private static void replace(Node node, Map<String, String> prefixes, Map<String, String> declared) {
		if (node instanceof ASTPrefixDecl decl) {
			prefixes.put(decl.getPrefix(), decl.getIRI().getValue());
			declared.put(decl.getPrefix(), decl.getIRI().getValue());
			return;
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Node child = node.jjtGetChild(i);
			if (child instanceof ASTQName name) {
				int colon = name.getValue().indexOf(':');
				String prefix = name.getValue().substring(0, colon);
				String namespace = prefixes.get(prefix);
				if (namespace == null) {
					throw new MalformedQueryException("QName '" + name.getValue() + "' uses an undefined prefix");
				}
				ASTIRI iri = new ASTIRI();
				iri.setValue(namespace + unescapeLocal(name.getValue().substring(colon + 1)));
				((SimpleNode) node).jjtReplaceChild(child, iri);
			} else {
				replace(child, prefixes, declared);
			}
		}
	}

	/**
	 * Drops the backslash of the escaped characters of a local name.
	 */
	static String unescapeLocal(String local) {
		return local.replaceAll("\\\\(.)", "$1");
	}
}
