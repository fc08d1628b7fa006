package org.eclipse.rdf4j.sail;

/**
 * A store that works on top of another one, its base.
 */
public interface StackableSail extends Sail {

	void setBaseSail(Sail baseSail);

	Sail getBaseSail();
}
