/*
 * Declares an identity accessor and a no-argument explain hook.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

interface NativeSelectedResultPreview {

	Object previewIdentity();

	void explainSelected();
}
