package org.eclipse.rdf4j.sail.config;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;

/**
 * A store configuration that reads and writes its type; subclasses add their settings.
 */
public abstract class AbstractSailImplConfig implements SailImplConfig {

	/** The type predicate of the older configuration vocabulary, still read. */
	static final IRI LEGACY_SAIL_TYPE = SimpleValueFactory.getInstance()
			.createIRI("http://www.openrdf.org/config/sail#sailType");

	private String type;

	protected AbstractSailImplConfig(String type) {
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
	public void validate() throws SailConfigException {
		if (type == null) {
			throw new SailConfigException("No type specified for sail implementation");
		}
	}

	@Override
	public Resource export(Model model) {
		Resource implNode = Values.bnode();
		if (type != null) {
			model.add(implNode, CONFIG.Sail.type, SimpleValueFactory.getInstance().createLiteral(type));
		}
		return implNode;
	}

	@Override
	public void parse(Model model, Resource implNode) throws SailConfigException {
		String parsedType = typeOf(model, implNode);
		if (parsedType != null) {
			type = parsedType;
		}
	}

	/**
	 * The type that the model gives the node, in the current or the older vocabulary, or null.
	 */
	static String typeOf(Model model, Resource implNode) {
		return Models.object(model.filter(implNode, CONFIG.Sail.type, null))
				.or(() -> Models.object(model.filter(implNode, LEGACY_SAIL_TYPE, null)))
				.map(value -> value instanceof Literal literal ? literal.getLabel() : value.stringValue())
				.orElse(null);
	}
}
