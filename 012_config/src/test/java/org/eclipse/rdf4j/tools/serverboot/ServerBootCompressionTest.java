/*
 * Starts the server application on a free port with an extra echo servlet, posts a gzip-compressed
 * body while accepting gzip or zstd, and checks that the response comes back zstd-compressed and
 * decompresses to the original bytes. The echo servlet writes back exactly what it read. A match
 * therefore shows both that the request body was decompressed before the servlet read it and that
 * the response was compressed after it.
 */
package org.eclipse.rdf4j.tools.serverboot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.rdf4j.rio.helpers.RioCompression;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

class ServerBootCompressionTest {

	/**
	 * Not a component, so the start's scan of this package does not pick it up for other tests.
	 */
	static class Echo {
		@Bean
		ServletRegistrationBean<HttpServlet> echo() {
			// The anonymous servlet copies the request body to the response unchanged, so any
			// encoding seen on the wire comes from the server around it.
			return new ServletRegistrationBean<>(new HttpServlet() {
				@Override
				protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
					byte[] body = req.getInputStream().readAllBytes();
					resp.setContentType("text/plain");
					resp.getOutputStream().write(body);
				}
			}, "/echo");
		}
	}

	@Test
	void startReadsCompressedBodyAndCompressesResponse() throws Exception {
		// 28 bytes a line times 50 gives 1400 bytes of plain ASCII, the exact bytes that the
		// decompressed response must equal.
		byte[] text = "select * where { ?s ?p ?o }\n".repeat(50).getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the embedded server pick a free port, and closing the context at the end of
		// the try block stops it.
		try (ConfigurableApplicationContext ctx = SpringApplication.run(
				new Class<?>[] { ServerBootApplication.class, Echo.class }, new String[] { "--server.port=0" })) {
			int port = ((WebServerApplicationContext) ctx).getWebServer().getPort();
			HttpResponse<byte[]> response = HttpClient.newHttpClient()
					.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/echo"))
							.header("Content-Encoding", "gzip")
							.header("Accept-Encoding", "gzip;q=0.5, zstd")
							.POST(HttpRequest.BodyPublishers.ofByteArray(RioCompression.GZIP.compress(text)))
							.build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(200, response.statusCode());
			// zstd carries no q value, so it weighs 1 against gzip's 0.5 and is expected to win
			// the negotiation.
			assertEquals("zstd", response.headers().firstValue("Content-Encoding").orElse(null));
			assertArrayEquals(text, RioCompression.ZSTD
					.decompress(new ByteArrayInputStream(response.body())).readAllBytes());
		}
	}
}
