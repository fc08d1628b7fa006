/*
 * Checks that RepositoryConfigUtil.validateRepositoryConfig reads a Turtle configuration written
 * in the older vocabulary as a current RepositoryConfig. It selects the configuration with the
 * given id. It refuses both an id that is not present and an unknown repository type with
 * RepositoryConfigException.
 */
package org.eclipse.rdf4j.repository.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;

/**
 * Configurations in the older vocabulary are read as current ones, and only the one configuration with the asked id
 * is taken.
 */
class RepositoryConfigTest {

	/**
	 * A blank-node repository with id "old", whose implementation is a Sail repository wrapping a
	 * memory store, written entirely in the older namespaces.
	 */
	private static final String LEGACY = """
			@prefix rep: <http://www.openrdf.org/config/repository#> .
			@prefix sr: <http://www.openrdf.org/config/repository/sail#> .
			@prefix sail: <http://www.openrdf.org/config/sail#> .
			[] a rep:Repository ; rep:repositoryID "old" ;
			   rep:repositoryImpl [ rep:repositoryType "openrdf:SailRepository" ;
			                        sr:sailImpl [ sail:sailType "openrdf:MemoryStore" ] ] .
			""";

	@Test
	void olderVocabularyIsRead() {
		RepositoryConfig config = RepositoryConfigUtil.validateRepositoryConfig(parse(LEGACY), "old");
		SailRepositoryConfig impl = (SailRepositoryConfig) config.getRepositoryImplConfig();
		// The sail type literal is kept in its "openrdf:" form.
		assertEquals("openrdf:MemoryStore", impl.getSailImplConfig().getType());
	}

	@Test
	void configWithoutTheAskedIdOrOfAnUnknownTypeIsRefused() {
		assertThrows(RepositoryConfigException.class,
				() -> RepositoryConfigUtil.validateRepositoryConfig(parse(LEGACY), "other"));
		// Here the id matches, but the repository type is unknown.
		assertThrows(RepositoryConfigException.class, () -> RepositoryConfigUtil.validateRepositoryConfig(
				parse(LEGACY.replace("openrdf:SailRepository", "no:SuchRepository")), "old"));
	}

	private static Model parse(String turtle) {
		try {
			// An empty base URI is enough, since the data uses only prefixed names and blank
			// nodes. The IOException is rethrown unchecked so that parse can be used inside
			// lambdas.
			return Rio.parse(new StringReader(turtle), "", RDFFormat.TURTLE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
