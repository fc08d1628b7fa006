package org.eclipse.rdf4j.query;

import java.util.List;

/**
 * Receives a query result as events: a boolean answer, or links and a sequence of solutions between a start and an
 * end.
 */
public interface QueryResultHandler {

	void handleBoolean(boolean value) throws QueryResultHandlerException;

	void handleLinks(List<String> linkUrls) throws QueryResultHandlerException;

	void startQueryResult(List<String> bindingNames) throws TupleQueryResultHandlerException;

	void endQueryResult() throws TupleQueryResultHandlerException;

	void handleSolution(BindingSet bindingSet) throws TupleQueryResultHandlerException;
}
