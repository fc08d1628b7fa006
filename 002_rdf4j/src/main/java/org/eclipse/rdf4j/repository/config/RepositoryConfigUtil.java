package org.eclipse.rdf4j.repository.config;

import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;

/**
 * Finds and checks repository configurations in models.
 */
public final class RepositoryConfigUtil {

	private RepositoryConfigUtil() {
	}

	/**
	 * Reads the one configuration of the model that has the given id, and checks it.
	 *
	 * @throws RepositoryConfigException when the model holds no or several configurations with that id, or the one
	 *                                   it holds is not valid
	 */
	public static RepositoryConfig validateRepositoryConfig(Model model, String repositoryID)
			throws RepositoryConfigException {
		Set<Resource> nodes = model.stream()
				.filter(st -> (CONFIG.Rep.id.equals(st.getPredicate())
						|| RepositoryConfigSchema.REPOSITORYID.equals(st.getPredicate()))
						&& st.getObject().stringValue().equals(repositoryID))
				.map(Statement::getSubject)
				.collect(Collectors.toSet());
		if (nodes.size() != 1) {
			throw new RepositoryConfigException(nodes.isEmpty()
					? "No configuration for repository " + repositoryID
					: "Several configurations for repository " + repositoryID);
		}
		RepositoryConfig config = RepositoryConfig.create(model, nodes.iterator().next());
		config.validate();
		return config;
	}
}
