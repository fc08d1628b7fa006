/*
 * A servlet filter that decodes compressed HTTP request bodies and can compress response bodies.
 * When HttpCompressionEncoding yields an encoding for the request's Content-Encoding header, the
 * body is read through that decoder; otherwise bodies of requests other than GET and HEAD go
 * through RioCompression auto-detection. The response wrapper picks a compressed or plain target
 * on the first write, from the encoding negotiated from the request, the status and the content
 * type, and doFilter's finally block calls finish() to flush and complete it. Decompression-limit
 * and malformed-data failures become 413 or 400 errors if the response is not yet committed.
 */
package org.eclipse.rdf4j.http.server.compression;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.rio.helpers.RDFInputDecompressionLimitException;
import org.eclipse.rdf4j.rio.helpers.RioCompression;

/**
 * Decompresses supported request bodies and optionally compresses supported response bodies.
 */
public class HttpCompressionFilter implements Filter {

	private static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String EXCLUDE_CONTENT_TYPES = "excludeContentTypes";
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String MAX_EXPANDED_FORM_BYTES = "maxExpandedFormBytes";
	private static final String PROPERTY_PREFIX = "org.eclipse.rdf4j.http.decompression.";
	/**
	 * Hard ceiling on the configured form limit, and the largest buffer readBounded will grow to:
	 * 4 * 1024 * 1024 = 4,194,304 bytes.
	 */
	private static final long MAX_BUFFERED_FORM_BYTES = 4 * 1024 * 1024L;
	private static final long DEFAULT_MAX_FORM_BYTES = 4 * 1024 * 1024;

	/**
	 * Matched against normalizedMimeType output, so entries must be lowercase and without
	 * parameters.
	 */
	private static final Set<String> DEFAULT_EXCLUDED_CONTENT_TYPES = Set.of(
			"application/x-binary-rdf",
			"application/x-binary-rdf-results-table");

	/**
	 * Replaced wholesale by init when excludeContentTypes is set, so a configured list does not
	 * add to these defaults.
	 */
	private Set<String> excludedContentTypes = DEFAULT_EXCLUDED_CONTENT_TYPES;
	private long maxExpandedFormBytes = DEFAULT_MAX_FORM_BYTES;

	@Override
	public void init(FilterConfig filterConfig) {
		// The parameter is a comma-separated list that is trimmed, lowercased and stripped of
		// empty entries, e.g. " Text/Plain, ,image/png" gives {text/plain, image/png}; an absent
		// or blank value keeps the defaults.
		String configuredTypes = filterConfig.getInitParameter(EXCLUDE_CONTENT_TYPES);
		if (configuredTypes != null && !configuredTypes.isBlank()) {
			Set<String> parsedTypes = new HashSet<>();
			for (String configuredType : configuredTypes.split(",")) {
				String type = configuredType.trim();
				if (!type.isEmpty()) {
					parsedTypes.add(type.toLowerCase(Locale.ROOT));
				}
			}
			excludedContentTypes = Collections.unmodifiableSet(parsedTypes);
		}
		// Read from the init parameter or else the system property, and it must be positive; a
		// value such as 8388608 passes that check but fails the 4 MiB ceiling below, so init
		// throws.
		maxExpandedFormBytes = positiveLong(filterConfig, MAX_EXPANDED_FORM_BYTES, DEFAULT_MAX_FORM_BYTES);
		if (maxExpandedFormBytes > MAX_BUFFERED_FORM_BYTES) {
			throw new IllegalArgumentException(MAX_EXPANDED_FORM_BYTES + " must not exceed "
					+ MAX_BUFFERED_FORM_BYTES);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Non-HTTP requests and responses pass through unwrapped.
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String contentEncodingHeader = httpRequest.getHeader(CONTENT_ENCODING);
		// Unsupported request encodings are rejected with 415 before any downstream code runs.
		if (HttpCompressionEncoding.hasUnsupportedRequestContentEncoding(contentEncodingHeader)) {
			httpResponse.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
					"Unsupported " + CONTENT_ENCODING + ": " + contentEncodingHeader);
			return;
		}
		HttpCompressionEncoding requestContentEncoding = HttpCompressionEncoding
				.requestContentEncoding(contentEncodingHeader);
		HttpCompressionEncoding responseContentEncoding = HttpCompressionEncoding.acceptedResponseEncoding(httpRequest);
		ServletRequest requestToUse = requestToUse(httpRequest, requestContentEncoding, maxExpandedFormBytes);
		// HEAD responses get a null encoding, so the wrapper never adds Content-Encoding or Vary
		// for a body that is not sent.
		CompressedHttpServletResponseWrapper responseToUse = new CompressedHttpServletResponseWrapper(httpResponse,
				"HEAD".equalsIgnoreCase(httpRequest.getMethod()) ? null : responseContentEncoding,
				excludedContentTypes);

		// Failures whose cause chain holds a decompression error are turned into error responses;
		// everything else is rethrown unchanged.
		try {
			chain.doFilter(requestToUse, responseToUse);
		} catch (IOException | ServletException | RuntimeException e) {
			if (!handleDecompressionFailure(e, responseToUse)) {
				throw e;
			}
		} finally {
			// Runs even after an exception, so buffered writer output is flushed and a started
			// compressed stream is completed.
			responseToUse.finish();
		}
	}

