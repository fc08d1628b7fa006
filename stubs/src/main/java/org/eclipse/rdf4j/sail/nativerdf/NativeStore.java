/*
 * Stand-in: the disk-based store of this name is in no part of this program. The workbench's explore page only
 * compares the classes of a sail stack with it, so it stands here as a class that nothing makes.
 */
package org.eclipse.rdf4j.sail.nativerdf;

import org.eclipse.rdf4j.sail.helpers.AbstractNotifyingSail;

/** Stand-in for the disk-based store: no part holds it, nothing makes one. */
public abstract class NativeStore extends AbstractNotifyingSail {
}
