/*
 * Holds the implementation type shared by repository implementation configurations and moves it to
 * and from an RDF model. A subclass passes its type to the constructor and adds its own settings
 * around validate, export and parse.
 */
package org.eclipse.rdf4j.repository.config;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;

/**
 * A repository implementation configuration that reads and writes its type; subclasses add their settings.
 */
public abstract class AbstractRepositoryImplConfig implements RepositoryImplConfig {

	private String type;

	protected AbstractRepositoryImplConfig(String type) {
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public void validate() throws RepositoryConfigException {
		// Null and empty are both rejected; a blank string such as " " passes, since only isEmpty
		// is checked.
		if (type == null || type.isEmpty()) {
			throw new RepositoryConfigException("No type specified for repository implementation");
		}
	}

	@Override
	public Resource export(Model model) {
		// Each export makes a new blank node, so exporting twice into one model yields two
		// separate implementation nodes; with a null type the node is still returned but carries
		// no type statement.
		Resource implNode = Values.bnode();
		if (type != null) {
			model.add(implNode, CONFIG.Rep.type, SimpleValueFactory.getInstance().createLiteral(type));
		}
		return implNode;
	}

	@Override
	public void parse(Model model, Resource implNode) throws RepositoryConfigException {
		String parsedType = typeOf(model, implNode);
		// A model with no type leaves the current type, for instance the one the constructor set,
		// unchanged.
		if (parsedType != null) {
			type = parsedType;
		}
	}

	/**
	 * The type that the model gives the node, in the current or the older vocabulary, or null.
	 */
	static String typeOf(Model model, Resource implNode) {
		// CONFIG.Rep.type wins when both are present, and the older predicate is tried only when
		// it is absent; a literal gives its label and any other value its string form.
		return Models.object(model.filter(implNode, CONFIG.Rep.type, null))
				.or(() -> Models.object(model.filter(implNode, RepositoryConfigSchema.REPOSITORYTYPE, null)))
				.map(value -> value instanceof Literal literal ? literal.getLabel() : value.stringValue())
				.orElse(null);
	}
}
