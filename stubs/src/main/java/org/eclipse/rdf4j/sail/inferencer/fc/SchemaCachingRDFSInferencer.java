/*
 * Stand-in: the forward-chaining RDFS reasoner of this name is in no part of this program. The workbench's explore
 * page only compares the classes of a sail stack with it, so it stands here as a class that nothing makes.
 */
package org.eclipse.rdf4j.sail.inferencer.fc;

import org.eclipse.rdf4j.sail.helpers.NotifyingSailWrapper;

/** Stand-in for the RDFS reasoner: no part holds it, nothing makes one. */
public abstract class SchemaCachingRDFSInferencer extends NotifyingSailWrapper {
}
