package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;

/**
 * Binding set view that exposes its bindings by plan-local slot and by query-wide variable index.
 */
@Experimental
interface SlotBindingSetView {

	/**
	 * Local slots index the plan layout; query indexes index the query-wide layout, and the two
	 * numberings are not interchangeable.
	 */
	boolean hasBindingBySlot(int localSlot);

	Value valueBySlot(int localSlot);

	Binding bindingBySlot(int localSlot);

	/**
	 * Callers compare this layout by identity before reading by local slot.
	 */
	NativeSlotLayout planLayout();

	/**
	 * Query-wide layout used by the query-index accessors.
	 */
	QueryWideVarLayout queryLayout();

	/** Native term identifier for {@code queryIndex}. */
	long nativeIdByQueryIndex(int queryIndex);

	boolean hasBindingByQueryIndex(int queryIndex);

	Value valueByQueryIndex(int queryIndex);

	Binding bindingByQueryIndex(int queryIndex);

	/** Whether the native ids of this view belong to the id space of {@code source}. */
	boolean sameIdSpace(NativeLmdbQuerySource source);
}
