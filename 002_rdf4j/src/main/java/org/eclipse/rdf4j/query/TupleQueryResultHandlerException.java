package org.eclipse.rdf4j.query;

/**
 * A {@link TupleQueryResultHandler} could not handle a solution or the start or end of the result.
 */
public class TupleQueryResultHandlerException extends QueryResultHandlerException {

	private static final long serialVersionUID = 1L;

	public TupleQueryResultHandlerException(String message) {
		super(message);
	}

	public TupleQueryResultHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

	public TupleQueryResultHandlerException(Throwable cause) {
		super(cause);
	}
}
