/*
 * Groups the flat children of an object list into objects, each with the annotation suffixes that
 * directly follow it, and passes each group to a callback in order.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAnnotationSuffix;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTObjectList;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;
import org.eclipse.rdf4j.query.parser.sparql.ast.VisitorException;

final class ObjectListSyntax {

	private ObjectListSyntax() {
	}

	static boolean hasAnnotations(ASTObjectList objectList) {
		return objectList.jjtGetChild(ASTAnnotationSuffix.class) != null;
	}

	static void forEach(ASTObjectList objectList, ObjectConsumer consumer) throws VisitorException {
		int count = objectList.jjtGetNumChildren();
		int index = 0;
		// For children [o1, s1, s2, o2] the consumer gets (o1, [s1, s2]) and then (o2, []). A new
		// list is made for each object, even when it has no suffixes.
		while (index < count) {
			Node object = objectList.jjtGetChild(index++);
			List<ASTAnnotationSuffix> suffixes = new ArrayList<>();
			while (index < count && objectList.jjtGetChild(index) instanceof ASTAnnotationSuffix) {
				suffixes.add((ASTAnnotationSuffix) objectList.jjtGetChild(index++));
			}
			consumer.accept(object, suffixes);
		}
	}

	@FunctionalInterface
	interface ObjectConsumer {
		/**
		 * Can throw a visitor error, which stops the loop and passes up to the caller.
		 */
		void accept(Node object, List<ASTAnnotationSuffix> suffixes) throws VisitorException;
	}
}
