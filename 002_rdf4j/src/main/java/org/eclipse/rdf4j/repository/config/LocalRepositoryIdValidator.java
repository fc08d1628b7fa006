/*
 * Rejects repository IDs that could resolve to anything other than one relative directory name on
 * common file systems. validate runs a fixed chain of checks and throws RepositoryConfigException
 * at the first failure, with the message built by invalid. Cheap literal checks come first, then
 * Unicode normalization checks, then Windows naming rules, and last the platform's own Path
 * parsing. The private helpers are side-effect-free predicates used only by validate.
 */
package org.eclipse.rdf4j.repository.config;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Validates that a local repository ID is a single portable path component.
 */
@InternalUseOnly
public final class LocalRepositoryIdValidator {

	/**
	 * Matched against the uppercased part before the first dot, so "nul.txt" and "Com1" are
	 * rejected as well.
	 */
	private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
			"CON", "CONIN$", "CONOUT$", "PRN", "AUX", "NUL", "COM1", "COM2",
			"COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1",
			"LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
	);

	private LocalRepositoryIdValidator() {
	}

	public static void validate(String repositoryId) throws RepositoryConfigException {
		if (repositoryId == null) {
			throw new RepositoryConfigException("Repository ID missing");
		}
		if (repositoryId.isBlank()) {
			throw invalid("must not be blank");
		}
		if (".".equals(repositoryId) || "..".equals(repositoryId)) {
			throw invalid("must not be a dot segment");
		}
		if (repositoryId.indexOf('/') >= 0 || repositoryId.indexOf('\\') >= 0) {
			throw invalid("must not contain path separators");
		}
		if (containsEncodedPathSyntax(repositoryId)) {
			throw invalid("must not contain percent-encoded path syntax");
		}
		if (repositoryId.codePoints().anyMatch(Character::isISOControl)) {
			throw invalid("must not contain control characters");
		}
		// Requiring NFC rejects an ID with a decomposed accent instead of silently normalizing it,
		// so two visually equal IDs cannot name different directories.
		if (!Normalizer.isNormalized(repositoryId, Normalizer.Form.NFC)) {
			throw invalid("must use canonical Unicode normalization");
		}
		// NFKC folds compatibility characters; for example, fullwidth solidus U+FF0F becomes '/'.
		// A look-alike that passed the raw separator check above is still caught this way.
		String compatibilityForm = Normalizer.normalize(repositoryId, Normalizer.Form.NFKC);
		if (containsPathSyntax(compatibilityForm) || containsUnicodeSeparator(repositoryId)) {
			throw invalid("must not contain ambiguous Unicode path characters");
		}
		// Both forms are tested so that a fullwidth colon, which NFKC turns into ':', is rejected
		// like a plain one.
		if (hasInvalidWindowsForm(repositoryId) || hasInvalidWindowsForm(compatibilityForm)) {
			throw invalid("must be a portable path component");
		}
		try {
			// Path.of uses the default file system, so what counts as absolute or multi-component
			// depends on the running platform. The InvalidPathException is kept as the cause.
			Path path = Path.of(repositoryId);
			if (path.isAbsolute() || path.getNameCount() != 1) {
				throw invalid("must be one relative path component");
			}
		} catch (InvalidPathException e) {
			throw new RepositoryConfigException("Repository ID is not a valid path component", e);
		}
	}

	/**
	 * Character.isLetter accepts any Unicode letter, not only ASCII drive letters, so "é:" also
	 * counts as a drive prefix.
	 */
	private static boolean hasWindowsDrivePrefix(String repositoryId) {
		return repositoryId.length() >= 2
				&& Character.isLetter(repositoryId.charAt(0))
				&& repositoryId.charAt(1) == ':';
	}

	private static boolean containsPathSyntax(String repositoryId) {
		return ".".equals(repositoryId)
				|| "..".equals(repositoryId)
				|| repositoryId.indexOf('/') >= 0
				|| repositoryId.indexOf('\\') >= 0
				|| hasWindowsDrivePrefix(repositoryId);
	}

	private static boolean containsUnicodeSeparator(String repositoryId) {
		return repositoryId.codePoints().anyMatch(codePoint -> codePoint == 0x2044
				|| codePoint == 0x2215 || codePoint == 0x29F5 || codePoint == 0x29F8
				|| codePoint == 0x29F9 || codePoint == 0xFE68);
	}

	/**
	 * Lowercasing first lets "%2E" and "%2e" both match. For example, "a%2Fb" is rejected even
	 * though it holds no literal slash.
	 */
	private static boolean containsEncodedPathSyntax(String repositoryId) {
		String lower = repositoryId.toLowerCase(Locale.ROOT);
		return lower.contains("%00") || lower.contains("%2e") || lower.contains("%2f") || lower.contains("%5c");
	}

	/**
	 * Trailing dots and spaces are rejected because Windows drops them from file names, which
	 * would make "repo." and "repo" collide.
	 */
	private static boolean hasInvalidWindowsForm(String repositoryId) {
		if (repositoryId.endsWith(".") || repositoryId.endsWith(" ")
				|| repositoryId.chars().anyMatch(character -> "<>:\"|?*".indexOf(character) >= 0)) {
			return true;
		}
		String baseName = repositoryId;
		// The base name is cut at the first dot, so "aux.tar.gz" yields "aux" and is rejected,
		// while "x.aux" is allowed.
		int extension = repositoryId.indexOf('.');
		if (extension >= 0) {
			baseName = repositoryId.substring(0, extension);
		}
		return WINDOWS_RESERVED_NAMES.contains(baseName.toUpperCase(Locale.ROOT));
	}

	private static RepositoryConfigException invalid(String detail) {
		return new RepositoryConfigException("Repository ID " + detail);
	}
}
