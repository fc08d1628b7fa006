/*
 * Turns the solutions of a graph query into statements. The evaluation shared with the parent
 * class yields binding sets. A filter drops each set that does not describe a well-formed triple
 * or quad, and a converting step builds a statement from each remaining set with the connection's
 * value factory. The result also carries the namespaces that the query text declared.
 */
package org.eclipse.rdf4j.repository.sail;

import org.eclipse.rdf4j.common.iteration.ConvertingIteration;
import org.eclipse.rdf4j.common.iteration.FilterIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.impl.IteratingGraphQueryResult;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;

/**
 * A CONSTRUCT or DESCRIBE query on a {@link SailRepositoryConnection}. Its solutions bind "subject", "predicate",
 * "object" and, for a quad, "context"; each solution that binds a valid triple becomes a statement.
 */
public class SailGraphQuery extends SailQuery implements GraphQuery {

	protected SailGraphQuery(ParsedGraphQuery parsedQuery, SailRepositoryConnection connection) {
		super(parsedQuery, connection);
	}

	@Override
	public GraphQueryResult evaluate() throws QueryEvaluationException {
		ValueFactory vf = getConnection().getValueFactory();
		// A solution passes only if subject is a resource, predicate is an IRI, object is bound,
		// and context is either unbound or a resource. For example, a literal bound to "subject"
		// is dropped here rather than failing the cast below.
		FilterIteration<BindingSet> triples = new FilterIteration<>(evaluateBindings()) {
			@Override
			protected boolean accept(BindingSet solution) {
				return solution.getValue("subject") instanceof Resource && solution.getValue("predicate") instanceof IRI
						&& solution.getValue("object") != null
						&& (solution.getValue("context") == null || solution.getValue("context") instanceof Resource);
			}
		};
		ConvertingIteration<BindingSet, Statement> statements = new ConvertingIteration<>(triples) {
			@Override
			protected Statement convert(BindingSet solution) {
				// The casts hold because the filter admitted only matching types; an unbound
				// context is passed as null, giving a statement with no context.
				return vf.createStatement((Resource) solution.getValue("subject"), (IRI) solution.getValue("predicate"),
						solution.getValue("object"), (Resource) solution.getValue("context"));
			}
		};
		return new IteratingGraphQueryResult(((ParsedGraphQuery) getParsedQuery()).getQueryNamespaces(), statements);
	}
}
