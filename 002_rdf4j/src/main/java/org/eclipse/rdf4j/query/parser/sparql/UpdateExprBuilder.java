/*
 * Turns one parsed SPARQL update operation into an algebra update expression and appends it to the
 * given ParsedUpdate. build picks the case by the node's class and hands graph patterns and IRI
 * expressions to the shared TupleExprBuilder. A WITH or USING clause also yields a dataset that is
 * mapped to the new expression. Data blocks stay as text, prefixed with the BASE declaration so
 * that relative IRIs resolve against the request's base URI.
 */
package org.eclipse.rdf4j.query.parser.sparql;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.query.QueryParseOptions;
import org.eclipse.rdf4j.query.algebra.Add;
import org.eclipse.rdf4j.query.algebra.Clear;
import org.eclipse.rdf4j.query.algebra.Copy;
import org.eclipse.rdf4j.query.algebra.Create;
import org.eclipse.rdf4j.query.algebra.DeleteData;
import org.eclipse.rdf4j.query.algebra.InsertData;
import org.eclipse.rdf4j.query.algebra.Load;
import org.eclipse.rdf4j.query.algebra.Modify;
import org.eclipse.rdf4j.query.algebra.Move;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UpdateExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.query.parser.ParsedUpdate;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTAdd;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTClear;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTCopy;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTCreate;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTDeleteClause;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTDeleteData;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTDeleteWhere;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTDrop;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTGraphPatternGroup;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTGraphRefAll;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTInsertClause;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTInsertData;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTLoad;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTModify;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTMove;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTUsingClause;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTWhereClause;
import org.eclipse.rdf4j.query.parser.sparql.ast.ASTWithClause;
import org.eclipse.rdf4j.query.parser.sparql.ast.Node;
import org.eclipse.rdf4j.query.parser.sparql.ast.SimpleNode;
import org.eclipse.rdf4j.query.parser.sparql.ast.VisitorException;

/**
 * Builds the update expressions of the operations of an update request, with the dataset that WITH and USING name.
 */
final class UpdateExprBuilder {

	private final TupleExprBuilder builder;

	private final QueryParseOptions options;

	/** The BASE declaration of the base URI given with the request, put before each data block. */
	private final String base;

	UpdateExprBuilder(TupleExprBuilder builder, QueryParseOptions options, String baseURI) {
		this.builder = builder;
		this.options = options;
		this.base = baseURI == null || baseURI.isEmpty() ? "" : "BASE <" + baseURI + "> ";
	}

