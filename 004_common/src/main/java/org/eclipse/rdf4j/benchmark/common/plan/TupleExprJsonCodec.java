/*
 * Turns a TupleExpr into an indented JSON envelope holding its class name, toString tree, a
 * SHA-256 hex fingerprint of that tree and a Base64 Java-serialized copy, and turns such JSON back
 * into a TupleExpr. fromJson checks only the format tag and the payload, then reads the object
 * through a class filter; it does not consult the tree text or the class name. The fingerprint
 * methods hash the same tree text, so the fingerprint written by toJson equals fingerprint() on
 * that expression while its toString output stays the same.
 */
package org.eclipse.rdf4j.benchmark.common.plan;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Helpers for serializing and reconstructing {@link TupleExpr} instances plus stable fingerprints.
 */
@Experimental
public final class TupleExprJsonCodec {

	/**
	 * Written by toJson and required verbatim by fromJson; an envelope with any other value, or
	 * none, is rejected before decoding.
	 */
	public static final String FORMAT = "java-serialized-base64-v1";

	/**
	 * Classes in the org.eclipse.rdf4j, java and javax.xml.datatype packages and their subpackages
	 * are allowed; the trailing !* rejects every other class.
	 */
	private static final ObjectInputFilter PAYLOAD_FILTER = ObjectInputFilter.Config
			.createFilter("org.eclipse.rdf4j.**;java.**;javax.xml.datatype.**;!*");

	/**
	 * Unknown JSON properties are ignored on read, so envelopes with extra fields still parse;
	 * null fields are left out of written JSON.
	 */
	private final ObjectMapper mapper = new ObjectMapper()
			.configure(SerializationFeature.INDENT_OUTPUT, true)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	public String toJson(TupleExpr tupleExpr) {
		Objects.requireNonNull(tupleExpr, "tupleExpr");
		TupleExprPayload payload = new TupleExprPayload();
		payload.setFormat(FORMAT);
		payload.setTupleExprClass(tupleExpr.getClass().getName());
		payload.setTupleExprTree(tupleExpr.toString());
		// The tree must be set first because the fingerprint is computed from this stored text.
		payload.setFingerprintSha256(sha256(payload.getTupleExprTree()));
		payload.setPayloadBase64(serializeToBase64(tupleExpr));
		try {
			return mapper.writeValueAsString(payload);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Failed to serialize tuple expression payload", e);
		}
	}

	public TupleExpr fromJson(String json) {
		Objects.requireNonNull(json, "json");
		try {
			TupleExprPayload payload = mapper.readValue(json, TupleExprPayload.class);
			if (!FORMAT.equals(payload.getFormat())) {
				throw new IllegalArgumentException("Unsupported tuple expression payload format: "
						+ payload.getFormat());
			}
			// An absent or blank payload fails here instead of reaching the Base64 decoder.
			if (payload.getPayloadBase64() == null || payload.getPayloadBase64().isBlank()) {
				throw new IllegalArgumentException("Missing payloadBase64 in tuple expression payload");
			}
			Object decoded = deserializeFromBase64(payload.getPayloadBase64());
			// instanceof is false for null, so a serialized null also ends up here and is reported
			// as "null".
			if (!(decoded instanceof TupleExpr)) {
				throw new IllegalArgumentException("Decoded payload is not a TupleExpr: "
						+ (decoded == null ? "null" : decoded.getClass()));
			}
			return (TupleExpr) decoded;
		} catch (IOException e) {
			throw new IllegalStateException("Failed to parse tuple expression payload", e);
		}
	}

	/**
	 * Fingerprint the supplied {@link TupleExpr} based on its tree representation.
	 */
	public String fingerprint(TupleExpr tupleExpr) {
		Objects.requireNonNull(tupleExpr, "tupleExpr");
		return sha256(tupleExpr.toString());
	}

	/**
	 * Fingerprint an explanation tree text without needing a live TupleExpr.
	 */
	public String fingerprintFromText(String text) {
		Objects.requireNonNull(text, "text");
		return sha256(text);
	}

	/**
	 * Fingerprint a serialized payload. Prefers the embedded fingerprint when present; otherwise hashes the tuple expr
	 * tree text from the payload.
	 */
	public String fingerprintFromJson(String json) {
		Objects.requireNonNull(json, "json");
		try {
			TupleExprPayload payload = mapper.readValue(json, TupleExprPayload.class);
			// The embedded value is returned without being recomputed, so it need not match the
			// tree text in the same envelope.
			if (payload.getFingerprintSha256() != null && !payload.getFingerprintSha256().isBlank()) {
				return payload.getFingerprintSha256();
			}
			if (payload.getTupleExprTree() != null && !payload.getTupleExprTree().isBlank()) {
				return sha256(payload.getTupleExprTree());
			}
			// Fallback: hash the raw JSON.
			return sha256(json);
		} catch (IOException e) {
			// If parsing fails, fall back to hashing the raw JSON.
			return sha256(json);
		}
	}

	private static String serializeToBase64(TupleExpr tupleExpr) {
		try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				ObjectOutputStream objectStream = new ObjectOutputStream(byteStream)) {
			objectStream.writeObject(tupleExpr);
			// Flushing moves buffered block data into byteStream before its bytes are read; the
			// streams close only after the return value is built.
			objectStream.flush();
			return Base64.getEncoder().encodeToString(byteStream.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException("Failed to Java-serialize TupleExpr", e);
		}
	}

	private static Object deserializeFromBase64(String payloadBase64) throws IOException {
		// Malformed Base64 throws IllegalArgumentException here, which the IOException handler in
		// fromJson does not catch.
		byte[] bytes = Base64.getDecoder().decode(payloadBase64);
		try (ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
				ObjectInputStream objectStream = new ObjectInputStream(byteStream)) {
			// The filter has to be set before readObject so that it is applied to each class met
			// in the stream.
			objectStream.setObjectInputFilter(PAYLOAD_FILTER);
			return objectStream.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Could not deserialize TupleExpr payload", e);
		}
	}

	private static String sha256(String value) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			byte[] digest = messageDigest.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte current : digest) {
				// %02x renders each signed byte as two lowercase hex digits, so byte -1 becomes ff
				// and the 32 digest bytes give 64 characters.
				hex.append(String.format("%02x", current));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 algorithm not available", e);
		}
	}

	/**
	 * Payload wrapper stored in the JSON output.
	 */
	static final class TupleExprPayload {
		private String format;
		private String tupleExprClass;
		/**
		 * The expression's toString text, hashed both for the stored fingerprint and for the
		 * fallback in fingerprintFromJson.
		 */
		private String tupleExprTree;
		private String fingerprintSha256;
		private String payloadBase64;

		public String getFormat() {
			return format;
		}

		public void setFormat(String format) {
			this.format = format;
		}

		public String getTupleExprClass() {
			return tupleExprClass;
		}

		public void setTupleExprClass(String tupleExprClass) {
			this.tupleExprClass = tupleExprClass;
		}

		public String getTupleExprTree() {
			return tupleExprTree;
		}

		public void setTupleExprTree(String tupleExprTree) {
			this.tupleExprTree = tupleExprTree;
		}

		public String getFingerprintSha256() {
			return fingerprintSha256;
		}

		public void setFingerprintSha256(String fingerprintSha256) {
			this.fingerprintSha256 = fingerprintSha256;
		}

		public String getPayloadBase64() {
			return payloadBase64;
		}

		public void setPayloadBase64(String payloadBase64) {
			this.payloadBase64 = payloadBase64;
		}
	}
}
