/*
 * Computes a per-login owner string for saved queries. It has the form "wb2." plus the URL-safe
 * base64 user name, a dot, and an HMAC-SHA256 over the name length, name and password. The 32-byte
 * key lives in a file in the application data directory. It is created once under a file lock and
 * cached per normalized path, and a process-random key is used when there is no configuration.
 * displayName and legacyOwner recover the plain name from such strings.
 */
package org.eclipse.rdf4j.workbench.util;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.rdf4j.common.app.AppConfiguration;

/** Derives saved-query owner identities from server credentials without storing the credentials. */
public final class SavedQueryIdentity {

	private static final int KEY_BYTES = 32;
	private static final String KEY_FILE = ".saved-query-owner-key";
	/**
	 * Random per JVM, so owners derived without a configuration change after a restart.
	 */
	private static final byte[] TEST_KEY = newRandomKey();
	/**
	 * Holds one loaded key per normalized key-file path; computeIfAbsent loads each path at most
	 * once per process.
	 */
	private static final ConcurrentMap<Path, byte[]> KEYS = new ConcurrentHashMap<>();

	private SavedQueryIdentity() {
	}

	/**
	 * Returns an empty string when no credentials are bound to the request.
	 */
	public static String owner(HttpServletRequest request, AppConfiguration config) {
		var credentials = ServerCredentials.current(request);
		if (credentials == null) {
			return "";
		}
		var key = config == null ? TEST_KEY : keyFor(config.getDataDir().toPath());
		var user = credentials.userName().getBytes(StandardCharsets.UTF_8);
		var password = credentials.password().getBytes(StandardCharsets.UTF_8);
		try {
			var mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			// A 4-byte big-endian length prefix separates name from password, so ("ab","c") and
			// ("a","bc") yield different MACs.
			mac.update(ByteBuffer.allocate(Integer.BYTES).putInt(user.length).array());
			mac.update(user);
			mac.update(password);
			// The name is readable from the string; only the MAC part depends on the password and
			// key.
			return "wb2." + Base64.getUrlEncoder().withoutPadding().encodeToString(user)
					+ "." + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to derive saved-query identity", e);
		}
	}

	/**
	 * For a "wb2.<name>.<mac>" owner, this returns the decoded name. Other inputs, or a decoded
	 * name that itself starts with "wb2.", come back unchanged.
	 */
	public static String legacyOwner(String owner) {
		var name = displayName(owner);
		return owner.startsWith("wb2.") && !name.startsWith("wb2.") ? name : owner;
	}

	/**
	 * Returns the input unchanged when the prefix is missing, there is no second dot, or the name
	 * segment is not valid URL-safe base64.
	 */
	public static String displayName(String owner) {
		if (!owner.startsWith("wb2.")) {
			return owner;
		}
		int dot = owner.indexOf('.', "wb2.".length());
		if (dot < 0) {
			return owner;
		}
		try {
			return new String(Base64.getUrlDecoder().decode(owner.substring("wb2.".length(), dot)),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return owner;
		}
	}

	private static byte[] keyFor(Path dataDir) {
		// Normalizing lets different spellings of the same directory share one cache entry.
		var path = dataDir.toAbsolutePath().normalize().resolve(KEY_FILE);
		return KEYS.computeIfAbsent(path, SavedQueryIdentity::readOrCreateKey);
	}

	private static byte[] readOrCreateKey(Path path) {
		try {
			// Tries to create the file with owner-only permissions, ignoring an existing file, and
			// falls back to a plain create where POSIX attributes are unsupported.
			Files.createDirectories(path.getParent());
			try {
				Files.createFile(path, PosixFilePermissions.asFileAttribute(
						Set.of(PosixFilePermission.OWNER_READ,
								PosixFilePermission.OWNER_WRITE)));
			} catch (FileAlreadyExistsException ignored) {
				// The lock below serializes creators; only the winner generates and writes the key.
			} catch (UnsupportedOperationException posixUnavailable) {
				try {
					Files.createFile(path);
				} catch (FileAlreadyExistsException ignored) {
				}
			}
			// Owner-only permissions are reapplied to existing files too, whenever the store
			// supports POSIX.
			if (Files.getFileStore(path).supportsFileAttributeView("posix")) {
				Files.setPosixFilePermissions(path, Set.of(
						PosixFilePermission.OWNER_READ,
						PosixFilePermission.OWNER_WRITE));
			}
			// The exclusive lock serializes processes sharing the directory, and an empty file
			// means no key has been written yet.
			try (var channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE,
							LinkOption.NOFOLLOW_LINKS);
					var ignoredLock = channel.lock()) {
				if (channel.size() == 0) {
					var key = newRandomKey();
					var buffer = ByteBuffer.wrap(key);
					while (buffer.hasRemaining()) {
						channel.write(buffer);
					}
					// Forces the key to disk before using it, so a crash cannot leave a MAC key
					// that was never persisted.
					channel.force(true);
					return key;
				}
				// Any length other than 0 or 32 is rejected rather than truncated or padded.
				if (channel.size() != KEY_BYTES) {
					throw new IllegalStateException("Invalid saved-query identity key length");
				}
				var key = new byte[KEY_BYTES];
				var buffer = ByteBuffer.wrap(key);
				// Reads until the buffer is full or end of file; a short read becomes an error
				// below.
				while (buffer.hasRemaining() && channel.read(buffer) != -1) {
				}
				if (buffer.hasRemaining()) {
					throw new IllegalStateException("Incomplete saved-query identity key");
				}
				return key;
			}
		} catch (IOException e) {
			// Because this runs inside computeIfAbsent, a failure stores no mapping, and the next
			// call retries.
			throw new IllegalStateException("Unable to load saved-query identity key", e);
		}
	}

	private static byte[] newRandomKey() {
		var key = new byte[KEY_BYTES];
		new SecureRandom().nextBytes(key);
		return key;
	}
}
