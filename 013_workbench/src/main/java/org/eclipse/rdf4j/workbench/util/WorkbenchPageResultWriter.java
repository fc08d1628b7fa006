/*
 * Turns query-result and page events into newline-delimited JSON records. A head record is written
 * before the first record. Views, links and namespaces that arrive before the result starts are
 * queued in a preamble; view records are released first, and the rest follow the vars record or
 * are written on a boolean, end or error. The legacy form batches term objects into rows records.
 * The compact form (version 2) encodes terms as arrays and writes row bytes straight to the stream
 * in capped records. Once the end or error record is written, the terminal flag makes checked
 * calls throw.
 */
package org.eclipse.rdf4j.workbench.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryResultHandlerException;
import org.eclipse.rdf4j.query.TupleQueryResultHandlerException;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.resultio.QueryResultWriter;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.WriterConfig;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Streams a direct Workbench page response as NDJSON.
 *
 * <p>
 * The format carries page views, links, namespaces, metadata, progress, rows, booleans, errors and a terminal record.
 */
public final class WorkbenchPageResultWriter implements QueryResultWriter {

	/**
	 * Rows per legacy rows record; also the row count that closes the first compact record.
	 */
	private static final int ROW_BATCH_SIZE = 32;
	/**
	 * Rows per compact record after the first one.
	 */
	private static final int COMPACT_ROW_BATCH_SIZE = 1024;
	/**
	 * Byte cap for one compact rows record including its framing; a single row larger than this is
	 * streamed as its own record.
	 */
	private static final int MAX_ROW_RECORD_BYTES = 256 * 1024;
	/**
	 * Compact records are assembled from raw bytes, so the JSON around the comma-joined row arrays
	 * is written as this fixed prefix and suffix.
	 */
	private static final byte[] ROW_RECORD_PREFIX = "{\"type\":\"rows\",\"values\":[".getBytes(StandardCharsets.UTF_8);
	private static final byte[] ROW_RECORD_SUFFIX = "]}\n".getBytes(StandardCharsets.UTF_8);
	private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

	/**
	 * Returned when the writer uses the legacy form; its media type is the one
	 * WorkbenchQueryProtocol reports as version 1.
	 */
	private static final TupleQueryResultFormat FORMAT = new TupleQueryResultFormat(
			"RDF4J Workbench Page Data", "application/vnd.rdf4j.workbench+ndjson",
			StandardCharsets.UTF_8, "ndjson");
	private static final TupleQueryResultFormat COMPACT_FORMAT = new TupleQueryResultFormat(
			"RDF4J Workbench Query Data", "application/vnd.rdf4j.workbench-query-v2+ndjson",
			StandardCharsets.UTF_8, "ndjson");

	/**
	 * Wraps outputStream; compact rows bypass it, so it must be flushed before raw bytes are
	 * written to keep records in order.
	 */
	private final Writer writer;
	private final OutputStream outputStream;
	/**
	 * Null selects the legacy term-object form.
	 */
	private final CompactRows compactRows;
	private final WriterConfig writerConfig = new WriterConfig();
	/**
	 * Accumulated from startQueryResult; its order fixes the column order of every row.
	 */
	private final List<String> bindingNames = new ArrayList<>();
	private final List<List<Object>> rowBatch = new ArrayList<>(ROW_BATCH_SIZE);
	/**
	 * Records held back until the vars record is written or the page ends.
	 */
	private final List<Map<String, ?>> preamble = new ArrayList<>();
	/**
	 * Shared by reference with namespaceRecord, so prefixes added while that record is still
	 * queued appear when it is serialised.
	 */
	private final List<Map<String, String>> namespaces = new ArrayList<>();
	private final Map<String, Object> initialMetadata = new LinkedHashMap<>();
	/**
	 * Written inside the end record; an error record does not include it.
	 */
	private final Map<String, Object> terminalMetadata = new LinkedHashMap<>();
	private boolean started;
	/**
	 * Set when startQueryResult received no names; the vars record waits for a second start with
	 * names, the first solution, the end or an error.
	 */
	private boolean emptyStartPending;
	private boolean headerWritten;
	private Map<String, Object> namespaceRecord;
	private boolean namespaceRecordWritten;
	private boolean metadataWritten;
	private boolean dataStarted;
	private boolean terminal;
	private boolean queryRowsView;
	private BNodeOrigins origins = new BNodeOrigins(SimpleValueFactory.getInstance());

