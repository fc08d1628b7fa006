/*
 * Checks a repository ID with the shared local validator and maps it to a directory that must sit
 * directly under the normalized repositories root, so IDs that normalize anywhere else are
 * rejected.
 */
package org.eclipse.rdf4j.repository.manager;

import java.nio.file.Path;

import org.eclipse.rdf4j.repository.config.LocalRepositoryIdValidator;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;

/**
 * Validates repository identifiers and maps them to child paths under the repositories directory.
 */
final class RepositoryIdValidator {
	private RepositoryIdValidator() {
	}

	static void validate(String repositoryId) throws RepositoryConfigException {
		LocalRepositoryIdValidator.validate(repositoryId);
	}

	static Path resolveRepositoryDirectory(Path repositoriesDirectory, String repositoryId) {
		validate(repositoryId);

		Path root = repositoriesDirectory.toAbsolutePath().normalize();
		// Normalizing before the parent check catches multi-level IDs: with root /r, the ID a/b
		// becomes /r/a/b, whose parent /r/a is not /r, so it fails.
		Path repositoryDirectory = root.resolve(repositoryId).normalize();
		if (!root.equals(repositoryDirectory.getParent())) {
			throw invalid("resolves outside the repositories directory");
		}
		return repositoryDirectory;
	}

	private static RepositoryConfigException invalid(String detail) {
		return new RepositoryConfigException("Repository ID " + detail);
	}
}
