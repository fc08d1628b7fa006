/*
 * Tests a servlet filter that decodes compressed request bodies, including compressed form posts,
 * and compresses responses according to Accept-Encoding. Each run builds a fresh filter with a
 * 64-byte limit on expanded form bodies and passes a mock request through it. The test chain
 * either records what the filter hands on or writes a fixed text body. The assertions check status
 * codes and headers, and check that bytes round-trip through RioCompression.
 */
package org.eclipse.rdf4j.http.server.compression;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.rio.helpers.RioCompression;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class HttpCompressionFilterTest {

	/**
	 * The text is 23 bytes repeated 20 times, 460 bytes in all, so compression has repetition to
	 * work on.
	 */
	private static final byte[] TEXT = "hello compressed world\n".repeat(20).getBytes(StandardCharsets.UTF_8);

	private static MockHttpServletResponse run(MockHttpServletRequest request, FilterChain chain) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		// Caps a decoded form body at 64 bytes; the large-form case goes over this limit.
		config.addInitParameter("maxExpandedFormBytes", "64");
		HttpCompressionFilter filter = new HttpCompressionFilter();
		filter.init(config);
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, chain);
		return response;
	}

	private static MockHttpServletRequest post(String contentEncoding, byte[] body) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/repositories/r");
		if (contentEncoding != null) {
			request.addHeader("Content-Encoding", contentEncoding);
		}
		request.setContent(body);
		return request;
	}

	/**
	 * Sets the status, the content type and a Content-Length equal to the uncompressed size, then
	 * writes TEXT. The tests check whether the filter keeps or drops that length.
	 */
	private static FilterChain writing(String contentType, int status) {
		return (req, res) -> {
			((HttpServletResponse) res).setStatus(status);
			res.setContentType(contentType);
			res.setContentLength(TEXT.length);
			res.getOutputStream().write(TEXT);
		};
	}

	@Test
	void requestBodiesAreDecodedByHeaderOrSignatureAndBadOnesRefused() throws Exception {
		List<byte[]> read = new ArrayList<>();
		FilterChain reading = (req, res) -> read.add(req.getInputStream().readAllBytes());

		// A body is decoded when Content-Encoding names its coding. A gzip body with no header is
		// decoded too, so gzip is also detected from the bytes.
		assertThat(run(post("deflate", RioCompression.DEFLATE.compress(TEXT)), reading).getStatus()).isEqualTo(200);
		assertThat(run(post(null, RioCompression.GZIP.compress(TEXT)), reading).getStatus()).isEqualTo(200);
		assertThat(read).containsExactly(TEXT, TEXT);

		// An unknown coding or a list of codings gets 415, and a gzip header on bytes that are not
		// gzip gets 400. The recorded reads stay at two, so none of these requests reached the
		// chain.
		assertThat(run(post("compress", TEXT), reading).getStatus()).isEqualTo(415);
		assertThat(run(post("gzip, deflate", TEXT), reading).getStatus()).isEqualTo(415);
		assertThat(run(post("gzip", TEXT), reading).getStatus()).isEqualTo(400);
		assertThat(read).hasSize(2);
	}

	@Test
	void compressedFormKeepsQueryParametersFirstAndIsBounded() throws Exception {
		List<String> values = new ArrayList<>();
		// Collects every value of parameter "a" that the filtered request exposes.
		FilterChain params = (req, res) -> values.addAll(List.of(req.getParameterValues("a")));
		MockHttpServletRequest form = post("gzip", RioCompression.GZIP.compress("a=2&b=x&a=3".getBytes()));
		form.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
		// The query-string value 1 comes before 2 and 3 from the decoded body, and repeated names
		// keep all their values.
		form.setQueryString("a=1");
		assertThat(run(form, params).getStatus()).isEqualTo(200);
		assertThat(values).containsExactly("1", "2", "3");

		// "a=" plus 100 x's expands to 102 bytes, over the 64-byte limit, so the answer is 413
		// even though the compressed body is small.
		MockHttpServletRequest large = post("gzip", RioCompression.GZIP.compress(("a=" + "x".repeat(100)).getBytes()));
		large.setContentType("application/x-www-form-urlencoded");
		assertThat(run(large, params).getStatus()).isEqualTo(413);
	}

	@Test
	void responseIsEncodedByAcceptedQualityUnlessExcludedEmptyOrHead() throws Exception {
		MockHttpServletRequest get = new MockHttpServletRequest("GET", "/x");
		// Gzip has q 0.4 and deflate is refused, while the wildcard at 0.5 outranks gzip. The
		// filter therefore picks a coding reached only through the wildcard, and the test accepts
		// zstd or br.
		get.addHeader("Accept-Encoding", "gzip;q=0.4, deflate;q=0, *;q=0.5");
		MockHttpServletResponse response = run(get, writing("text/plain", 200));
		String chosen = response.getHeader("Content-Encoding");
		assertThat(chosen).isIn("zstd", "br");
		// The chain's Content-Length describes the uncompressed body, so compressed output drops
		// it and varies on Accept-Encoding.
		assertThat(response.getHeader("Content-Length")).isNull();
		assertThat(response.getHeaders("Vary")).containsExactly("Accept-Encoding");
		RioCompression codec = RioCompression.forContentEncoding(chosen).orElseThrow();
		assertThat(codec.decompress(new ByteArrayInputStream(response.getContentAsByteArray())).readAllBytes())
				.isEqualTo(TEXT);

		get = new MockHttpServletRequest("GET", "/x");
		get.addHeader("Accept-Encoding", "gzip");
		// A binary RDF content type is sent as is even when gzip is accepted.
		response = run(get, writing("application/x-binary-rdf; charset=x", 200));
		assertThat(response.getHeader("Content-Encoding")).isNull();
		assertThat(response.getContentAsByteArray()).isEqualTo(TEXT);
		// A 204 response gets no encoding.
		assertThat(run(get, writing("text/plain", 204)).getHeader("Content-Encoding")).isNull();

		MockHttpServletRequest head = new MockHttpServletRequest("HEAD", "/x");
		head.addHeader("Accept-Encoding", "gzip");
		// For HEAD nothing is encoded, and the chain's uncompressed Content-Length is kept.
		response = run(head, writing("text/plain", 200));
		assertThat(response.getHeader("Content-Encoding")).isNull();
		assertThat(response.getContentLength()).isEqualTo(TEXT.length);

		get = new MockHttpServletRequest("GET", "/x");
		// Identity is acceptable and gzip is refused, so the response stays unencoded.
		get.addHeader("Accept-Encoding", "identity, gzip;q=0");
		assertThat(run(get, writing("text/plain", 200)).getHeader("Content-Encoding")).isNull();

		get = new MockHttpServletRequest("GET", "/x");
		get.addHeader("Accept-Encoding", "gzip");
		// Text written in two separate getWriter calls ends up in one gzip stream that decodes to
		// both parts in order.
		response = run(get, (req, res) -> {
			res.setContentType("text/plain");
			res.getWriter().write("first ");
			res.getWriter().write("second");
		});
		assertThat(RioCompression.GZIP.decompress(new ByteArrayInputStream(response.getContentAsByteArray()))
				.readAllBytes()).isEqualTo("first second".getBytes(StandardCharsets.UTF_8));
	}
}
