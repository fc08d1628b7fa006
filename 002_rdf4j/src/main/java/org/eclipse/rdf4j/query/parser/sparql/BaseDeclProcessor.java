package org.eclipse.rdf4j.query.parser.sparql;

import java.util.regex.Pattern;

import org.eclipse.rdf4j.common.net.ParsedIRI;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBaseDecl;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTIRI;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;
import org.eclipse.rdf4j.query.parser.sparql.ast.SimpleNode;

/**
 * Resolves the relative IRIs of a syntax tree against the BASE that the tree declares, or else the given base URI.
 * A relative IRI with no base to resolve against is an error.
 */
final class BaseDeclProcessor {

	private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

	private BaseDeclProcessor() {
	}

	static void process(Node root, String externalBaseURI) {
		ParsedIRI[] base = { externalBaseURI == null || externalBaseURI.isEmpty() ? null
				: ParsedIRI.create(externalBaseURI) };
		resolve(root, base);
	}

	/**
	 * In text order: a BASE declaration applies to what follows it, itself resolved against the base before it.
	 */
	private static void resolve(Node node, ParsedIRI[] base) {
		if (node instanceof ASTBaseDecl decl) {
			if (!SCHEME.matcher(decl.getIRI()).find()) {
				decl.setIri(resolveAgainst(base[0], decl.getIRI()));
			}
			base[0] = ParsedIRI.create(decl.getIRI());
		} else if (node instanceof ASTIRI iri && !SCHEME.matcher(iri.getValue()).find()) {
			iri.setValue(resolveAgainst(base[0], iri.getValue()));
		}
		for (Node child : ((SimpleNode) node).jjtGetChildren()) {
			resolve(child, base);
		}
	}

	private static String resolveAgainst(ParsedIRI base, String relative) {
		if (base == null) {
			throw new MalformedQueryException("Relative IRI <" + relative + "> with no base URI to resolve against");
		}
		return base.resolve(ParsedIRI.create(relative)).toString();
	}
}
