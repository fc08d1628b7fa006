package org.eclipse.rdf4j.model.util;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;

/**
 * Reads values out of models.
 */
public final class Models {

	private Models() {
	}

	/**
	 * The object of some statement of the model, if there is one.
	 */
	public static Optional<Value> object(Model model) {
		return model.stream().map(Statement::getObject).findAny();
	}

	/**
	 * The objects of the model that are resources.
	 */
	public static Set<Resource> objectResources(Model model) {
		Set<Resource> result = new LinkedHashSet<>();
		for (Statement statement : model) {
			if (statement.getObject() instanceof Resource resource) {
				result.add(resource);
			}
		}
		return result;
	}
}
