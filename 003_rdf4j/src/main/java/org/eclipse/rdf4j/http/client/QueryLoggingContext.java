/*
 * Carries per-thread logging context between the SLF4J MDC and plain string maps. activateMdc
 * pushes a filtered map onto a thread-local stack of State records and writes it into the MDC. It
 * returns an Activation whose close pops that entry and restores the MDC values it overwrote, so
 * activations must be closed innermost first. capture and captureMdc read through that stack
 * before the MDC, and capture adds fields from the query execution, query request and explain
 * request contexts.
 */
package org.eclipse.rdf4j.http.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.slf4j.MDC;

@InternalUseOnly
public final class QueryLoggingContext {
	public static final String SERVER_REQUEST_ID = "org.eclipse.rdf4j.requestId";
	public static final String REPOSITORY_ID = "org.eclipse.rdf4j.repositoryId";
	public static final String TRANSACTION_ID = "org.eclipse.rdf4j.transactionId";
	public static final String TRACE_ID = "traceId";
	public static final String SPAN_ID = "spanId";
	public static final String TRACE_FLAGS = "traceFlags";
	public static final String HTTP_METHOD = "org.eclipse.rdf4j.httpMethod";
	public static final String HTTP_REQUEST_PATH = "org.eclipse.rdf4j.httpRequestPath";
	public static final String HTTP_REQUEST_CONTENT_TYPE = "org.eclipse.rdf4j.httpRequestContentType";
	public static final String HTTP_ACCEPT = "org.eclipse.rdf4j.httpAccept";
	public static final String HTTP_LIMIT = "org.eclipse.rdf4j.httpLimit";
	public static final String HTTP_OFFSET = "org.eclipse.rdf4j.httpOffset";
	public static final String HTTP_DISTINCT = "org.eclipse.rdf4j.httpDistinct";
	public static final String HTTP_TIMEOUT_SECONDS = "org.eclipse.rdf4j.httpTimeoutSeconds";
	public static final String HTTP_RESPONSE_CONTENT_TYPE = "org.eclipse.rdf4j.httpResponseContentType";
	public static final String HTTP_RESPONSE_HEARTBEAT_ENABLED = "org.eclipse.rdf4j.httpResponseHeartbeatEnabled";
	public static final String HTTP_RESPONSE_HEARTBEAT_INTERVAL_MILLIS = "org.eclipse.rdf4j.httpResponseHeartbeatIntervalMillis";

	/**
	 * Maps each recognised MDC key to the short field name used in capture's snapshot. Its keys,
	 * plus the values of ALTERNATE_TRACE_KEYS, are the only keys activateMdc accepts.
	 * Map.ofEntries fixes no iteration order, so snapshot order is not stable.
	 */
	private static final Map<String, String> MDC_FIELDS = Map.ofEntries(
			Map.entry(SERVER_REQUEST_ID, "serverRequestId"), Map.entry(REPOSITORY_ID, "repositoryId"),
			Map.entry(TRANSACTION_ID, "transactionId"), Map.entry(TRACE_ID, "traceId"), Map.entry(SPAN_ID, "spanId"),
			Map.entry(TRACE_FLAGS, "traceFlags"), Map.entry(HTTP_METHOD, "httpMethod"),
			Map.entry(HTTP_REQUEST_PATH, "httpRequestPath"),
			Map.entry(HTTP_REQUEST_CONTENT_TYPE, "httpRequestContentType"), Map.entry(HTTP_ACCEPT, "httpAccept"),
			Map.entry(HTTP_LIMIT, "httpLimit"), Map.entry(HTTP_OFFSET, "httpOffset"),
			Map.entry(HTTP_DISTINCT, "httpDistinct"), Map.entry(HTTP_TIMEOUT_SECONDS, "httpTimeoutSeconds"),
			Map.entry(HTTP_RESPONSE_CONTENT_TYPE, "httpResponseContentType"),
			Map.entry(HTTP_RESPONSE_HEARTBEAT_ENABLED, "httpResponseHeartbeatEnabled"),
			Map.entry(HTTP_RESPONSE_HEARTBEAT_INTERVAL_MILLIS, "httpResponseHeartbeatIntervalMillis")
	);

	/**
	 * Snake-case spellings of the trace keys: capture reads them only when the camel-case key
	 * yields null, and captureMdc records them under their own names.
	 */
	private static final Map<String, String> ALTERNATE_TRACE_KEYS = Map.of(
			TRACE_ID, "trace_id",
			SPAN_ID, "span_id",
			TRACE_FLAGS, "trace_flags"
	);

