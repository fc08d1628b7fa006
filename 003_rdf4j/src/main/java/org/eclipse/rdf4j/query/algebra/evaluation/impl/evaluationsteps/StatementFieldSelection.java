package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Forwarding contract for statement iterations whose field materialization can be deferred.
 */
@InternalUseOnly
public interface StatementFieldSelection {

	/**
	 * Values are distinct bits that combine into Demand masks; SUBJECT | OBJECT is 5.
	 */
	int SUBJECT = 1;
	int PREDICATE = 2;
	int OBJECT = 4;

	/**
	 * Field demand passed to a statement iteration, as bit masks of {@link #SUBJECT}, {@link #PREDICATE} and
	 * {@link #OBJECT}.
	 *
	 * @param deferredFields fields whose materialization may be deferred
	 * @param sameTermFields fields subject to same-term handling
	 */
	final class Demand {
		private final int deferredFields;
		private final int sameTermFields;

		Demand(int deferredFields) {
			this(deferredFields, 0);
		}

		Demand(int deferredFields, int sameTermFields) {
			this.deferredFields = deferredFields;
			this.sameTermFields = sameTermFields;
		}

		public int deferredFields() {
			return deferredFields;
		}

		public int sameTermFields() {
			return sameTermFields;
		}
	}

	void deferStatementFields(Demand demand);

	/**
	 * Does nothing when the iteration does not support deferral.
	 */
	static void forward(Object iteration, Demand demand) {
		if (iteration instanceof StatementFieldSelection selection) {
			selection.deferStatementFields(demand);
		}
	}
}
