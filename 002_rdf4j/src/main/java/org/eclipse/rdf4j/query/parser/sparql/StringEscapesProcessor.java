/*
 * Rewrites the value of each ASTString in a syntax tree, depth first, replacing every backslash
 * escape with the character it stands for. process walks the tree and unescape converts one
 * string.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import org.eclipse.rdf4j.query.parser.sparql.ast.ASTString;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;
import org.eclipse.rdf4j.query.parser.sparql.ast.VisitorException;

/**
 * Resolves the escapes (backslash t, n, r, b, f, quotes, backslash) in the literals of a syntax tree.
 */
final class StringEscapesProcessor {

	private StringEscapesProcessor() {
	}

	static void process(Node node) throws VisitorException {
		if (node instanceof ASTString string) {
			string.setValue(unescape(string.getValue()));
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			process(node.jjtGetChild(i));
		}
	}

	static String unescape(String text) throws VisitorException {
		// A string without a backslash is returned as it is, with no copy built.
		int backslash = text.indexOf('\\');
		if (backslash < 0) {
			return text;
		}
		StringBuilder result = new StringBuilder(text.length());
		result.append(text, 0, backslash);
		for (int i = backslash; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\') {
				result.append(c);
				continue;
			}
			// A backslash as the last character has nothing to escape, so the string is rejected.
			if (++i == text.length()) {
				throw new VisitorException("Unterminated escape in string: " + text);
			}
			char escaped = text.charAt(i);
			// The two strings are parallel tables: the letter at an index in the first maps to the
			// character at that index in the second, so backslash-n gives a newline and a doubled
			// backslash gives one backslash.
			int index = "tnrbf\"'\\".indexOf(escaped);
			if (index < 0) {
				throw new VisitorException("Invalid escape \\" + escaped + " in string: " + text);
			}
			result.append("\t\n\r\b\f\"'\\".charAt(index));
		}
		return result.toString();
	}
}
