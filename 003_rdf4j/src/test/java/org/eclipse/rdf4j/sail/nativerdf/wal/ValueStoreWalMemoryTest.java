/*
 * Checks reading a JSON string value through the WAL memory helpers: a very long string comes back
 * whole, a leading byte-order mark is skipped, and a string longer than the character limit is
 * refused with an exception.
 */
package org.eclipse.rdf4j.sail.nativerdf.wal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;

class ValueStoreWalMemoryTest {

	@Test
	void walStringsAreRebuiltWithinTheirLimit() throws IOException {
		// 20,000 two-byte UTF-8 characters plus one three-byte one.
		String large = "é".repeat(20_000) + "\u263a";
		assertThat(read("\"" + large + "\"", Integer.MAX_VALUE)).as("spilled to temporary storage").isEqualTo(large);
		assertThat(read("\ufeff\"abc\"", 3)).as("byte-order mark skipped").isEqualTo("abc");
		assertThatThrownBy(() -> read("\"abcd\"", 3))
				.isInstanceOf(ValueStoreWalMemory.LimitExceededException.class);
	}

	/**
	 * The parser must stand on the string token before readString is called.
	 */
	private static String read(String json, int maximumCharacters) throws IOException {
		try (JsonParser parser = ValueStoreWalMemory.createParser(ValueStoreWalMemory.newJsonFactory(),
				new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))) {
			assertThat(parser.nextToken()).isEqualTo(JsonToken.VALUE_STRING);
			return ValueStoreWalMemory.readString(parser, maximumCharacters);
		}
	}
}
