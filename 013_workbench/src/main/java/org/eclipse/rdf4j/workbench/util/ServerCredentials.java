/*
 * Parses the connection-form credential value, either base64 "user:password" or raw text, into
 * validated Credentials. It stores them as a request attribute that later code reads back with
 * current.
 */
package org.eclipse.rdf4j.workbench.util;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Parses Workbench server credentials and binds them to the current request. */
public final class ServerCredentials {

	public static final String COOKIE = "server-user-password";

	/**
	 * Namespaced with the class name so it does not collide with other request attributes.
	 */
	private static final String REQUEST_ATTRIBUTE = ServerCredentials.class.getName() + ".current";

	private ServerCredentials() {
	}

	public static final class Credentials {
		private final String userName;
		private final String password;

		private Credentials(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		public String userName() {
			return userName;
		}

		public String password() {
			return password;
		}
	}

	/**
	 * Input that is not base64 is used as raw text. The split is at the first colon, so
	 * "alice:p:q" gives password "p:q", and no colon gives an empty password. An empty or "\"\""
	 * user means no credentials.
	 */
	public static Credentials fromConnectionForm(String submitted) {
		if (submitted == null || submitted.isEmpty()) {
			return null;
		}
		var decoded = decode(submitted);
		if (decoded == null) {
			decoded = submitted;
		}
		int colon = decoded.indexOf(':');
		var user = colon >= 0 ? decoded.substring(0, colon) : decoded;
		var password = colon >= 0 ? decoded.substring(colon + 1) : "";
		if (user.isEmpty() || "\"\"".equals(user)) {
			return null;
		}
		// Unlike the empty-user case, oversized or control-character values throw instead of
		// returning null.
		if (user.length() > 512 || password.length() > 4096
				|| user.chars().anyMatch(Character::isISOControl)
				|| password.chars().anyMatch(Character::isISOControl)) {
			throw new IllegalArgumentException("Invalid server credentials");
		}
		return new Credentials(user, password);
	}

	/**
	 * Passing null clears any credentials previously bound to this request.
	 */
	public static void bindRequest(HttpServletRequest request, Credentials credentials) {
		if (credentials == null) {
			request.removeAttribute(REQUEST_ATTRIBUTE);
		} else {
			request.setAttribute(REQUEST_ATTRIBUTE, credentials);
		}
	}

	public static Credentials current(HttpServletRequest request) {
		// Any attribute value that is not Credentials, including absence, yields null.
		return request.getAttribute(REQUEST_ATTRIBUTE) instanceof Credentials credentials
				? credentials
				: null;
	}

	public static String userName(HttpServletRequest request) {
		var credentials = current(request);
		return credentials == null ? "" : credentials.userName();
	}

	/**
	 * Lenient variant: it applies no length or control-character checks and returns an empty
	 * string for null, empty or non-base64 input.
	 */
	static String userName(String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return "";
		}
		var decoded = decode(encoded);
		if (decoded == null) {
			return "";
		}
		int colon = decoded.indexOf(':');
		var user = colon >= 0 ? decoded.substring(0, colon) : decoded;
		return "\"\"".equals(user) ? "" : user;
	}

	/**
	 * Returns null only when the input is not valid base64; otherwise some string always results.
	 */
	public static String decode(String encoded) {
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			return null;
		}
		try {
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes))
					.toString();
		} catch (CharacterCodingException e) {
			// Fall back to ISO-8859-1 only after strict UTF-8 decoding has failed.
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}
}
