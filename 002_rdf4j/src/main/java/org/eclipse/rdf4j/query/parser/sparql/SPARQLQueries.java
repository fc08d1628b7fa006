package org.eclipse.rdf4j.query.parser.sparql;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Writes values and bindings as SPARQL text.
 */
public final class SPARQLQueries {

	private SPARQLQueries() {
	}

	/**
	 * Appends a value in SPARQL syntax: an IRI in angle brackets, a literal with its language or datatype, a blank
	 * node as a reference (&lt;_:id&gt;), a triple term as &lt;&lt;( s p o )&gt;&gt;.
	 */
	public static StringBuilder appendBindingValue(Value value, StringBuilder builder) {
		if (value instanceof IRI iri) {
			builder.append('<').append(iri.stringValue()).append('>');
		} else if (value instanceof BNode bnode) {
			builder.append("<_:").append(bnode.getID()).append('>');
		} else if (value instanceof TripleTerm triple) {
			builder.append("<<( ");
			appendBindingValue(triple.getSubject(), builder).append(' ');
			appendBindingValue(triple.getPredicate(), builder).append(' ');
			appendBindingValue(triple.getObject(), builder).append(" )>>");
		} else {
			Literal literal = (Literal) value;
			builder.append('"').append(escape(literal.getLabel())).append('"');
			if (literal.getLanguage().isPresent()) {
				builder.append('@').append(literal.getLanguage().get());
			} else if (!XSD.STRING.equals(literal.getDatatype())) {
				builder.append("^^<").append(literal.getDatatype().stringValue()).append('>');
			}
		}
		return builder;
	}

	private static String escape(String label) {
		return label.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * The query with a trailing VALUES clause that holds the bindings; without bindings the query itself.
	 */
	public static String withInitialBindings(String query, BindingSet bindings) {
		if (bindings.isEmpty()) {
			return query;
		}
		List<String> names = new ArrayList<>(bindings.getBindingNames());
		StringBuilder builder = new StringBuilder(query).append("\nVALUES (");
		for (String name : names) {
			builder.append('?').append(name).append(' ');
		}
		builder.append(") { (");
		for (String name : names) {
			appendBindingValue(bindings.getValue(name), builder).append(' ');
		}
		return builder.append(") }").toString();
	}

	/**
	 * Records on the service the variables of its expression that stand for referenced blank nodes.
	 */
	public static void initializeServiceReferences(Service service) {
		Set<String> names = new LinkedHashSet<>();
		service.getServiceExpr().visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Var var) {
				if (var.getValue() instanceof BNode) {
					names.add(var.getName());
				}
			}
		});
		service.setBNodeReferenceVarNames(names);
	}
}
