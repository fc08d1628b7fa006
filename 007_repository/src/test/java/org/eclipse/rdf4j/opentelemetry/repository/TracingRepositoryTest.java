/*
 * Checks tracing end to end on an in-memory store with a mocked tracer whose builder always
 * returns one mocked span. A tuple query's result must keep the span open while its rows are read,
 * end it exactly once on close with a count of 2, and set the repository id and query text
 * attributes. Evaluating with a handler must then expose the span's trace id and the repository id
 * through QueryLoggingContext for each solution.
 */
package org.eclipse.rdf4j.opentelemetry.repository;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.Tracer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.http.client.QueryLoggingContext;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.opentelemetry.RDF4JOpenTelemetryConfig;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;

class TracingRepositoryTest {

	private static final String QUERY = "SELECT ?o WHERE { ?s ?p ?o }";

	@Test
	void tupleQueryRunsInSpanThatEndsWithResultCountOnClose() {
		Span span = mock(Span.class);
		// A fixed span context, so that the trace id read back from the logging context can be
		// compared with a known string.
		when(span.getSpanContext()).thenReturn(SpanContext.create("0af7651916cd43dd8448eb211c80319c",
				"b7c831c35306241b", TraceFlags.getSampled(), TraceState.getDefault()));
		// makeCurrent and storeInContext run their real default methods, so the mocked span
		// actually becomes the current span.
		doCallRealMethod().when(span).makeCurrent();
		doCallRealMethod().when(span).storeInContext(any());
		// RETURNS_SELF makes each chained setAttribute return the same builder, so startSpan
		// reaches the stubbed span.
		SpanBuilder builder = mock(SpanBuilder.class, RETURNS_SELF);
		when(builder.startSpan()).thenReturn(span);
		Tracer tracer = mock(Tracer.class);
		when(tracer.spanBuilder("tupleQuery")).thenReturn(builder);

		Repository repository = new TracingRepository(new SailRepository(new MemoryStore()), "r1",
				new RDF4JOpenTelemetryConfig(true), tracer);
		repository.init();
		try (RepositoryConnection connection = repository.getConnection()) {
			ValueFactory vf = connection.getValueFactory();
			connection.add(vf.createIRI("urn:s"), vf.createIRI("urn:p"), vf.createLiteral("a"));
			connection.add(vf.createIRI("urn:s"), vf.createIRI("urn:p"), vf.createLiteral("b"));

			TupleQueryResult result = connection.prepareTupleQuery(QUERY).evaluate();
			assertThat(result.getBindingNames()).containsExactly("o");
			List<BindingSet> rows = new ArrayList<>();
			result.forEach(rows::add);
			// Reading every row must not end the span; only closing the result does.
			verify(span, times(0)).end();
			result.close();
			// The second close must not end the span again; the times(1) check below proves this.
			result.close();
			assertThat(rows).hasSize(2);
			verify(builder).setAttribute(QueryLoggingContext.REPOSITORY_ID, "r1");
			verify(builder).setAttribute("db.query.text", QUERY);
			// Two statements were added and the query returns one row per object, so the count
			// reaches 2.
			verify(span).setAttribute(TracingQueryResult.RESULT_COUNT, 2L);
			verify(span, times(1)).end();

			List<String> logged = new ArrayList<>();
			connection.prepareTupleQuery(QUERY).evaluate(new TupleQueryResultHandler() {
				@Override
				public void handleSolution(BindingSet bindingSet) {
					// capture is called inside handleSolution, so it sees the logging context that
					// evaluation activated around the handler.
					logged.add(QueryLoggingContext.capture().get("traceId") + " "
							+ QueryLoggingContext.capture().get("repositoryId"));
				}

				@Override
				public void startQueryResult(List<String> bindingNames) {
				}

				@Override
				public void endQueryResult() {
				}

				@Override
				public void handleBoolean(boolean value) {
				}

				@Override
				public void handleLinks(List<String> linkUrls) {
				}
			});
			assertThat(logged).containsOnly("0af7651916cd43dd8448eb211c80319c r1").hasSize(2);
			// times(2) counts every end on the single shared span mock: one from closing the
			// result, and one from the handler evaluation.
			verify(span, times(2)).end();
		} finally {
			repository.shutDown();
		}
	}
}
