/*
 * Visits a DATA block's syntax tree and sends the RDF statements it describes to a handler. Terms
 * come back as visit return values, and a subject travels down as the data argument to property
 * lists. The graph context sits in a field that is set while a quad block is visited and restored
 * afterwards. A blank node label maps to one node for the builder's lifetime. Unlabelled nodes,
 * property lists, collections and reifiers left implicit get fresh nodes from the parser's
 * allocation scope.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAnnotationSuffix;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBNodeRef;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBaseDecl;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBlankNode;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTBlankNodePropertyList;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTCollection;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTConstTripleTerm;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTFalse;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTIRI;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTNumericLiteral;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPrefixDecl;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTPropertyList;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQName;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQuadsNotTriples;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTRDFLiteral;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTReifiedTriple;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTTripleTerm;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTTriplesSameSubject;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTTrue;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;
import org.eclipse.rdf4j.query.parser.sparql.ast.VisitorException;
import org.eclipse.rdf4j.rio.RDFHandler;

final class SPARQLDataBlockBuilder extends AbstractASTVisitor {

	private final ValueFactory factory;
	private final ValueFactory allocatingFactory;
	private final RDFHandler handler;
	private final BlankNodeAllocationScope allocation;
	/**
	 * Lives as long as the builder, so the same label used twice in one block gives the same
	 * resource.
	 */
	private final Map<String, Resource> labels = new HashMap<>();
	private final SPARQLUpdateDataBlockParser parser;
	/**
	 * Null stands for the default graph. It is changed only inside the quad block visit.
	 */
	private Resource context;

	SPARQLDataBlockBuilder(ValueFactory factory, ValueFactory allocatingFactory, RDFHandler handler,
			BlankNodeAllocationScope allocation, SPARQLUpdateDataBlockParser parser) {
		this.factory = factory;
		this.allocatingFactory = allocatingFactory;
		this.handler = handler;
		this.allocation = allocation;
		this.parser = parser;
	}

	private Resource fresh() {
		return parser.createDataNode(allocation, allocatingFactory);
	}

	private Value value(Node node) throws VisitorException {
		return (Value) node.jjtAccept(this, null);
	}

	/**
	 * With a null handler no statement is sent, but terms are still built and fresh nodes still
	 * allocated.
	 */
	private void emit(Resource subject, IRI predicate, Value object) {
		if (handler != null) {
			handler.handleStatement(factory.createStatement(subject, predicate, object, context));
		}
	}

	@Override
	public Object visit(ASTIRI node, Object data) {
		return parser.createDataIRI(node.getValue());
	}

	@Override
	public Object visit(ASTQName node, Object data) {
		return parser.createDataQName(node.getValue());
	}

	@Override
	public Object visit(ASTPrefixDecl node, Object data) throws VisitorException {
		parser.defineDataPrefix(node.getPrefix(), (IRI) value(node.getIRI()));
		return null;
	}

	@Override
	public Object visit(ASTBaseDecl node, Object data) {
		parser.defineDataBase(node.getIRI());
		return null;
	}

	@Override
	public Object visit(ASTBNodeRef node, Object data) {
		// Uses the reference ID as the blank node ID, bypassing labels and allocation. Two
		// references with the same ID therefore give equal blank nodes even across builders.
		return SimpleValueFactory.getInstance().createBNode(node.getID());
	}

	@Override
	public Object visit(ASTBlankNode node, Object data) {
		if (node.getID() == null) {
			return fresh();
		}
		// The first use of a label allocates through the parser, and later uses reuse that node.
		return labels.computeIfAbsent(node.getID(),
				label -> parser.createDataNode(label, allocation, allocatingFactory));
	}

	@Override
	public Object visit(ASTRDFLiteral node, Object data) throws VisitorException {
		// A second child, when present, is taken as the datatype IRI. Otherwise the datatype is
		// null and the language tag may be used.
		IRI datatype = node.jjtGetNumChildren() > 1 ? (IRI) value(node.jjtGetChild(1)) : null;
		return parser.createDataLiteral(node.getLabel().getValue(), node.getLang(), datatype);
	}

	@Override
	public Object visit(ASTNumericLiteral node, Object data) throws VisitorException {
		return parser.createDataLiteral(node.getValue(), null, node.getDatatype());
	}

	@Override
	public Object visit(ASTTrue node, Object data) {
		return parser.createDataLiteral("true", null, XSD.BOOLEAN);
	}

	@Override
	public Object visit(ASTFalse node, Object data) {
		return parser.createDataLiteral("false", null, XSD.BOOLEAN);
	}

	@Override
	public Object visit(ASTTriplesSameSubject node, Object data) throws VisitorException {
		// Child 0 is the subject, and every later child is visited with that subject as its data
		// argument.
		Resource subject = (Resource) value(node.jjtGetChild(0));
		for (int i = 1; i < node.jjtGetNumChildren(); i++) {
			node.jjtGetChild(i).jjtAccept(this, subject);
		}
		return subject;
	}

	@Override
	public Object visit(ASTPropertyList node, Object data) throws VisitorException {
		Resource subject = (Resource) data;
		IRI predicate = (IRI) value(node.getVerb());
		// Each object produces its plain triple first. Then each suffix adds a reifier statement
		// and the annotation's statements. For s p o with one bare suffix this sends (s p o), then
		// (_:r rdf:reifies <<( s p o )>>), then the annotation's properties with _:r as their
		// subject.
		ObjectListSyntax.forEach(node.getObjectList(), (objectNode, suffixes) -> {
			Value object = value(objectNode);
			emit(subject, predicate, object);
			for (ASTAnnotationSuffix suffix : suffixes) {
				Resource reifier = suffix.getReifier() == null ? fresh() : (Resource) value(suffix.getReifier());
				emit(reifier, RDF.REIFIES, factory.createTripleTerm(subject, predicate, object));
				if (suffix.getAnnotation() != null) {
					suffix.getAnnotation().jjtAccept(this, reifier);
				}
			}
		});
		// Chained property lists share the same subject, passed through unchanged.
		ASTPropertyList next = node.getNextPropertyList();
		if (next != null) {
			next.jjtAccept(this, data);
		}
		return null;
	}

	@Override
	public Object visit(ASTBlankNodePropertyList node, Object data) throws VisitorException {
		// Allocated before the children are visited, so they can use it as their subject.
		Resource blank = fresh();
		node.childrenAccept(this, blank);
		return blank;
	}

	@Override
	public Object visit(ASTCollection node, Object data) throws VisitorException {
		// An empty collection is rdf:nil itself and sends no statements.
		if (node.jjtGetNumChildren() == 0) {
			return RDF.NIL;
		}
		Resource first = fresh();
		Resource cell = first;
		// Two items (a b) give two fresh cells and four statements: c1 first a, c1 rest c2, c2
		// first b, c2 rest nil.
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			emit(cell, RDF.FIRST, value(node.jjtGetChild(i)));
			Resource next = i + 1 == node.jjtGetNumChildren() ? RDF.NIL : fresh();
			emit(cell, RDF.REST, next);
			cell = next;
		}
		return first;
	}

	@Override
	public Object visit(ASTTripleTerm node, Object data) throws VisitorException {
		return factory.createTripleTerm((Resource) value(node.getSubj()), (IRI) value(node.getPred()),
				value(node.getObj()));
	}

	@Override
	public Object visit(ASTConstTripleTerm node, Object data) throws VisitorException {
		return factory.createTripleTerm((Resource) value(node.getSubj()), (IRI) value(node.getPred()),
				value(node.getObj()));
	}

	@Override
	public Object visit(ASTReifiedTriple node, Object data) throws VisitorException {
		Value term = factory.createTripleTerm((Resource) value(node.getSubj()), (IRI) value(node.getPred()),
				value(node.getObj()));
		// A missing reifier gets a fresh node, and the rdf:reifies statement is sent in the
		// current context.
		Resource reifier = node.getReifier() == null ? fresh() : (Resource) value(node.getReifier());
		emit(reifier, RDF.REIFIES, term);
		return reifier;
	}

	@Override
	public Object visit(ASTQuadsNotTriples node, Object data) throws VisitorException {
		// The old context is saved and restored in finally, so nested blocks and thrown errors
		// leave it as it was.
		Resource previous = context;
		boolean defaultGraph = node.isDefaultGraph();
		context = defaultGraph ? null : (Resource) value(node.jjtGetChild(0));
		try {
			// When a graph is named, child 0 is its name, so the statements start at child 1.
			for (int i = defaultGraph ? 0 : 1; i < node.jjtGetNumChildren(); i++) {
				node.jjtGetChild(i).jjtAccept(this, null);
			}
		} finally {
			context = previous;
		}
		return null;
	}
}
