package org.eclipse.rdf4j.common.concurrent.locks;

/**
 * A held lock, released once.
 */
public interface Lock {

	/**
	 * Whether the lock is still held.
	 */
	boolean isActive();

	/**
	 * Releases the lock; releasing it again does nothing.
	 */
	void release();
}