	public WorkbenchPageResultWriter(OutputStream outputStream) throws IOException {
		this(outputStream, false);
	}

	/**
	 * Passing true selects version 2 output with array-encoded terms.
	 */
	public WorkbenchPageResultWriter(OutputStream outputStream, boolean compactProtocol) throws IOException {
		this.outputStream = outputStream;
		this.writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		this.compactRows = compactProtocol ? new CompactRows() : null;
	}

	/** Uses the given value factory to recognise blank-node references. */
	public void repositoryOrigins(ValueFactory factory) {
		origins = new BNodeOrigins(factory);
	}

	@Override
	public TupleQueryResultFormat getQueryResultFormat() {
		return compactRows == null ? FORMAT : COMPACT_FORMAT;
	}

	@Override
	public synchronized void handleNamespace(String prefix, String namespace)
			throws QueryResultHandlerException {
		ensureOpen();
		// Once the namespace record is serialised, new prefixes could no longer reach the client.
		if (namespaceRecordWritten) {
			throw new QueryResultHandlerException("Workbench namespaces must be declared before page rows");
		}
		namespaces.add(Map.of("prefix", prefix, "name", namespace));
		// Only the first namespace creates the record, so two prefixes declared before the result
		// start share one namespaces record.
		if (namespaceRecord == null) {
			namespaceRecord = new LinkedHashMap<>();
			namespaceRecord.put("type", "namespaces");
			namespaceRecord.put("values", namespaces);
			writePreambleRecord(namespaceRecord);
		}
	}

	@Override
	public void startDocument() {
		// The head record is written together with the first page record.
	}

	@Override
	public void handleStylesheet(String stylesheetUrl) {
		// Stylesheets are not part of page JSON.
	}

	@Override
	public void startHeader() {
		// The head record is written together with the first page record.
	}

	@Override
	public void endHeader() {
		// The head record is written together with the first page record.
	}

	@Override
	public void setWriterConfig(WriterConfig config) {
		// No RDF serializer settings apply to page JSON.
	}

	@Override
	public WriterConfig getWriterConfig() {
		return writerConfig;
	}

	@Override
	public Collection<RioSetting<?>> getSupportedSettings() {
		return Set.of();
	}

	/** Declares the view that receives the following page records. */
	public synchronized void view(String viewName) throws QueryResultHandlerException {
		ensureOpen();
		if (viewName == null || viewName.isBlank()) {
			throw new IllegalArgumentException("Workbench page view ID must not be blank");
		}
		// Only these view IDs change how error handles records that were declared before the
		// result started.
		queryRowsView = "query-result-tuple".equals(viewName) || "query-result-graph".equals(viewName)
				|| "tuple".equals(viewName) || "graph".equals(viewName);
		writePreambleRecord(Map.of("type", "view", "id", viewName));
	}

	/** Adds metadata to the page record stream before any rows or terminal record are published. */
	public synchronized void metadata(String name, Object value) throws QueryResultHandlerException {
		ensureOpen();
		// A null value is ignored before the ordering check, even after data started.
		if (value == null) {
			return;
		}
		if (metadataWritten || dataStarted) {
			throw new QueryResultHandlerException("Workbench metadata must be declared before result data");
		}
		initialMetadata.put(name, value);
		// The result count is copied so the end record repeats it.
		if ("total-result-count".equals(name)) {
			terminalMetadata.put(name, value);
		}
	}

	/** Adds metadata that is written with the terminal record. */
	public synchronized void terminalMetadata(String name, Object value)
			throws QueryResultHandlerException {
		ensureOpen();
		if (name != null && value != null) {
			terminalMetadata.put(name, value);
		}
	}

	/** Publishes a progress record. */
	public synchronized void progressMetadata(java.util.Map<String, ?> values)
			throws QueryResultHandlerException {
		ensureOpen();
		// Views leave the preamble first; links and namespaces stay queued.
		flushViews();
		// Buffered rows go out ahead of the progress record only once vars are written. Map.of
		// rejects a null values map.
		if (started && !emptyStartPending) {
			flushRows();
		}
		writeRecord(Map.of("type", "progress", "values", values));
	}

