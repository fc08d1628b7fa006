/*
 * Turns SPARQL text into parsed queries or updates in fixed stages. The grammar builds a syntax
 * tree, shared passes rewrite escapes, relative IRIs and prefixed names in place and check blank
 * node references, and then a builder turns the tree into algebra. A query's kind is chosen from
 * its syntax-tree type, and an update's containers all feed one ParsedUpdate. Grammar, token,
 * visitor and argument failures are all rethrown as MalformedQueryException.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryParseOptions;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.query.parser.ParsedBooleanQuery;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.ParsedTupleQuery;
import org.eclipse.rdf4j.query.parser.ParsedUpdate;
import org.eclipse.rdf4j.query.parser.QueryParser;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAskQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTDatasetClause;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTQueryContainer;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTSelectQuery;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTUpdateContainer;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTUpdateSequence;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;
import org.eclipse.rdf4j.query.parser.sparql.ast.ParseException;
import org.eclipse.rdf4j.query.parser.sparql.ast.SyntaxTreeBuilder;
import org.eclipse.rdf4j.query.parser.sparql.ast.TokenMgrError;
import org.eclipse.rdf4j.query.parser.sparql.ast.VisitorException;

/**
 * Parses SPARQL 1.1 queries and update requests, with triple terms, reified triples and annotations, into the query
 * algebra. A syntax error is a {@link MalformedQueryException} that names its line and column.
 */
public class SPARQLParser implements QueryParser {

	@Override
	public ParsedQuery parseQuery(String queryStr, String baseURI, QueryParseOptions options)
			throws MalformedQueryException {
		try {
			ASTQueryContainer container = SyntaxTreeBuilder.parseQuery(queryStr);
			// Must run before building, since it replaces the prefixed names in the tree the
			// builder reads with IRIs.
			Map<String, String> prefixes = resolve(container, baseURI, options);
			ASTQuery query = container.getQuery();
			TupleExprBuilder builder = builder(options);
			// A BASE declared in the query wins over the caller's base URI, and a relative BASE
			// has already been resolved by then.
			builder.setBaseURI(container.getBaseDecl() != null ? container.getBaseDecl().getIRI() : baseURI);
			TupleExpr tupleExpr = builder.query(query);
			ParsedQuery result;
			if (query instanceof ASTSelectQuery) {
				result = new ParsedTupleQuery(queryStr, tupleExpr);
			} else if (query instanceof ASTAskQuery) {
				result = new ParsedBooleanQuery(queryStr, tupleExpr);
			} else {
				// Any query that is neither SELECT nor ASK lands here as a graph query and keeps
				// the prefixes it declared.
				result = new ParsedGraphQuery(queryStr, tupleExpr, prefixes);
			}
			// Null when the query has no FROM or FROM NAMED clause.
			result.setDataset(dataset(query));
			return result;
		} catch (ParseException | TokenMgrError | VisitorException | IllegalArgumentException e) {
			throw new MalformedQueryException(e.getMessage(), e);
		}
	}

	@Override
	public ParsedUpdate parseUpdate(String updateStr, String baseURI, QueryParseOptions options)
			throws MalformedQueryException {
		try {
			ASTUpdateSequence sequence = SyntaxTreeBuilder.parseUpdateSequence(updateStr);
			resolve(sequence, baseURI, options);
			ParsedUpdate update = new ParsedUpdate(updateStr);
			// BNodeReferenceProcessor runs again here, after resolve, and the IDs it returns
			// become the request's reserved blank node IDs.
			update.setReservedBNodeIDs(BNodeReferenceProcessor.process(sequence, options));
			UpdateExprBuilder builder = new UpdateExprBuilder(builder(options), options, baseURI);
			// Containers without an update are skipped; the rest add their operations to the same
			// ParsedUpdate in child order.
			for (ASTUpdateContainer container : sequence.jjtGetChildren(ASTUpdateContainer.class)) {
				if (container.getUpdate() != null) {
					builder.build(container.getUpdate(), update);
				}
			}
			return update;
		} catch (ParseException | TokenMgrError | VisitorException | IllegalArgumentException e) {
			throw new MalformedQueryException(e.getMessage(), e);
		}
	}

	/**
	 * Resolves escapes, relative IRIs and prefixed names, and checks the blank node references against the options;
	 * returns the prefixes declared.
	 */
	private static Map<String, String> resolve(Node root, String baseURI, QueryParseOptions options)
			throws VisitorException {
		// Order matters: escapes are decoded before IRIs are resolved. Because the base pass
		// precedes the prefix pass, a relative PREFIX namespace is already absolute when names are
		// expanded, and the IRIs made from prefixed names are not resolved again.
		StringEscapesProcessor.process(root);
		BaseDeclProcessor.process(root, baseURI);
		// Starts with no custom prefixes, so only prefixes declared in the text are known.
		Map<String, String> prefixes = PrefixDeclProcessor.process(root, new HashMap<>());
		BNodeReferenceProcessor.process(root, options);
		return prefixes;
	}

	@SuppressWarnings("removal")
	private static TupleExprBuilder builder(QueryParseOptions options) {
		TupleExprBuilder builder = new TupleExprBuilder(SimpleValueFactory.getInstance());
		builder.setGraphNodes(options.graphAlgebraMode() == QueryParseOptions.GraphAlgebraMode.GRAPH);
		return builder;
	}

	private static Dataset dataset(ASTQuery query) throws VisitorException {
		if (query.getDatasetClauseList().isEmpty()) {
			return null;
		}
		// Each dataset clause holds one IRI expression. With FROM <a> FROM NAMED <b>, a goes to
		// the default graphs and b to the named graphs.
		TupleExprBuilder builder = new TupleExprBuilder(SimpleValueFactory.getInstance());
		SimpleDataset dataset = new SimpleDataset();
		for (ASTDatasetClause clause : query.getDatasetClauseList()) {
			IRI graph = (IRI) builder.getValueForExpr(builder.expr(clause.jjtGetChild(0)));
			if (clause.isNamed()) {
				dataset.addNamedGraph(graph);
			} else {
				dataset.addDefaultGraph(graph);
			}
		}
		return dataset;
	}
}
