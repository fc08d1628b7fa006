/*
 * Runs a parsed SPARQL update against the store. execute first validates every data block, then
 * runs all operations inside one change call on the connection. The operations therefore share the
 * caller's transaction, or one that is opened and committed for the request. Each operation is
 * bracketed by startUpdate and endUpdate on the store connection and dispatched by type. Data
 * blocks are parsed and streamed into add or remove. DELETE/INSERT templates are filled from the
 * collected WHERE solutions. Graph operations read statements into a list before writing. Store
 * and repository failures leave execute as UpdateExecutionException.
 */
package org.eclipse.rdf4j.repository.sail;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryParseOptions;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.query.UpdateExecutionException;
import org.eclipse.rdf4j.query.algebra.Add;
import org.eclipse.rdf4j.query.algebra.Clear;
import org.eclipse.rdf4j.query.algebra.Copy;
import org.eclipse.rdf4j.query.algebra.Create;
import org.eclipse.rdf4j.query.algebra.DeleteData;
import org.eclipse.rdf4j.query.algebra.InsertData;
import org.eclipse.rdf4j.query.algebra.Load;
import org.eclipse.rdf4j.query.algebra.Modify;
import org.eclipse.rdf4j.query.algebra.Move;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UpdateExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.StatementPatternCollector;
import org.eclipse.rdf4j.query.parser.ParsedUpdate;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLUpdateDataBlockParser;
import org.eclipse.rdf4j.query.parser.sparql.UpdateRequestPreflight;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.util.RDFLoader;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.UpdateContext;

/**
 * A SPARQL update request on a {@link SailRepositoryConnection}. Its operations run in order, in the open transaction
 * or in one of their own; each operation is one {@link UpdateContext} of the store.
 */
public class SailUpdate extends SailOperation implements Update {

	private final ParsedUpdate parsedUpdate;

	protected SailUpdate(ParsedUpdate parsedUpdate, SailRepositoryConnection connection) {
		super(connection);
		this.parsedUpdate = parsedUpdate;
	}

	public ParsedUpdate getParsedUpdate() {
		return parsedUpdate;
	}

	@Override
	public void execute() throws UpdateExecutionException {
		// Every data block is checked first, so a malformed one changes nothing.
		UpdateRequestPreflight.validate(parsedUpdate, getConnection().getParserConfig());
		try {
			getConnection().change(() -> {
				// A failing operation stops the loop. change then rolls back its own transaction,
				// which undoes earlier operations of the same request, but leaves a caller's
				// transaction open.
				for (UpdateExpr updateExpr : parsedUpdate.getUpdateExprs()) {
					// A dataset set on this update overrides the per-operation dataset from the
					// request text; either may be null.
					Dataset dataset = getDataset() != null ? getDataset()
							: parsedUpdate.getDatasetMapping().get(updateExpr);
					execute(updateExpr, new UpdateContext(updateExpr, dataset));
				}
			});
		} catch (SailException | RepositoryException e) {
			throw new UpdateExecutionException(e.getMessage(), e);
		}
	}

