package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Capabilities a typed id column can prove, each with a per-row runtime test. The ids {@code -1} (unbound) and
 * {@code 0} never satisfy any capability.
 *
 * <ul>
 * <li>{@code BOUND} — any other id.</li>
 * <li>{@code ORDERED_INTEGER} — {@code ValueIds.isOrderedInteger(id)}.</li>
 * <li>{@code INLINE_DATE} — non-double id with {@code ValueIds.getIdType(id) == 21}.</li>
 * <li>{@code URI_REFERENCE} / {@code BNODE_REFERENCE} — non-double id with type {@code 1} / {@code 3}.</li>
 * <li>{@code LITERAL_REFERENCE} — {@code ValueIds.isLiteralReference(id)}.</li>
 * <li>{@code INLINED} — {@code ValueIds.isInlined(id)}.</li>
 * <li>{@code IDENTITY_SAFE} — non-double id with type {@code 1}, {@code 3} or {@code 4}.</li>
 * </ul>
 */
@Experimental
public enum IdCapability {
	BOUND,
	ORDERED_INTEGER,
	INLINE_DATE,
	URI_REFERENCE,
	BNODE_REFERENCE,
	LITERAL_REFERENCE,
	INLINED,
	IDENTITY_SAFE;

	/** Per-row runtime value test implementing this capability's definition. */
	public boolean test(long id) {
		// Checked before the switch so that no capability, BOUND included, ever accepts -1 or 0.
		if (id == -1L || id == 0L) {
			return false; // unbound or invalid: never satisfies a capability
		}
		switch (this) {
		case BOUND:
			return true;
		case ORDERED_INTEGER:
			return ValueIds.isOrderedInteger(id);
		case INLINE_DATE:
			return !ValueIds.isDouble(id) && ValueIds.getIdType(id) == 21;
		case URI_REFERENCE:
			return !ValueIds.isDouble(id) && ValueIds.getIdType(id) == 1;
		case BNODE_REFERENCE:
			return !ValueIds.isDouble(id) && ValueIds.getIdType(id) == 3;
		case LITERAL_REFERENCE:
			return ValueIds.isLiteralReference(id);
		case INLINED:
			return ValueIds.isInlined(id);
		case IDENTITY_SAFE:
		// The default branch also serves IDENTITY_SAFE. A double id is rejected whatever its type
		// reads, matching the double exclusions in compareTruth.
		default:
			if (ValueIds.isDouble(id)) {
				return false;
			}
			final int type = ValueIds.getIdType(id);
			return type == 1
					|| type == 3
					|| type == 4;
		}
	}
}
