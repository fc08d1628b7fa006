/*
 * Evaluates a tuple query and passes its rows through a RemoteBNode.ResponseScope against the
 * caller's original bindings. For HTTP queries the client is asked for a TupleResponseAdmission.
 * Admitted rows are returned as-is or reconciled, and rows without admission go through scope.map.
 * The iteration form decides once per result, and the handler form asks on each solution.
 */
package org.eclipse.rdf4j.http.client.query;

import java.util.List;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.ConvertingIteration;
import org.eclipse.rdf4j.http.client.SPARQLProtocolSession;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

@InternalUseOnly
public final class TupleResultEvaluation {

	private TupleResultEvaluation() {
	}

	public static CloseableIteration<BindingSet> evaluate(
			TupleQuery query, RemoteBNode.ResponseScope scope, BindingSet originals) {
		// The same originals serve every row, so the echo check is done once against them.
		return evaluate(query, scope, ignored -> originals, scope.mayContainCanonicalEcho(originals));
	}

	public static CloseableIteration<BindingSet> evaluate(
			TupleQuery query, RemoteBNode.ResponseScope scope,
			Function<BindingSet, BindingSet> inputForResult, boolean mayContainCanonicalEcho) {
		try (SPARQLProtocolSession.TupleResponseAdmission admission = openAdmission(query, scope)) {
			TupleQueryResult rows = query.evaluate();
			// Non-HTTP queries have no admission, so every row is remapped. The flag is fixed
			// before the try block closes the admission, and the returned iteration reads only
			// that captured value.
			boolean admitted = admission != null && admission.admitted(rows);
			// Admitted rows that cannot echo an original need no per-row work, so the raw result
			// is returned unwrapped.
			if (admitted && !mayContainCanonicalEcho) {
				return rows;
			}
			return new ConvertingIteration<BindingSet, BindingSet>(rows) {
				@Override
				protected BindingSet convert(BindingSet row) {
					BindingSet original = inputForResult.apply(row);
					return admitted ? scope.reconcile(row, original) : scope.map(row, original);
				}
			};
		}
	}

	public static void evaluate(
			TupleQuery query, TupleQueryResultHandler handler,
			RemoteBNode.ResponseScope scope, BindingSet originals) {
		// Unlike the iteration form, the admission stays open until query.evaluate has delivered
		// every callback.
		try (SPARQLProtocolSession.TupleResponseAdmission admission = openAdmission(query, scope)) {
			boolean echoes = scope.mayContainCanonicalEcho(originals);
			TupleQueryResultHandler adapter = new TupleQueryResultHandler() {
				private BindingSet map(BindingSet row) {
					// Admission is asked on each solution, with the adapter itself as the
					// argument. Reconciliation runs only when the originals may contain canonical
					// echoes.
					if (admission != null && admission.admitted(this)) {
						return echoes ? scope.reconcile(row, originals) : row;
					}
					return scope.map(row, originals);
				}

				// Callbacks other than handleSolution are forwarded unchanged.
				@Override
				public void startQueryResult(List<String> names) {
					handler.startQueryResult(names);
				}

				@Override
				public void handleSolution(BindingSet row) {
					handler.handleSolution(map(row));
				}

				@Override
				public void endQueryResult() {
					handler.endQueryResult();
				}

				@Override
				public void handleBoolean(boolean value) {
					handler.handleBoolean(value);
				}

				@Override
				public void handleLinks(List<String> links) {
					handler.handleLinks(links);
				}
			};
			query.evaluate(adapter);
		}
	}

	private static SPARQLProtocolSession.TupleResponseAdmission openAdmission(
			TupleQuery query, RemoteBNode.ResponseScope scope) {
		// A null resource is allowed in try-with-resources and is simply not closed.
		return query instanceof AbstractHTTPQuery http ? http.getHttpClient().admitTupleResponse(scope) : null;
	}
}