	private void execute(UpdateExpr updateExpr, UpdateContext uc) {
		SailConnection con = getConnection().getSailConnection();
		con.startUpdate(uc);
		if (updateExpr instanceof InsertData insertData) {
			// The deleting flag selects the parser for DELETE DATA. Each parsed statement is
			// applied as soon as it is read, with its own context.
			parseData(insertData.getDataBlock(), insertData.getLineNumberOffset(), insertData.getParseOptions(), false,
					st -> con.addStatement(uc, st.getSubject(), st.getPredicate(), st.getObject(), st.getContext()));
		} else if (updateExpr instanceof DeleteData deleteData) {
			parseData(deleteData.getDataBlock(), deleteData.getLineNumberOffset(), deleteData.getParseOptions(), true,
					st -> con.removeStatement(uc, st.getSubject(), st.getPredicate(), st.getObject(),
							st.getContext()));
		} else if (updateExpr instanceof Modify modify) {
			modify(con, modify, uc);
		} else if (updateExpr instanceof Clear clear) {
			// GRAPH g clears g. DEFAULT clears only the null context. NAMED clears each named
			// context one by one. Any other scope clears everything.
			if (clear.getGraph() != null) {
				con.clear((Resource) clear.getGraph().getValue());
			} else if (clear.getScope() == StatementPattern.Scope.DEFAULT_CONTEXTS) {
				con.clear((Resource) null);
			} else if (clear.getScope() == StatementPattern.Scope.NAMED_CONTEXTS) {
				// The context IDs are collected into a list first, so no clear runs while their
				// iteration is open.
				for (Resource context : contexts(con)) {
					con.clear(context);
				}
			} else {
				con.clear();
			}
		} else if (updateExpr instanceof Create create) {
			Resource graph = (Resource) create.getGraph().getValue();
			// Without SILENT, a graph that already holds a statement counts as existing and fails
			// the request. An empty graph passes, and nothing is written in either case.
			if (!create.isSilent() && con.hasStatement(null, null, null, false, graph)) {
				throw new UpdateExecutionException("Named graph " + graph + " already exists");
			}
		} else if (updateExpr instanceof Load load) {
			load(con, load, uc);
		} else if (updateExpr instanceof Add add) {
			// The two flags are replace and removeSource: ADD passes (false, false), COPY passes
			// (true, false) and MOVE passes (true, true).
			copy(con, uc, graph(add.getSource()), graph(add.getDestination()), false, false);
		} else if (updateExpr instanceof Copy copy) {
			copy(con, uc, graph(copy.getSource()), graph(copy.getDestination()), true, false);
		} else if (updateExpr instanceof Move move) {
			copy(con, uc, graph(move.getSource()), graph(move.getDestination()), true, true);
		} else {
			throw new UpdateExecutionException("Unsupported update operation: " + updateExpr.getSignature());
		}
		con.endUpdate(uc);
	}

	/**
	 * DELETE/INSERT ... WHERE: every solution of the pattern is found first; then the delete template is removed and
	 * the insert template added for each, with a new blank node per solution for each blank node of a template.
	 */
	private void modify(SailConnection con, Modify modify, UpdateContext uc) {
		// Solutions are buffered in full and the iteration is closed before any write, so the
		// pattern's matches are not affected by the deletes and inserts below.
		List<BindingSet> solutions = new ArrayList<>();
		try (CloseableIteration<? extends BindingSet> where = con.evaluate(modify.getWhereExpr().clone(),
				uc.getDataset(), getBindings(), getIncludeInferred())) {
			where.forEachRemaining(solutions::add);
		}
		Dataset dataset = uc.getDataset();
		// All deletes for all solutions run before any insert, so a statement that is both deleted
		// and inserted ends up present.
		for (BindingSet solution : solutions) {
			for (Statement st : instantiate(modify.getDeleteExpr(), solution)) {
				// A template statement with no graph is removed only from the dataset's default
				// remove graphs. For example, under a dataset whose default remove graph is g, it
				// is removed from g alone.
				Set<Resource> graphs = dataset == null ? Set.of() : dataset.getDefaultRemoveGraphResources();
				con.removeStatement(uc, st.getSubject(), st.getPredicate(), st.getObject(), st.getContext() != null
						? new Resource[] { st.getContext() } : graphs.toArray(new Resource[0]));
			}
		}
		for (BindingSet solution : solutions) {
			for (Statement st : instantiate(modify.getInsertExpr(), solution)) {
				// A template statement with its own graph keeps it. Otherwise it goes to the
				// dataset's default insert graph, or to null when there is no dataset.
				Resource graph = st.getContext() != null || dataset == null ? st.getContext()
						: dataset.getDefaultInsertGraphResource();
				con.addStatement(uc, st.getSubject(), st.getPredicate(), st.getObject(), graph);
			}
		}
	}

	/**
	 * The statements of a template for one solution; a pattern with an unbound variable, or whose terms do not form
	 * a statement, gives none.
	 */
	private List<Statement> instantiate(TupleExpr template, BindingSet solution) {
		List<Statement> statements = new ArrayList<>();
		if (template == null) {
			return statements;
		}
		ValueFactory vf = getConnection().getValueFactory();
		// One map per template and solution, so a blank node label gives one new node within a
		// solution and a different node in the next.
		Map<String, BNode> blankNodes = new HashMap<>();
		for (StatementPattern pattern : StatementPatternCollector.process(template)) {
			Value[] terms = new Value[4];
			List<Var> vars = List.of(pattern.getSubjectVar(), pattern.getPredicateVar(), pattern.getObjectVar());
			// Indexes 0 to 2 are subject, predicate and object, and index 3 is the optional
			// context. A constant var supplies its own value; otherwise the solution's binding is
			// looked up by name.
			for (int i = 0; i < 4; i++) {
				Var var = i < 3 ? vars.get(i) : pattern.getContextVar();
				if (var != null) {
					terms[i] = var.hasValue() ? var.getValue() : solution.getValue(var.getName());
					// An anonymous variable left unbound becomes a fresh blank node, shared by
					// every pattern of this template that uses the same name.
					if (terms[i] == null && var.isAnonymous()) {
						terms[i] = blankNodes.computeIfAbsent(var.getName(), name -> vf.createBNode());
					}
				}
			}
			// A pattern is skipped, not failed, when the subject is not a resource, the predicate
			// is not an IRI, the object is unbound, or a context var exists but holds no resource.
			// For example, ?s bound to a literal drops that statement.
			if (terms[0] instanceof Resource subject && terms[1] instanceof IRI predicate && terms[2] != null
					&& (pattern.getContextVar() == null || terms[3] instanceof Resource)) {
				statements.add(vf.createStatement(subject, predicate, terms[2], (Resource) terms[3]));
			}
		}
		return statements;
	}

