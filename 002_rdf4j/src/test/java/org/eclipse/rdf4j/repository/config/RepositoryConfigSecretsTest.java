/*
 * Checks that RepositoryConfigSecrets hides and restores a stored credential. persisted builds a
 * configuration whose export writes an endpoint URL, a username and a password. redact swaps the
 * password in an exported model for a marker, and publicProjection leaves the password out.
 * restore puts the persisted password back in place of the marker, provided the stored
 * configuration has the same id and endpoint URL. A different URL makes restore throw
 * RepositoryConfigException.
 */
package org.eclipse.rdf4j.repository.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.junit.jupiter.api.Test;

/**
 * A stored credential is shown redacted and put back from the persisted configuration when the redacted view is
 * saved, but not for a changed destination.
 */
class RepositoryConfigSecretsTest {

	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	/** A configuration that carries a remote endpoint's credentials, as an HTTP repository's does. */
	private static RepositoryConfig persisted(String url) {
		// An anonymous implementation config of type test:Remote. Its export adds the three
		// credential statements to the node that the superclass export creates.
		return new RepositoryConfig("remote", new AbstractRepositoryImplConfig("test:Remote") {
			@Override
			public Resource export(Model model) {
				Resource node = super.export(model);
				model.add(node, CONFIG.Http.url, VF.createIRI(url));
				model.add(node, CONFIG.Http.username, VF.createLiteral("ann"));
				model.add(node, CONFIG.Http.password, VF.createLiteral("s3cret"));
				return node;
			}
		});
	}

	@Test
	void redactedViewIsRestoredFromThePersistedConfig() {
		RepositoryConfig config = persisted("http://example.org/repo");
		Model shown = new LinkedHashModel();
		config.export(shown);
		// redact changes the given model in place. The assertions then show a marker present and
		// no plain secret.
		RepositoryConfigSecrets.redact(shown);
		assertTrue(RepositoryConfigSecrets.containsMarker(shown));
		assertFalse(RepositoryConfigSecrets.containsPlainSecret(shown));
		assertFalse(RepositoryConfigSecrets.publicProjection(shown).contains(null, CONFIG.Http.password, null));

		// The stored configuration for id "remote" is the source of the real password.
		RepositoryConfigSecrets.restore(shown, "remote", config);
		assertEquals("s3cret",
				((Literal) Models.object(shown.filter(null, CONFIG.Http.password, null)).orElseThrow()).getLabel());
		assertFalse(RepositoryConfigSecrets.containsMarker(shown));
	}

	@Test
	void markerIsNotRestoredForAChangedDestination() {
		Model shown = new LinkedHashModel();
		// The model shown here is exported with a different endpoint URL from the one in the
		// persisted configuration passed to restore.
		persisted("http://attacker.example/repo").export(shown);
		RepositoryConfigSecrets.redact(shown);
		assertThrows(RepositoryConfigException.class,
				() -> RepositoryConfigSecrets.restore(shown, "remote", persisted("http://example.org/repo")));
	}
}
