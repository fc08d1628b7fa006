package org.eclipse.rdf4j.http.server.compression;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.rdf4j.rio.helpers.RioCompression;

/**
 * An HTTP content coding that the {@link HttpCompressionFilter} reads and writes: one of the available
 * {@link RioCompression} formats, named by its {@code Content-Encoding} token.
 */
final class HttpCompressionEncoding {

	private final RioCompression compression;

	private HttpCompressionEncoding(RioCompression compression) {
		this.compression = compression;
	}

	/**
	 * True when the header names a coding other than identity that is not available, or more than one coding.
	 */
	static boolean hasUnsupportedRequestContentEncoding(String contentEncoding) {
		int codings = 0;
		for (String token : tokens(contentEncoding)) {
			if (RioCompression.forContentEncoding(token).isEmpty()) {
				return true;
			}
			codings++;
		}
		return codings > 1;
	}

	/**
	 * The coding that a request body is sent in, or null for an unencoded body.
	 */
	static HttpCompressionEncoding requestContentEncoding(String contentEncoding) {
		List<String> codings = tokens(contentEncoding);
		return codings.isEmpty() ? null
				: RioCompression.forContentEncoding(codings.get(0)).map(HttpCompressionEncoding::new).orElse(null);
	}

	/**
	 * The coding of the highest quality in the request's Accept-Encoding that is available, or null when none is
	 * accepted. An explicit entry beats {@code *}; equal qualities go by the order of {@link RioCompression}.
	 */
	static HttpCompressionEncoding acceptedResponseEncoding(HttpServletRequest request) {
		Map<String, Double> qualities = new HashMap<>();
		Enumeration<String> headers = request.getHeaders("Accept-Encoding");
		while (headers != null && headers.hasMoreElements()) {
			for (String entry : headers.nextElement().split(",")) {
				String[] parts = entry.split(";");
				String coding = parts[0].trim().toLowerCase(Locale.ROOT);
				double quality = 1.0d;
				for (int i = 1; i < parts.length; i++) {
					String parameter = parts[i].trim();
					if (parameter.startsWith("q=") || parameter.startsWith("Q=")) {
						try {
							quality = Double.parseDouble(parameter.substring(2).trim());
						} catch (NumberFormatException e) {
							quality = 0.0d;
						}
					}
				}
				if (!coding.isEmpty()) {
					qualities.put(coding, quality);
				}
			}
		}
		RioCompression best = null;
		double bestQuality = 0.0d;
		for (RioCompression compression : RioCompression.availableEncodings()) {
			double quality = qualities.getOrDefault(compression.contentEncoding(), qualities.getOrDefault("*", 0.0d));
			if (quality > bestQuality) {
				best = compression;
				bestQuality = quality;
			}
		}
		return best == null ? null : new HttpCompressionEncoding(best);
	}

	String headerValue() {
		return compression.contentEncoding();
	}

	OutputStream compressedOutputStream(OutputStream outputStream) throws IOException {
		return compression.compress(outputStream);
	}

	/**
	 * Writes the end of the coded stream and leaves the underlying stream open.
	 */
	void finish(OutputStream compressedOutputStream) throws IOException {
		compression.finish(compressedOutputStream);
	}

	InputStream decompressedInputStream(InputStream inputStream) throws IOException {
		return compression.decompress(inputStream);
	}

	/**
	 * The codings of a Content-Encoding header, identity left out.
	 */
	private static List<String> tokens(String contentEncoding) {
		List<String> tokens = new ArrayList<>();
		if (contentEncoding != null) {
			for (String token : contentEncoding.split(",")) {
				String coding = token.trim().toLowerCase(Locale.ROOT);
				if (!coding.isEmpty() && !"identity".equals(coding)) {
					tokens.add(coding);
				}
			}
		}
		return tokens;
	}
}
