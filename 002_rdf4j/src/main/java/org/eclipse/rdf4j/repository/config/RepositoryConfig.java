/*
 * Holds a repository's id, title and implementation configuration and converts them to and from an
 * RDF model. create builds an empty configuration and fills it through parse, which hands the
 * implementation node to RepositoryRegistry; export goes the other way through the
 * implementation's own export. validate checks the parts after parsing.
 */
package org.eclipse.rdf4j.repository.config;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDFS;

/**
 * The configuration of a repository: its id, its title and the configuration of its implementation. It is read
 * from, and written to, a model in the {@link CONFIG} vocabulary; the older {@link RepositoryConfigSchema} is read
 * too. The Turtle templates of new configurations ({@code <type>.ttl}) lie beside this class.
 */
public class RepositoryConfig {

	/**
	 * The title is stored as rdfs:label, built here from the RDFS namespace.
	 */
	private static final IRI LABEL = SimpleValueFactory.getInstance().createIRI(RDFS.NAMESPACE, "label");

	private String id;

	private String title;

	private RepositoryImplConfig implConfig;

	public RepositoryConfig() {
	}

	public RepositoryConfig(String id, RepositoryImplConfig implConfig) {
		this(id, null, implConfig);
	}

	public RepositoryConfig(String id, String title, RepositoryImplConfig implConfig) {
		this.id = id;
		this.title = title;
		this.implConfig = implConfig;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public RepositoryImplConfig getRepositoryImplConfig() {
		return implConfig;
	}

	public void setRepositoryImplConfig(RepositoryImplConfig implConfig) {
		this.implConfig = implConfig;
	}

	public void validate() throws RepositoryConfigException {
		// Only id and implementation are required, and the title may stay null; the
		// implementation's own validate runs last, once both are known to be present.
		if (id == null) {
			throw new RepositoryConfigException("Repository ID missing");
		}
		if (implConfig == null) {
			throw new RepositoryConfigException("Repository implementation for repository missing");
		}
		implConfig.validate();
	}

	/**
	 * Writes this configuration into the model under a new blank node.
	 */
	public Resource export(Model model) {
		Resource repositoryNode = Values.bnode();
		// Each call makes a fresh blank node, so exporting twice adds two repository nodes to the
		// model.
		export(model, repositoryNode);
		return repositoryNode;
	}

	public void export(Model model, Resource repositoryNode) {
		ValueFactory vf = SimpleValueFactory.getInstance();
		model.setNamespace(RDFS.PREFIX, RDFS.NAMESPACE);
		model.setNamespace(CONFIG.PREFIX, CONFIG.NAMESPACE);
		// The type statement is written even when id and implementation are null, so an empty
		// configuration still exports as a repository node.
		model.add(repositoryNode, RDF.TYPE, CONFIG.Rep.Repository);
		if (id != null) {
			model.add(repositoryNode, CONFIG.Rep.id, vf.createLiteral(id));
		}
		if (title != null) {
			model.add(repositoryNode, LABEL, vf.createLiteral(title));
		}
		if (implConfig != null) {
			// The implementation writes itself into the same model and returns its node, which is
			// linked here by CONFIG.Rep.impl; only the current vocabulary is ever written.
			model.add(repositoryNode, CONFIG.Rep.impl, implConfig.export(model));
		}
	}

	public void parse(Model model, Resource repositoryNode) throws RepositoryConfigException {
		// The current predicate is preferred and the older one read only when it is absent; when
		// neither is present the id keeps its previous value.
		Models.object(model.filter(repositoryNode, CONFIG.Rep.id, null))
				.or(() -> Models.object(model.filter(repositoryNode, RepositoryConfigSchema.REPOSITORYID, null)))
				.ifPresent(value -> setID(value.stringValue()));
		// A label that is not a literal, an IRI for instance, sets the title to null rather than
		// to its string form.
		Models.object(model.filter(repositoryNode, LABEL, null))
				.ifPresent(value -> setTitle(value instanceof Literal literal ? literal.getLabel() : null));
		Value implNode = Models.object(model.filter(repositoryNode, CONFIG.Rep.impl, null))
				.or(() -> Models.object(model.filter(repositoryNode, RepositoryConfigSchema.REPOSITORYIMPL, null)))
				.orElse(null);
		// A literal value, or none at all, leaves the implementation configuration unchanged; only
		// a resource is handed to the registry.
		if (implNode instanceof Resource resource) {
			setRepositoryImplConfig(RepositoryRegistry.getInstance().parse(model, resource));
		}
	}

	/**
	 * Reads the configuration of the repository that a node of the model describes.
	 */
	public static RepositoryConfig create(Model model, Resource repositoryNode) throws RepositoryConfigException {
		// Fields the model lacks stay null, so create can return a configuration that validate
		// rejects; RepositoryConfigUtil calls validate right after it.
		RepositoryConfig config = new RepositoryConfig();
		config.parse(model, repositoryNode);
		return config;
	}
}
