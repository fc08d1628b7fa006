package org.eclipse.rdf4j.query.parser.sparql;

import java.io.IOException;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryParseOptions;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTUpdateContainer;
import org.eclipse.rdf4j.query.parser.sparql.ast.ParseException;
import org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilder;
import org.eclipse.rdf4j.query.parser.sparql.ast.TokenMgrError;
import org.eclipse.rdf4j.query.parser.sparql.ast.VisitorException;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFParser;

/**
 * Reads the data block of INSERT DATA or DELETE DATA (prefix and base declarations, then triples and GRAPH blocks of
 * constants, with triple terms, reified triples and annotations) and reports its statements to the handler.
 */
public class SPARQLUpdateDataBlockParser extends AbstractRDFParser {

	private QueryParseOptions queryParseOptions = QueryParseOptions.DEFAULT;

	private int lineNumberOffset = 1;

	private boolean allowBlankNodes = true;

	private ValueFactory allocationValueFactory;

	private Set<String> referencedBNodeIDs = Set.of();

	public SPARQLUpdateDataBlockParser(ValueFactory valueFactory) {
		setValueFactory(valueFactory);
	}

	@Override
	public RDFFormat getRDFFormat() {
		return RDFFormat.TRIG;
	}

	public void setQueryParseOptions(QueryParseOptions queryParseOptions) {
		this.queryParseOptions = queryParseOptions;
	}

	/**
	 * The line of the update request that the block starts on, so that errors name the line of the request.
	 */
	public void setLineNumberOffset(int lineNumberOffset) {
		this.lineNumberOffset = lineNumberOffset;
	}

	public void setAllowBlankNodes(boolean allowBlankNodes) {
		this.allowBlankNodes = allowBlankNodes;
	}

	/**
	 * The factory that new blank nodes of the block are allocated with, in the active allocation scope.
	 */
	public void setAllocationValueFactory(ValueFactory allocationValueFactory) {
		this.allocationValueFactory = allocationValueFactory;
	}

	/**
	 * The IDs of the blank node references in the block last parsed.
	 */
	public Set<String> getReferencedBNodeIDs() {
		return referencedBNodeIDs;
	}

	@Override
	protected void parseDocument() throws IOException, RDFParseException, RDFHandlerException {
		StringBuilder text = new StringBuilder();
		for (int c = read(); c >= 0; c = read()) {
			text.appendCodePoint(c);
		}
		try {
			ASTUpdateContainer block = SyntaxTreeBuilder.parseDataBlock(text.toString(),
					Math.max(lineNumberOffset, 1));
			StringEscapesProcessor.process(block);
			DataBlockRestrictions.validate(block, true, !allowBlankNodes);
			referencedBNodeIDs = Set.copyOf(BNodeReferenceProcessor.process(block, queryParseOptions));
			BlankNodeAllocationScope allocation = allocationValueFactory == null ? null
					: BlankNodeAllocationScope.currentOrNew();
			block.jjtAccept(new SPARQLDataBlockBuilder(valueFactory, allocationValueFactory, rdfHandler,
					allocation, this), null);
		} catch (ParseException e) {
			throw new RDFParseException(e.getMessage(), e, e.getLine(), e.getColumn());
		} catch (TokenMgrError | VisitorException | MalformedQueryException e) {
			throw new RDFParseException(e.getMessage(), e, -1, -1);
		}
	}

	Resource createDataNode(BlankNodeAllocationScope allocation, ValueFactory allocatingFactory) {
		return allocation == null ? createNode() : allocation.createBNode(allocatingFactory);
	}

	Resource createDataNode(String label, BlankNodeAllocationScope allocation, ValueFactory allocatingFactory) {
		return allocation == null ? createNode(label) : allocation.createBNode(allocatingFactory);
	}

	IRI createDataIRI(String iri) {
		return createURI(iri);
	}

	IRI createDataQName(String qname) {
		int colon = qname.indexOf(':');
		return createURI(getNamespace(qname.substring(0, colon))
				+ PrefixDeclProcessor.unescapeLocal(qname.substring(colon + 1)));
	}

	void defineDataPrefix(String prefix, IRI namespace) {
		setNamespace(prefix, namespace.stringValue());
	}

	void defineDataBase(String base) {
		setBaseURI(base);
	}

	Literal createDataLiteral(String label, String language, IRI datatype) {
		return createLiteral(label, language, datatype);
	}
}
