/*
 * Stand-in: the SHACL validation engine of this name is in no part of this program. The workbench's explore page only
 * compares the classes of a sail stack with it, so it stands here as a class that nothing makes.
 */
package org.eclipse.rdf4j.sail.shacl;

import org.eclipse.rdf4j.sail.helpers.NotifyingSailWrapper;

/** Stand-in for the SHACL engine: no part holds it, nothing makes one. */
public abstract class ShaclSail extends NotifyingSailWrapper {
}