	@Override
	public synchronized void handleLinks(List<String> linkUrls) throws QueryResultHandlerException {
		ensureOpen();
		writePreambleRecord(Map.of("type", "links", "values", List.copyOf(linkUrls)));
	}

	@Override
	public synchronized void handleBoolean(boolean value) throws QueryResultHandlerException {
		ensureOpen();
		// Order is preamble, metadata, the boolean, then the end record.
		flushPreamble();
		flushMetadata();
		dataStarted = true;
		writeRecord(Map.of("type", "boolean", "value", value));
		writeEnd();
	}

	@Override
	public synchronized void startQueryResult(List<String> bindingNames)
			throws TupleQueryResultHandlerException {
		ensureOpen();
		// A second start is allowed only to supply names after an empty first start, e.g.
		// start([]) then start([s, p]) writes vars [s, p].
		if (started) {
			if (!emptyStartPending || bindingNames.isEmpty()) {
				throw new IllegalStateException("Workbench page result already started");
			}
			this.bindingNames.addAll(bindingNames);
			emptyStartPending = false;
		} else {
			started = true;
			this.bindingNames.addAll(bindingNames);
			emptyStartPending = bindingNames.isEmpty();
		}
		try {
			if (!emptyStartPending) {
				writeBindingNames();
			}
		} catch (QueryResultHandlerException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	@Override
	public synchronized void handleSolution(BindingSet bindingSet)
			throws TupleQueryResultHandlerException {
		ensureOpen();
		if (!started) {
			throw new IllegalStateException("Workbench page result has not started");
		}
		// The first solution after an empty start writes the deferred vars record.
		if (emptyStartPending) {
			try {
				writeBindingNames();
			} catch (QueryResultHandlerException e) {
				throw new TupleQueryResultHandlerException(e);
			}
		}
		dataStarted = true;
		List<Object> values = new ArrayList<>(bindingNames.size());
		// An unbound name yields a null cell, keeping rows aligned with bindingNames.
		for (String name : bindingNames) {
			Value value = bindingSet.getValue(name);
			values.add(value == null ? null : compactRows == null ? term(value) : packedTerm(value));
		}
		if (compactRows != null) {
			try {
				compactRows.add(values);
			} catch (IOException | QueryResultHandlerException ex) {
				throw new TupleQueryResultHandlerException(ex);
			}
			return;
		}
		rowBatch.add(values);
		// Legacy rows go out in records of 32; any remainder waits for endQueryResult, progress,
		// flush or error.
		if (rowBatch.size() >= ROW_BATCH_SIZE) {
			try {
				flushRows();
			} catch (QueryResultHandlerException e) {
				throw new TupleQueryResultHandlerException(e);
			}
		}
	}

	@Override
	public synchronized void endQueryResult() throws TupleQueryResultHandlerException {
		ensureOpen();
		if (!started) {
			throw new IllegalStateException("Workbench page result has not started");
		}
		try {
			if (emptyStartPending) {
				writeBindingNames();
			}
			// Remaining rows precede the end record.
			flushRows();
			writeEnd();
		} catch (QueryResultHandlerException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	/**
	 * Completes the page with its terminal record, including any terminal metadata.
	 */
	public synchronized void endPage() throws QueryResultHandlerException {
		ensureOpen();
		writeEnd();
	}

	/**
	 * Emits an error record once and marks the page complete.
	 */
	public synchronized void error(int status, String message)
			throws QueryResultHandlerException {
		error(status, null, message);
	}

	/**
	 * Emits a typed error record once and marks the page complete. For a query rows view that has not started, the
	 * pending non-view records are dropped so only the views and the error are written.
	 */
	public synchronized void error(int status, String errorCode, String message)
			throws QueryResultHandlerException {
		// Repeated errors, or an error after the end record, write nothing.
		if (terminal) {
			return;
		}
		// For a query rows view that never started, only views precede the error. Setting
		// metadataWritten keeps the metadata record from ever being written.
		if (queryRowsView && !started) {
			flushViews();
			preamble.clear();
			metadataWritten = true;
		} else {
			// Otherwise pending vars, rows, preamble and metadata are written in that order before
			// the error.
			if (emptyStartPending) {
				writeBindingNames();
			}
			flushRows();
			flushPreamble();
			flushMetadata();
		}
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("type", "error");
		error.put("status", status);
		if (errorCode != null && !errorCode.isBlank()) {
			error.put("code", errorCode);
		}
		error.put("message", message);
		writeRecord(error);
		terminal = true;
	}

	/** Flushes all buffered rows and the output stream while leaving the page open. */
	public synchronized void flush() throws QueryResultHandlerException {
		// Does not check the terminal flag; buffers are emptied and the writer flushed.
		flushRows();
		flushPreamble();
		try {
			writer.flush();
		} catch (IOException e) {
			throw new QueryResultHandlerException("Unable to flush Workbench page data", e);
		}
	}

	private void flushRows() throws QueryResultHandlerException {
		if (compactRows != null) {
			try {
				compactRows.flush();
			} catch (IOException ex) {
				throw new QueryResultHandlerException("Unable to write compact Workbench rows", ex);
			}
			return;
		}
		if (rowBatch.isEmpty()) {
			return;
		}
		// The metadata record, if any, precedes the first legacy rows record.
		flushMetadata();
		// Snapshot taken so clearing the buffer leaves the record's list intact.
		List<List<Object>> values = List.copyOf(rowBatch);
		rowBatch.clear();
		writeRecord(Map.of("type", "rows", "values", values));
	}

	private void writeEnd() throws QueryResultHandlerException {
		if (terminal) {
			return;
		}
		flushPreamble();
		flushMetadata();
		Map<String, Object> end = new LinkedHashMap<>();
		end.put("type", "end");
		// The metadata key is left out when no terminal metadata was collected.
		if (!terminalMetadata.isEmpty()) {
			end.put("metadata", terminalMetadata);
		}
		writeRecord(end);
		terminal = true;
	}

	private void ensureOpen() throws QueryResultHandlerException {
		if (terminal) {
			throw new QueryResultHandlerException("Workbench page data is already complete");
		}
	}

	private void writeRecord(Map<String, ?> value) throws QueryResultHandlerException {
		try {
			// The head record is written lazily, so it precedes whatever record comes first;
			// version 2 also announces array term encoding.
			if (!headerWritten) {
				writeJsonLine(compactRows == null ? Map.of("type", "head", "version", 1)
						: Map.of("type", "head", "version", 2, "term-encoding", "array"));
				headerWritten = true;
			}
			writeJsonLine(value);
			// Each record is flushed at once so clients see it without waiting for later records.
			writer.flush();
		} catch (IOException e) {
			throw new QueryResultHandlerException("Unable to write Workbench page data", e);
		}
	}

	private void writePreambleRecord(Map<String, ?> value) throws QueryResultHandlerException {
		ensureOpen();
		// After vars are written, preamble-type records go straight out; before that they are
		// queued.
		if (started && !emptyStartPending) {
			writeRecord(value);
			// Identity check: only the shared namespaces map marks the namespace record as
			// written.
			if (value == namespaceRecord) {
				namespaceRecordWritten = true;
			}
			return;
		}
		preamble.add(value);
	}

	private void flushPreamble() throws QueryResultHandlerException {
		if (preamble.isEmpty()) {
			return;
		}
		List<Map<String, ?>> records = List.copyOf(preamble);
		preamble.clear();
		for (Map<String, ?> record : records) {
			writeRecord(record);
			if (record == namespaceRecord) {
				namespaceRecordWritten = true;
			}
		}
	}

	private void flushMetadata() throws QueryResultHandlerException {
		if (metadataWritten) {
			return;
		}
		// Set before writing, so even with no metadata, later metadata calls throw.
		metadataWritten = true;
		if (!initialMetadata.isEmpty()) {
			writeRecord(Map.of("type", "metadata", "values", new LinkedHashMap<>(initialMetadata)));
		}
	}

	private void writeBindingNames() throws QueryResultHandlerException {
		// Cleared first so the record is written only once.
		emptyStartPending = false;
		// Views precede vars, and links and namespaces follow them.
		flushViews();
		writeRecord(Map.of("type", "vars", "values", bindingNames));
		flushPreamble();
	}

	private void flushViews() throws QueryResultHandlerException {
		// Splits the preamble, keeping non-view records in their original order.
		List<Map<String, ?>> pending = new ArrayList<>(preamble);
		preamble.clear();
		for (Map<String, ?> record : pending) {
			if ("view".equals(record.get("type"))) {
				writeRecord(record);
			} else {
				preamble.add(record);
			}
		}
	}

	private void writeJsonLine(Map<String, ?> value) throws IOException {
		writer.write(JSON_MAPPER.writeValueAsString(value));
		writer.write('\n');
	}

	private Object term(Value value) {
		Map<String, Object> result = new LinkedHashMap<>();
		if (value instanceof IRI iri) {
			result.put("kind", "iri");
			result.put("value", iri.stringValue());
		} else if (value instanceof BNode bNode) {
			result.put("kind", "bnode");
			// The reference flag marks blank nodes that the configured origins recognise as
			// references.
			result.put("value", BNodeOrigins.rawID(bNode));
			if (origins.isReference(bNode)) {
				result.put("reference", true);
			}
		} else if (value instanceof Literal literal) {
			result.put("kind", "literal");
			result.put("value", literal.getLabel());
			Optional<String> language = literal.getLanguage();
			language.ifPresent(tag -> result.put("language", tag));
			if (literal.getBaseDirection() != Literal.BaseDirection.NONE) {
				result.put("direction",
						literal.getBaseDirection() == Literal.BaseDirection.LTR ? "ltr" : "rtl");
			}
			if (language.isEmpty() && literal.getDatatype() != null) {
				result.put("datatype", literal.getDatatype().stringValue());
			}
		} else if (value instanceof TripleTerm tripleTerm) {
			result.put("kind", "triple");
			// Triple terms recurse, so nested triples nest as objects.
			result.put("subject", term(tripleTerm.getSubject()));
			result.put("predicate", term(tripleTerm.getPredicate()));
			result.put("object", term(tripleTerm.getObject()));
		} else {
			throw new IllegalArgumentException(
					"Unsupported RDF value in Workbench page data: " + value.getClass());
		}
		return result;
	}

	/**
	 * Packed term arrays start with a kind code: 0 IRI, 1 blank node, 2 literal, 3 triple. A
	 * language literal gives [2, "chat", null, "fr"], with a direction appended when set; a
	 * reference blank node gives [1, id, null, true].
	 */
	private Object packedTerm(Value value) {
		if (value instanceof IRI iri) {
			return new Object[] { 0, iri.stringValue() };
		}
		if (value instanceof BNode blankNode) {
			return origins.isReference(blankNode)
					? new Object[] { 1, BNodeOrigins.rawID(blankNode), null, true }
					: new Object[] { 1, BNodeOrigins.rawID(blankNode) };
		}
		if (value instanceof Literal literal) {
			Optional<String> language = literal.getLanguage();
			if (language.isPresent()) {
				Literal.BaseDirection direction = literal.getBaseDirection();
				return direction != Literal.BaseDirection.NONE
						? new Object[] { 2, literal.getLabel(), null, language.get(),
								direction == Literal.BaseDirection.LTR ? "ltr" : "rtl" }
						: new Object[] { 2, literal.getLabel(), null, language.get() };
			}
			return new Object[] { 2, literal.getLabel(), literal.getDatatype().stringValue() };
		}
		if (value instanceof TripleTerm tripleTerm) {
			return new Object[] { 3, packedTerm(tripleTerm.getSubject()),
					packedTerm(tripleTerm.getPredicate()), packedTerm(tripleTerm.getObject()) };
		}
		throw new IllegalArgumentException("Unsupported RDF value in Workbench query data: "
				+ value.getClass());
	}

	/**
	 * Collects serialised row arrays into one rows record and writes it directly to outputStream.
	 */
	private final class CompactRows {

		private final ByteArrayOutputStream record = new ByteArrayOutputStream();
		private final RowOutput row = new RowOutput();
		/**
		 * Rows in the current record; also decides whether a comma separator is needed.
		 */
		private int count;
		/**
		 * True until the first record is written, keeping the first record at 32 rows.
		 */
		private boolean firstRecord = true;

		private void add(List<Object> values) throws IOException, QueryResultHandlerException {
			// Serialises into RowOutput, which may switch to streaming part-way once the row
			// outgrows the cap.
			row.reset();
			try {
				JSON_MAPPER.writeValue(row, values);
			} catch (JacksonException ex) {
				// Jackson wraps stream failures; the underlying IOException is rethrown when one
				// is in the cause chain.
				IOException io = ioCause(ex);
				if (io != null) {
					throw io;
				}
				throw ex;
			}
			// A streamed row has already gone out after the prefix as its own record, so only the
			// suffix remains.
			if (row.streaming) {
				outputStream.write(ROW_RECORD_SUFFIX);
				outputStream.flush();
				firstRecord = false;
				return;
			}
			// If the row would push the record over the cap, the record is written first. E.g. 25
			// + 255000 + 1 + 10000 + 3 = 265029 bytes exceeds 262144, so the queued rows go out
			// and the row starts a new record.
			int separator = count == 0 ? 0 : 1;
			if (ROW_RECORD_PREFIX.length + record.size() + separator + row.bytes.size()
					+ ROW_RECORD_SUFFIX.length > MAX_ROW_RECORD_BYTES) {
				flush();
			}
			if (count > 0) {
				record.write(',');
			}
			row.bytes.writeTo(record);
			count++;
			// First record closes at 32 rows, later ones at 1024.
			if (count >= (firstRecord ? ROW_BATCH_SIZE : COMPACT_ROW_BATCH_SIZE)) {
				flush();
			}
		}

		private void flush() throws IOException, QueryResultHandlerException {
			if (count == 0) {
				return;
			}
			// Metadata text is written through the writer and flushed before raw row bytes,
			// keeping record order.
			flushMetadata();
			writer.flush();
			outputStream.write(ROW_RECORD_PREFIX);
			record.writeTo(outputStream);
			outputStream.write(ROW_RECORD_SUFFIX);
			outputStream.flush();
			record.reset();
			count = 0;
			firstRecord = false;
		}

		private static IOException ioCause(Throwable failure) {
			// Walks the cause chain and stops at a self-referencing cause.
			for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) {
				if (cause instanceof IOException io) {
					return io;
				}
				if (cause.getCause() == cause) {
					break;
				}
			}
			return null;
		}

		/**
		 * Holds one row's bytes until they threaten to exceed the cap, then streams the rest
		 * directly.
		 */
		private final class RowOutput extends OutputStream {
			private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			private boolean streaming;

			private void reset() {
				bytes.reset();
				streaming = false;
			}

			/**
			 * Writes the queued rows and metadata, opens a new record with the prefix, and moves
			 * the bytes buffered so far out.
			 */
			private void beginOversizedRow() throws IOException {
				try {
					CompactRows.this.flush();
					flushMetadata();
				} catch (QueryResultHandlerException ex) {
					throw new IOException("Unable to begin an oversized Workbench row", ex);
				}
				writer.flush();
				outputStream.write(ROW_RECORD_PREFIX);
				bytes.writeTo(outputStream);
				bytes.reset();
				streaming = true;
			}

			/**
			 * Switches to streaming once buffered bytes plus framing reach the cap.
			 */
			@Override
			public void write(int value) throws IOException {
				if (!streaming && bytes.size() + ROW_RECORD_PREFIX.length + ROW_RECORD_SUFFIX.length
						>= MAX_ROW_RECORD_BYTES) {
					beginOversizedRow();
				}
				if (streaming) {
					outputStream.write(value);
				} else {
					bytes.write(value);
				}
			}

			/**
			 * Switches to streaming when this chunk would take the buffered row plus framing past
			 * the cap.
			 */
			@Override
			public void write(byte[] value, int offset, int length) throws IOException {
				if (!streaming && length > MAX_ROW_RECORD_BYTES - ROW_RECORD_PREFIX.length
						- ROW_RECORD_SUFFIX.length - bytes.size()) {
					beginOversizedRow();
				}
				if (streaming) {
					outputStream.write(value, offset, length);
				} else {
					bytes.write(value, offset, length);
				}
			}
		}
	}
}