	/**
	 * An explicit encoding gets the strict decoding wrapper, a request that may carry a body gets
	 * auto-detection, and anything else is returned as is.
	 */
	private static ServletRequest requestToUse(HttpServletRequest request, HttpCompressionEncoding contentEncoding,
			final long maxExpandedFormBytes) {
		if (contentEncoding != null) {
			return new CompressedHttpServletRequestWrapper(request, contentEncoding, maxExpandedFormBytes);
		}
		if (mayHaveRequestBody(request)) {
			return new AutoDetectingHttpServletRequestWrapper(request);
		}
		return request;
	}

	/**
	 * Walks the cause chain, and a limit exception wins over a malformed one even when it sits
	 * deeper: a MalformedCompressionException wrapping an RDFInputDecompressionLimitException
	 * yields 413, not 400. Returns false when neither kind is found.
	 */
	private static boolean handleDecompressionFailure(final Throwable failure,
			final HttpServletResponse response) throws IOException {
		Throwable cause = null;
		for (Throwable candidate = failure; candidate != null; candidate = candidate.getCause()) {
			if (candidate instanceof DecompressionLimitException
					|| candidate instanceof RDFInputDecompressionLimitException) {
				cause = candidate;
				break;
			}
			if (cause == null && candidate instanceof MalformedCompressionException) {
				cause = candidate;
			}
		}
		if (cause == null) {
			return false;
		}
		// Once committed, the status can no longer change, so the failure is rethrown as an
		// IOException instead.
		if (response.isCommitted()) {
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw new IOException(cause);
		}
		// Goes through the wrapper's reset, which drops earlier output streams and status before
		// the error page is sent.
		response.reset();
		response.sendError(
				cause instanceof DecompressionLimitException
						|| cause instanceof RDFInputDecompressionLimitException
								? HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE
								: HttpServletResponse.SC_BAD_REQUEST,
				cause.getMessage());
		return true;
	}

	/**
	 * A Content-Length of 0 skips wrapping, but -1 (unknown, e.g. chunked) still counts as a
	 * possible body.
	 */
	private static boolean mayHaveRequestBody(HttpServletRequest request) {
		String method = request.getMethod();
		return !"GET".equalsIgnoreCase(method)
				&& !"HEAD".equalsIgnoreCase(method)
				&& request.getContentLengthLong() != 0;
	}

	private static boolean isHeader(String actual, String expected) {
		return expected.equalsIgnoreCase(actual);
	}