	/**
	 * Innermost open activation on this thread; each State links to the one that was current when
	 * it was pushed.
	 */
	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
	private static final Activation NOOP = () -> {
	};

	private QueryLoggingContext() {
	}

	public static Map<String, String> capture() {
		Map<String, String> snapshot = new LinkedHashMap<>();
		MDC_FIELDS.forEach((mdcKey, field) -> {
			String value = get(mdcKey);
			if (value == null && ALTERNATE_TRACE_KEYS.containsKey(mdcKey)) {
				value = get(ALTERNATE_TRACE_KEYS.get(mdcKey));
			}
			putIfPresent(snapshot, field, value);
		});
		// Handle fields are added after the MDC pass, so the handle's repositoryId replaces any
		// value taken from the MDC key.
		QueryCircuitBreakerHandle handle = QueryExecutionContext.getHandle();
		if (handle != null) {
			snapshot.put("repositoryId", handle.getRepositoryId());
			snapshot.put("executionId", handle.getExecutionId());
			snapshot.put("executionSource", handle.getSource().name());
			snapshot.put("executionQueryHash", handle.getQueryHash());
			snapshot.put("executionStartTimeMillis", Long.toString(handle.getStartTimeMillis()));
		}
		putIfPresent(snapshot, "queryRequestId", QueryRequestContext.getQueryRequestId());
		putIfPresent(snapshot, "explainRequestId", QueryExplanationRequestContext.getExplainRequestId());
		return Collections.unmodifiableMap(snapshot);
	}

	public static Map<String, String> captureMdc() {
		Map<String, String> snapshot = new LinkedHashMap<>();
		// Absent keys are stored with a null value, so passing this snapshot to activateMdc
		// removes those keys from the MDC while it is active instead of leaving stale values.
		MDC_FIELDS.keySet().forEach(key -> snapshot.put(key, get(key)));
		ALTERNATE_TRACE_KEYS.values().forEach(key -> snapshot.put(key, get(key)));
		return Collections.unmodifiableMap(snapshot);
	}

	public static Activation activateMdc(Map<String, String> context) {
		Objects.requireNonNull(context, "Logging context was null");
		Map<String, String> selected = new LinkedHashMap<>();
		context.forEach((key, value) -> {
			// Null keys and keys outside the known set are dropped; null values are kept and mean
			// the key is removed while the activation is open.
			if (key != null && (MDC_FIELDS.containsKey(key) || ALTERNATE_TRACE_KEYS.containsValue(key))) {
				selected.put(key, value);
			}
		});
		if (selected.isEmpty()) {
			return NOOP;
		}

		// Only the selected keys are saved, as raw MDC values, so close restores exactly what this
		// activation overwrote.
		Map<String, String> previousMdc = new LinkedHashMap<>();
		selected.keySet().forEach(key -> previousMdc.put(key, MDC.get(key)));
		State previous = CURRENT.get();
		State next = new State(Collections.unmodifiableMap(selected), previous);
		selected.forEach(QueryLoggingContext::setMdc);
		CURRENT.set(next);

		return () -> {
			// Closing an activation that is no longer innermost, or closing it twice, does
			// nothing. For example, if A and then B are activated and A is closed first, the stack
			// and the MDC stay unchanged.
			if (CURRENT.get() != next) {
				return;
			}
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
			previousMdc.forEach(QueryLoggingContext::setMdc);
		};
	}

	private static String get(String key) {
		// The innermost state wins, and containsKey lets a null stored by an inner activation hide
		// outer values. With {traceId=x} under {traceId=null}, get returns null, and capture then
		// falls back to trace_id.
		for (State state = CURRENT.get(); state != null; state = state.previous) {
			if (state.values.containsKey(key)) {
				return state.values.get(key);
			}
		}
		return MDC.get(key);
	}

	private static void setMdc(String key, String value) {
		if (value == null) {
			MDC.remove(key);
		} else {
			MDC.put(key, value);
		}
	}

	private static void putIfPresent(Map<String, String> snapshot, String field, String value) {
		if (value != null) {
			snapshot.put(field, value);
		}
	}

	public interface Activation extends AutoCloseable {
		@Override
		void close();
	}

	private record State(Map<String, String> values, State previous) {
	}
}