	private void load(SailConnection con, Load load, UpdateContext uc) {
		// Every loaded statement goes into the INTO graph, or into the default graph when none is
		// given, whatever graph the source itself names.
		Resource graph = graph(load.getGraph());
		try {
			// Statements are added as they are parsed, so statements read before a failure stay
			// added within the transaction.
			new RDFLoader(getConnection().getParserConfig(), getConnection().getValueFactory()).load(
					URI.create(load.getSource().getValue().stringValue()).toURL(), null, null,
					new AbstractRDFHandler() {
						@Override
						public void handleStatement(Statement st) {
							con.addStatement(uc, st.getSubject(), st.getPredicate(), st.getObject(), graph);
						}
					});
		} catch (IOException | RuntimeException e) {
			// Failures, including an unusable source IRI, are dropped under SILENT and otherwise
			// rethrown wrapped in UpdateExecutionException.
			if (!load.isSilent()) {
				throw new UpdateExecutionException("Could not load " + load.getSource().getValue(), e);
			}
		}
	}

	/**
	 * ADD, COPY (which first clears the destination) and MOVE (which then clears the source) of one graph into
	 * another; a null graph is the default graph.
	 */
	private void copy(SailConnection con, UpdateContext uc, Resource source, Resource destination, boolean replace,
			boolean removeSource) {
		// Same source and destination is a no-op, which also keeps COPY and MOVE from clearing the
		// very graph they would copy.
		if (Objects.equals(source, destination)) {
			return;
		}
		// Source statements are read into a list and the iteration is closed before any clearing
		// or writing, since those writes change the store being read.
		List<Statement> statements = new ArrayList<>();
		try (CloseableIteration<? extends Statement> iter = con.getStatements(null, null, null, false, source)) {
			iter.forEachRemaining(statements::add);
		}
		if (replace) {
			con.clear(destination);
		}
		for (Statement st : statements) {
			// Each copied statement keeps its subject, predicate and object but takes the
			// destination graph as its context.
			con.addStatement(uc, st.getSubject(), st.getPredicate(), st.getObject(), destination);
		}
		if (removeSource) {
			con.clear(source);
		}
	}

	/**
	 * A missing graph constant maps to null, which stands for the default graph.
	 */
	private static Resource graph(ValueConstant graph) {
		return graph == null ? null : (Resource) graph.getValue();
	}

	private static List<Resource> contexts(SailConnection con) {
		List<Resource> contexts = new ArrayList<>();
		try (CloseableIteration<? extends Resource> iter = con.getContextIDs()) {
			iter.forEachRemaining(contexts::add);
		}
		return contexts;
	}

	private void parseData(String dataBlock, int lineNumberOffset, QueryParseOptions options, boolean deleting,
			Consumer<Statement> action) {
		// The parser is built with the connection's parser configuration and the deleting flag,
		// the same configuration that execute passed to validate.
		SPARQLUpdateDataBlockParser parser = UpdateRequestPreflight
				.newDataParser(getConnection().getParserConfig(), deleting);
		parser.setQueryParseOptions(options);
		parser.setLineNumberOffset(lineNumberOffset);
		parser.setRDFHandler(new AbstractRDFHandler() {
			@Override
			public void handleStatement(Statement st) {
				action.accept(st);
			}
		});
		try {
			// An IOException from the parse is wrapped as UpdateExecutionException.
			parser.parse(new StringReader(dataBlock), "");
		} catch (IOException e) {
			throw new UpdateExecutionException(e.getMessage(), e);
		}
	}
}