	/**
	 * Strips parameters and lowercases, e.g. "Text/HTML; charset=UTF-8" gives "text/html"; null
	 * gives "".
	 */
	private static String normalizedMimeType(String contentType) {
		if (contentType == null) {
			return "";
		}
		int separator = contentType.indexOf(';');
		String mimeType = separator >= 0 ? contentType.substring(0, separator) : contentType;
		return mimeType.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Presents the decoded body for a request with a recognised Content-Encoding. The encoding and
	 * length headers are hidden because downstream code sees decoded bytes of unknown length.
	 */
	private static final class CompressedHttpServletRequestWrapper extends HttpServletRequestWrapper {

		private final HttpCompressionEncoding contentEncoding;
		private final long maxExpandedFormBytes;
		private ServletInputStream inputStream;
		private BufferedReader reader;
		private Map<String, String[]> parameterMap;
		/**
		 * These flags enforce the servlet rule that only one of getInputStream and getReader may
		 * be used, and they stop form parsing once the body has been handed out.
		 */
		private boolean inputStreamRequested;
		private boolean readerRequested;

		CompressedHttpServletRequestWrapper(HttpServletRequest request, HttpCompressionEncoding contentEncoding,
				final long maxExpandedFormBytes) {
			super(request);
			this.contentEncoding = contentEncoding;
			this.maxExpandedFormBytes = maxExpandedFormBytes;
		}

		@Override
		public ServletInputStream getInputStream() throws IOException {
			if (readerRequested) {
				throw new IllegalStateException("getReader() has already been called");
			}
			inputStreamRequested = true;
			return decompressedInputStream();
		}

		@Override
		public BufferedReader getReader() throws IOException {
			if (inputStreamRequested) {
				throw new IllegalStateException("getInputStream() has already been called");
			}
			readerRequested = true;
			if (reader == null) {
				// Uses the request's declared character encoding, defaulting to UTF-8.
				Charset charset = getCharacterEncoding() == null ? StandardCharsets.UTF_8
						: Charset.forName(getCharacterEncoding());
				reader = new BufferedReader(new InputStreamReader(decompressedInputStream(), charset));
			}
			return reader;
		}

		@Override
		public String getHeader(String name) {
			// Hidden so downstream code does not try to decode again or trust the compressed byte
			// count.
			if (isHeader(name, CONTENT_ENCODING) || isHeader(name, CONTENT_LENGTH)) {
				return null;
			}
			return super.getHeader(name);
		}

		@Override
		public Enumeration<String> getHeaders(String name) {
			if (isHeader(name, CONTENT_ENCODING) || isHeader(name, CONTENT_LENGTH)) {
				return Collections.emptyEnumeration();
			}
			return super.getHeaders(name);
		}

		@Override
		public Enumeration<String> getHeaderNames() {
			Enumeration<String> headerNames = super.getHeaderNames();
			Collection<String> filteredNames = new ArrayList<>();
			while (headerNames.hasMoreElements()) {
				String name = headerNames.nextElement();
				if (!isHeader(name, CONTENT_ENCODING) && !isHeader(name, CONTENT_LENGTH)) {
					filteredNames.add(name);
				}
			}
			return Collections.enumeration(filteredNames);
		}

		@Override
		public int getContentLength() {
			// -1 is the servlet convention for an unknown length.
			return -1;
		}

		@Override
		public long getContentLengthLong() {
			return -1;
		}

		/**
		 * The container cannot parse a compressed form body, so for
		 * application/x-www-form-urlencoded the wrapper parses parameters itself and otherwise
		 * defers to the container.
		 */
		@Override
		public String getParameter(String name) {
			if (!hasFormParameters()) {
				return super.getParameter(name);
			}
			String[] values = getParameterMap().get(name);
			return values == null || values.length == 0 ? null : values[0];
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			if (!hasFormParameters()) {
				return super.getParameterMap();
			}
			// Parsed once and cached. The IOException is wrapped because this method cannot throw
			// checked exceptions, and handleDecompressionFailure still finds a
			// DecompressionLimitException in the cause chain and answers 413.
			if (parameterMap == null) {
				try {
					parameterMap = readDecompressedFormParameters();
				} catch (IOException e) {
					throw new IllegalStateException("Could not read compressed form parameters", e);
				}
			}
			return parameterMap;
		}

		@Override
		public Enumeration<String> getParameterNames() {
			if (!hasFormParameters()) {
				return super.getParameterNames();
			}
			return Collections.enumeration(getParameterMap().keySet());
		}

		@Override
		public String[] getParameterValues(String name) {
			if (!hasFormParameters()) {
				return super.getParameterValues(name);
			}
			return getParameterMap().get(name);
		}

		/**
		 * Built once: the container stream is decoded by the encoding, then wrapped so read errors
		 * become MalformedCompressionException, then adapted back to a ServletInputStream. An
		 * IOException while setting up the decoder is also reported as malformed.
		 */
		private ServletInputStream decompressedInputStream() throws IOException {
			if (inputStream == null) {
				try {
					inputStream = new DelegatingServletInputStream(
							new MalformedCompressionInputStream(
									contentEncoding.decompressedInputStream(super.getInputStream())));
				} catch (IOException e) {
					throw new MalformedCompressionException(e);
				}
			}
			return inputStream;
		}

		private boolean hasFormParameters() {
			return FORM_CONTENT_TYPE.equals(normalizedMimeType(getContentType()));
		}

		/**
		 * Query-string parameters come first, then body parameters, with values for the same name
		 * appended in order; e.g. query "a=1" and body "a=2&b" give a=[1, 2] and b=[""].
		 */
		private Map<String, String[]> readDecompressedFormParameters() throws IOException {
			if (readerRequested || inputStreamRequested) {
				throw new IllegalStateException("Request body has already been read");
			}
			Charset charset = requestCharset();
			Map<String, java.util.List<String>> parameters = new java.util.LinkedHashMap<>();
			addUrlEncodedParameters(parameters, getQueryString(), charset);
			// The decoded stream is closed once the bounded read is done.
			try (InputStream formInputStream = decompressedInputStream()) {
				addUrlEncodedParameters(parameters,
						new String(readBounded(formInputStream, maxExpandedFormBytes), charset),
						charset);
			}
			Map<String, String[]> result = new java.util.LinkedHashMap<>();
			for (Map.Entry<String, java.util.List<String>> entry : parameters.entrySet()) {
				result.put(entry.getKey(), entry.getValue().toArray(String[]::new));
			}
			return Collections.unmodifiableMap(result);
		}

		/**
		 * The cap is min(maximum, 4 MiB), and the buffer starts at min(8192, cap) and doubles, but
		 * never beyond the cap. The limit test is written as count > cap - read so the sum cannot
		 * overflow. Example with cap 10000: a first read of 8192 fits; a second read of 2000 gives
		 * 8192 > 8000, so it throws, while reaching exactly 10000 would pass.
		 */
		private static byte[] readBounded(final InputStream input, final long maximum) throws IOException {
			int maximumBufferSize = Math.toIntExact(Math.min(maximum, MAX_BUFFERED_FORM_BYTES));
			byte[] result = new byte[Math.min(8192, maximumBufferSize)];
			byte[] inputBuffer = new byte[8192];
			int count = 0;
			int read;
			while ((read = input.read(inputBuffer)) >= 0) {
				if (count > maximumBufferSize - read) {
					throw new DecompressionLimitException("expanded form bytes");
				}
				int required = count + read;
				if (required > result.length) {
					int expanded = Math.max(required, result.length * 2);
					result = Arrays.copyOf(result, Math.min(maximumBufferSize, expanded));
				}
				System.arraycopy(inputBuffer, 0, result, count, read);
				count = required;
			}
			// Trims the unused tail unless the buffer is exactly full.
			return count == result.length ? result : Arrays.copyOf(result, count);
		}

		private Charset requestCharset() {
			String characterEncoding = getCharacterEncoding();
			return characterEncoding == null ? StandardCharsets.UTF_8 : Charset.forName(characterEncoding);
		}

		/**
		 * The split keeps trailing empty pieces so they can be skipped, a piece without '=' gets
		 * an empty value, and URLDecoder turns '+' into a space and throws
		 * IllegalArgumentException on bad percent escapes.
		 */
		private static void addUrlEncodedParameters(final Map<String, java.util.List<String>> parameters,
				final String encodedParameters, final Charset charset) {
			if (encodedParameters == null || encodedParameters.isEmpty()) {
				return;
			}
			for (String encodedParameter : encodedParameters.split("&", -1)) {
				if (encodedParameter.isEmpty()) {
					continue;
				}
				int separator = encodedParameter.indexOf('=');
				String encodedName = separator >= 0 ? encodedParameter.substring(0, separator) : encodedParameter;
				String encodedValue = separator >= 0 ? encodedParameter.substring(separator + 1) : "";
				parameters.computeIfAbsent(
						URLDecoder.decode(encodedName, charset),
						ignored -> new ArrayList<>()).add(URLDecoder.decode(encodedValue, charset));
			}
		}
	}

	/**
	 * Used when no Content-Encoding was given but a body may be present: the raw body is passed to
	 * RioCompression.decompressIfDetected, and whatever stream comes back is read with the same
	 * malformed-error tagging and reader/stream exclusivity as above.
	 */
	private static final class AutoDetectingHttpServletRequestWrapper extends HttpServletRequestWrapper {

		private ServletInputStream inputStream;
		private BufferedReader reader;
		private boolean inputStreamRequested;
		private boolean readerRequested;

		AutoDetectingHttpServletRequestWrapper(HttpServletRequest request) {
			super(request);
		}

		@Override
		public ServletInputStream getInputStream() throws IOException {
			if (readerRequested) {
				throw new IllegalStateException("getReader() has already been called");
			}
			inputStreamRequested = true;
			return decompressedInputStream();
		}

		@Override
		public BufferedReader getReader() throws IOException {
			if (inputStreamRequested) {
				throw new IllegalStateException("getInputStream() has already been called");
			}
			readerRequested = true;
			if (reader == null) {
				Charset charset = getCharacterEncoding() == null ? StandardCharsets.UTF_8
						: Charset.forName(getCharacterEncoding());
				reader = new BufferedReader(new InputStreamReader(decompressedInputStream(), charset));
			}
			return reader;
		}

		@Override
		public int getContentLength() {
			return -1;
		}

		@Override
		public long getContentLengthLong() {
			// The length is reported as unknown because the stream handed out may be decoded and
			// so differ from the bytes sent.
			return -1;
		}

		private ServletInputStream decompressedInputStream() throws IOException {
			if (inputStream == null) {
				try {
					inputStream = new DelegatingServletInputStream(
							new MalformedCompressionInputStream(
									RioCompression.decompressIfDetected(super.getInputStream())));
				} catch (IOException e) {
					throw new MalformedCompressionException(e);
				}
			}
			return inputStream;
		}

	}

	/**
	 * Zero and negative values are rejected, so a limit of 0 cannot disable form reading.
	 */
	private static long positiveLong(FilterConfig config, String name, long defaultValue) {
		long value = configuredLong(config, name, defaultValue);
		if (value <= 0) {
			throw new IllegalArgumentException(name + " must be positive");
		}
		return value;
	}

	/**
	 * Lookup order is init parameter, then the system property with PROPERTY_PREFIX prepended,
	 * then the default; the text is trimmed and a non-numeric value raises
	 * IllegalArgumentException.
	 */
	private static long configuredLong(FilterConfig config, String name, long defaultValue) {
		String configured = config.getInitParameter(name);
		if (configured == null) {
			configured = System.getProperty(PROPERTY_PREFIX + name);
		}
		if (configured == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(configured.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid " + name, e);
		}
	}

	/**
	 * Compresses the body lazily and keeps error pages and redirects out of a half-written
	 * compressed stream.
	 */
	private static final class CompressedHttpServletResponseWrapper extends HttpServletResponseWrapper {

		private final HttpCompressionEncoding contentEncoding;
		private final Set<String> excludedContentTypes;
		private ServletOutputStream outputStream;
		private PrintWriter writer;
		private OutputStream compressedOutputStream;
		private boolean compressedOutputFinished;
		/**
		 * Set by discardCurrentOutput and cleared only by reset.
		 */
		private boolean compressionAborted;
		private boolean outputDiscarded;
		/**
		 * Each discard or reset bumps this, so a stream handed out earlier sees a different
		 * generation and silently drops its writes.
		 */
		private int outputGeneration;
		/**
		 * Tracked locally so shouldCompress can skip 204 and 304 responses.
		 */
		private int status = HttpServletResponse.SC_OK;

		CompressedHttpServletResponseWrapper(HttpServletResponse response, HttpCompressionEncoding contentEncoding,
				Set<String> excludedContentTypes) {
			super(response);
			this.contentEncoding = contentEncoding;
			this.excludedContentTypes = excludedContentTypes;
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			if (writer != null) {
				throw new IllegalStateException("getWriter() has already been called");
			}
			if (outputStream == null) {
				outputStream = createOutputStream();
			}
			return outputStream;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			// Repeated getWriter calls return the same writer; only a stream obtained first makes
			// it fail.
			if (outputStream != null && writer == null) {
				throw new IllegalStateException("getOutputStream() has already been called");
			}
			if (writer == null) {
				outputStream = createOutputStream();
				// The writer encodes into the same lazily compressing stream, so text and bytes
				// follow one compression decision.
				writer = new PrintWriter(new OutputStreamWriter(outputStream, Charset.forName(getCharacterEncoding())));
			}
			return writer;
		}

		@Override
		public void setContentLength(int len) {
			// Content-Length is dropped whenever an encoding was negotiated, even if the type
			// later turns out excluded, because the decision is only made at the first write.
			if (contentEncoding == null) {
				super.setContentLength(len);
			}
		}

		@Override
		public void setContentLengthLong(long len) {
			if (contentEncoding == null) {
				super.setContentLengthLong(len);
			}
		}

		@Override
		public void setHeader(String name, String value) {
			if (contentEncoding == null || !isHeader(name, CONTENT_LENGTH)) {
				super.setHeader(name, value);
			}
		}

		@Override
		public void addHeader(String name, String value) {
			if (contentEncoding == null || !isHeader(name, CONTENT_LENGTH)) {
				super.addHeader(name, value);
			}
		}

		@Override
		public void setIntHeader(String name, int value) {
			if (contentEncoding == null || !isHeader(name, CONTENT_LENGTH)) {
				super.setIntHeader(name, value);
			}
		}

		@Override
		public void addIntHeader(String name, int value) {
			if (contentEncoding == null || !isHeader(name, CONTENT_LENGTH)) {
				super.addIntHeader(name, value);
			}
		}

		@Override
		public void setStatus(int sc) {
			status = sc;
			super.setStatus(sc);
		}

		@Override
		public void sendError(int sc) throws IOException {
			// Earlier output is abandoned before the container writes the error page; until reset,
			// any stream later taken from this wrapper drops its writes.
			discardCurrentOutput();
			resetResponseIfPossible();
			status = sc;
			super.sendError(sc);
		}

		@Override
		public void sendError(int sc, String msg) throws IOException {
			discardCurrentOutput();
			resetResponseIfPossible();
			status = sc;
			super.sendError(sc, msg);
		}

		@Override
		public void sendRedirect(String location) throws IOException {
			discardCurrentOutput();
			resetResponseIfPossible();
			status = HttpServletResponse.SC_FOUND;
			super.sendRedirect(location);
		}

		@Override
		public void reset() {
			// Reopens output and clears the abort flags, so a later first write may choose
			// compression again.
			resetCurrentOutput();
			status = HttpServletResponse.SC_OK;
			super.reset();
		}

		/**
		 * The writer must be flushed before the compressor finishes, or buffered characters would
		 * miss the compressed stream.
		 */
		void finish() throws IOException {
			if (writer != null && !outputDiscarded) {
				writer.flush();
			}
			finishCompressedOutput();
			// Only a plain target needs flushing here; a compressed target was completed by
			// finishCompressedOutput.
			if (outputStream != null && compressedOutputStream == null) {
				outputStream.flush();
			}
		}

		/**
		 * The generation is captured now, and the target is picked on the first write so headers
		 * and status set before that moment decide whether to compress.
		 */
		private ServletOutputStream createOutputStream() throws IOException {
			ServletOutputStream delegate = getResponse().getOutputStream();
			final int generation = outputGeneration;
			return new ServletOutputStream() {
				private OutputStream target;
				private boolean compressedTarget;

				@Override
				public void write(int b) throws IOException {
					if (isDiscarded()) {
						return;
					}
					target().write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					if (isDiscarded()) {
						return;
					}
					target().write(b, off, len);
				}

				@Override
				public void flush() throws IOException {
					// Skips a discarded stream, an unwritten one, an aborted compressor and a
					// finished compressor.
					if (!isDiscarded() && target != null
							&& !(compressionAborted && compressedTarget)
							&& !compressedOutputFinished) {
						target.flush();
					}
				}

				@Override
				public void close() throws IOException {
					if (isDiscarded()) {
						return;
					}
					if (target == null) {
						return;
					}
					// A compressed target is completed through finishCompressedOutput, which runs
					// at most once, instead of being closed directly.
					if (compressedTarget) {
						finishCompressedOutput();
					} else {
						target.close();
					}
				}

				@Override
				public boolean isReady() {
					return delegate.isReady();
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
					delegate.setWriteListener(writeListener);
				}

				private OutputStream target() throws IOException {
					// If compression was aborted after a compressed target was chosen, later bytes
					// go straight to the container stream.
					if (compressionAborted && compressedTarget) {
						target = delegate;
						compressedTarget = false;
					}
					if (target == null) {
						if (shouldCompress()) {
							// Headers are set before the first byte reaches the container, while
							// the response is normally still uncommitted.
							setHeader(CONTENT_ENCODING, contentEncoding.headerValue());
							addVaryHeader();
							compressedOutputStream = contentEncoding.compressedOutputStream(delegate);
							target = compressedOutputStream;
							compressedTarget = true;
						} else {
							target = delegate;
						}
					}
					return target;
				}

				private boolean isDiscarded() {
					return outputDiscarded || generation != outputGeneration;
				}
			};
		}

		/**
		 * A Content-Encoding already set downstream is left alone, as are 204, 304 and excluded
		 * content types.
		 */
		private boolean shouldCompress() {
			return contentEncoding != null
					&& !compressionAborted
					&& !containsHeader(CONTENT_ENCODING)
					&& status != HttpServletResponse.SC_NO_CONTENT
					&& status != HttpServletResponse.SC_NOT_MODIFIED
					&& !excludedContentTypes.contains(normalizedMimeType(getContentType()));
		}

		private void finishCompressedOutput() throws IOException {
			// The flag is set in finally so a failing finish is not retried by close or by
			// finish().
			if (compressedOutputStream != null && !compressionAborted && !compressedOutputFinished) {
				try {
					contentEncoding.finish(compressedOutputStream);
				} finally {
					compressedOutputFinished = true;
				}
			}
		}

		/**
		 * Marks all current output dead; unlike resetCurrentOutput it leaves outputDiscarded and
		 * compressionAborted set.
		 */
		private void discardCurrentOutput() {
			outputGeneration++;
			outputStream = null;
			writer = null;
			outputDiscarded = true;
			compressionAborted = true;
			compressedOutputFinished = true;
			compressedOutputStream = null;
		}

		private void resetCurrentOutput() {
			outputGeneration++;
			outputStream = null;
			writer = null;
			outputDiscarded = false;
			compressionAborted = false;
			compressedOutputFinished = false;
			compressedOutputStream = null;
		}

		private void resetResponseIfPossible() {
			// A committed response has already sent its headers, so only uncommitted ones are
			// reset.
			if (!isCommitted()) {
				super.reset();
			}
		}

		private void addVaryHeader() {
			// Skips adding when any existing Vary value is "*" or Accept-Encoding in any case,
			// e.g. "Origin, accept-encoding" adds nothing.
			for (String varyHeader : getHeaders("Vary")) {
				for (String value : varyHeader.split(",")) {
					String trimmedValue = value.trim();
					if ("*".equals(trimmedValue) || ACCEPT_ENCODING.equalsIgnoreCase(trimmedValue)) {
						return;
					}
				}
			}
			addHeader("Vary", ACCEPT_ENCODING);
		}
	}

	/**
	 * Adapts the decoded stream for blocking reads only: isReady is always true and read listeners
	 * are rejected. isFinished becomes true after a read returns -1.
	 */
	private static final class DelegatingServletInputStream extends ServletInputStream {

		private final InputStream delegate;
		private boolean finished;

		DelegatingServletInputStream(InputStream delegate) {
			this.delegate = delegate;
		}

		@Override
		public int read() throws IOException {
			int value = delegate.read();
			finished = value == -1;
			return value;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int value = delegate.read(b, off, len);
			finished = value == -1;
			return value;
		}

		@Override
		public boolean isFinished() {
			return finished;
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void setReadListener(ReadListener readListener) {
			throw new UnsupportedOperationException("Async compressed request reads are not supported");
		}
	}

	/**
	 * Turns any IOException from read or skip into MalformedCompressionException, so
	 * handleDecompressionFailure can answer 400.
	 */
	private static final class MalformedCompressionInputStream extends FilterInputStream {

		MalformedCompressionInputStream(InputStream input) {
			super(input);
		}

		@Override
		public int read() throws IOException {
			try {
				return super.read();
			} catch (IOException e) {
				throw new MalformedCompressionException(e);
			}
		}

		@Override
		public int read(byte[] bytes, int offset, int length) throws IOException {
			try {
				return super.read(bytes, offset, length);
			} catch (IOException e) {
				throw new MalformedCompressionException(e);
			}
		}

		@Override
		public long skip(long count) throws IOException {
			try {
				return super.skip(count);
			} catch (IOException e) {
				throw new MalformedCompressionException(e);
			}
		}
	}

	/**
	 * Marks a body that could not be decoded; reported as 400.
	 */
	private static final class MalformedCompressionException extends IOException {

		private static final long serialVersionUID = 1L;

		MalformedCompressionException(final Throwable cause) {
			super("Malformed compressed HTTP request", cause);
		}
	}

	/**
	 * Marks a decoded form body larger than the configured limit; reported as 413.
	 */
	private static final class DecompressionLimitException extends IOException {

		private static final long serialVersionUID = 1L;

		DecompressionLimitException(final String limit) {
			super("HTTP request decompression limit exceeded: " + limit);
		}
	}
}