	void build(SimpleNode operation, ParsedUpdate update) throws VisitorException {
		SimpleDataset dataset = null;
		UpdateExpr expr;
		if (operation instanceof ASTInsertData data) {
			// Validation runs before any expression is built, so a rejected block throws before
			// anything is added to the update.
			DataBlockRestrictions.validate(data, true, false);
			expr = new InsertData(base + data.getDataBlock(), data.getDataLine(), options);
		} else if (operation instanceof ASTDeleteData data) {
			DataBlockRestrictions.validate(data, true, true);
			expr = new DeleteData(base + data.getDataBlock(), data.getDataLine(), options);
		} else if (operation instanceof ASTDeleteWhere delete) {
			DataBlockRestrictions.validate(delete, false, false);
			TupleExpr where = builder.quadPattern(delete);
			// The one quad pattern serves as both the delete template and the WHERE pattern, and
			// the clone keeps the two trees from sharing nodes; with no pattern it deletes nothing
			// over a SingletonSet, a single empty solution.
			expr = where == null ? new Modify(null, null, new SingletonSet()) : new Modify(where.clone(), null, where);
		} else if (operation instanceof ASTModify modify) {
			DataBlockRestrictions.validate(modify, false, false);
			ASTDeleteClause deleteClause = modify.jjtGetChild(ASTDeleteClause.class);
			ASTInsertClause insertClause = modify.jjtGetChild(ASTInsertClause.class);
			TupleExpr delete = deleteClause == null ? null : builder.quadPattern(deleteClause);
			TupleExpr insert = insertClause == null ? null : builder.quadPattern(insertClause);
			// The WHERE clause is read with no null check, and its first child is cast to a group
			// pattern.
			TupleExpr where = builder.group(
					(ASTGraphPatternGroup) modify.jjtGetChild(ASTWhereClause.class).jjtGetChild(0));
			expr = new Modify(delete, insert, where);
			ASTWithClause with = modify.jjtGetChild(ASTWithClause.class);
			// The dataset stays null without WITH and USING, so no dataset is mapped for plain
			// modifies.
			if (with != null || modify.jjtGetChild(ASTUsingClause.class) != null) {
				dataset = new SimpleDataset();
				for (ASTUsingClause using : modify.jjtGetChildren(ASTUsingClause.class)) {
					if (using.isNamed()) {
						dataset.addNamedGraph(iri(using.jjtGetChild(0)));
					} else {
						dataset.addDefaultGraph(iri(using.jjtGetChild(0)));
					}
				}
				if (with != null) {
					IRI graph = iri(with.jjtGetChild(0));
					// USING clauses take precedence over WITH for the default graph, but WITH
					// still sets the insert and remove graph: WITH <g> USING <u> queries <u> and
					// writes to <g>.
					if (modify.jjtGetChild(ASTUsingClause.class) == null) {
						dataset.addDefaultGraph(graph);
					}
					dataset.setDefaultInsertGraph(graph);
					dataset.addDefaultRemoveGraph(graph);
				}
			}
		} else if (operation instanceof ASTLoad load) {
			// Child 0 is the source IRI and the optional child 1 is the target graph; with no
			// second child the target is null.
			expr = new Load(constant(load.jjtGetChild(0)),
					load.jjtGetNumChildren() > 1 ? constant(load.jjtGetChild(1)) : null, load.isSilent());
		} else if (operation instanceof ASTClear || operation instanceof ASTDrop) {
			ASTGraphRefAll ref = (ASTGraphRefAll) operation.jjtGetChild(0);
			// CLEAR and DROP both become a Clear expression, so only the silent flag is read from
			// whichever node type it is.
			boolean silent = operation instanceof ASTClear clear ? clear.isSilent() : ((ASTDrop) operation).isSilent();
			// DEFAULT and NAMED map to context scopes, and any other scope string gives null,
			// which leaves the choice to the graph from graph(ref).
			StatementPattern.Scope scope = switch (ref.getScope()) {
			case "DEFAULT" -> StatementPattern.Scope.DEFAULT_CONTEXTS;
			case "NAMED" -> StatementPattern.Scope.NAMED_CONTEXTS;
			default -> null;
			};
			expr = new Clear(graph(ref), scope, silent);
		} else if (operation instanceof ASTCreate create) {
			expr = new Create(constant(create.jjtGetChild(0)), create.isSilent());
		} else if (operation instanceof ASTAdd add) {
			expr = new Add(graph(add.jjtGetChild(0)), graph(add.jjtGetChild(1)), add.isSilent());
		} else if (operation instanceof ASTCopy copy) {
			expr = new Copy(graph(copy.jjtGetChild(0)), graph(copy.jjtGetChild(1)), copy.isSilent());
		} else {
			// Every node type not matched above reaches this cast, so an unexpected operation type
			// throws ClassCastException.
			ASTMove move = (ASTMove) operation;
			expr = new Move(graph(move.jjtGetChild(0)), graph(move.jjtGetChild(1)), move.isSilent());
		}
		// The expression is added before mapping because the dataset is keyed on that same
		// expression object.
		update.addUpdateExpr(expr);
		if (dataset != null) {
			update.map(expr, dataset);
		}
	}

	private IRI iri(Node node) throws VisitorException {
		// The expression's value is cast to IRI, so a literal or blank node here throws
		// ClassCastException.
		return (IRI) builder.getValueForExpr(builder.expr(node));
	}

	private ValueConstant constant(Node node) throws VisitorException {
		return new ValueConstant(iri(node));
	}

	/**
	 * The graph of a graph reference, or null for DEFAULT, NAMED and ALL.
	 */
	private ValueConstant graph(Node ref) throws VisitorException {
		// The same check serves the graph reference of CLEAR and DROP and the source and target of
		// ADD, COPY and MOVE.
		return ref.jjtGetNumChildren() == 0 ? null : constant(ref.jjtGetChild(0));
	}
}
