/*
 * Lets sketch evaluation read the explicit statements of a SailStore. Each getStatements call
 * opens a fresh READ_COMMITTED dataset and returns an iteration that owns both the dataset and its
 * cursor. The iteration closes both when it is closed, when it runs out, or when a SailException
 * occurs. SailExceptions become SketchStatementSourceException.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.NoSuchElementException;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchStatementSource;
import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchStatementSourceException;
import org.eclipse.rdf4j.sail.SailException;

/**
 * Exposes the explicit statements of one {@link SailStore}, read at {@code READ_COMMITTED}, as a
 * {@link SketchStatementSource}.
 */
@Experimental
public final class SailStoreStatementSource implements SketchStatementSource {

	private final SailStore sailStore;

	public SailStoreStatementSource(final SailStore sailStore) {
		this.sailStore = Objects.requireNonNull(sailStore, "sailStore");
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(final Resource subject, final IRI predicate,
			final Value object, final Resource... contexts)
	{
		// These start as null so the catch closes only what was actually opened, statements before
		// dataset.
		SailDataset dataset = null;
		CloseableIteration<? extends Statement> statements = null;
		try {
			dataset = sailStore.getExplicitSailSource().dataset(IsolationLevels.READ_COMMITTED);
			statements = dataset.getStatements(subject, predicate, object, contexts);
			return new DatasetClosingIteration(dataset, statements);
		} catch (final SailException e) {
			if (statements != null) {
				statements.close();
			}
			if (dataset != null) {
				dataset.close();
			}
			throw new SketchStatementSourceException(e);
		}
	}

	@Override
	public ValueFactory getValueFactory() {
		return sailStore.getValueFactory();
	}

	private static final class DatasetClosingIteration implements CloseableIteration<Statement>,
			CooperativeCancellation
	{
		/**
		 * Not final because close clears them. A null statements field then marks the iteration as
		 * closed.
		 */
		private SailDataset dataset;
		private CloseableIteration<? extends Statement> statements;

		private DatasetClosingIteration(final SailDataset dataset,
				final CloseableIteration<? extends Statement> statements)
		{
			this.dataset = dataset;
			this.statements = statements;
		}

		@Override
		public boolean requestCancellation() {
			return CooperativeCancellation.forward(statements);
		}

		@Override
		public boolean hasNext() {
			final CloseableIteration<? extends Statement> current = statements;
			if (current == null) {
				return false;
			}
			try {
				final boolean hasNext = current.hasNext();
				// Closing at the end releases the dataset even for callers who drain the iteration
				// without closing it. Later hasNext calls return false.
				if (!hasNext) {
					close();
				}
				return hasNext;
			} catch (final SailException e) {
				// The dataset is released before the failure is passed on in the sketch exception
				// type.
				close();
				throw new SketchStatementSourceException(e);
			}
		}

		@Override
		public Statement next() {
			final CloseableIteration<? extends Statement> current = statements;
			if (current == null) {
				throw new NoSuchElementException("Iteration has been closed");
			}
			try {
				return current.next();
			} catch (final SailException e) {
				close();
				throw new SketchStatementSourceException(e);
			}
		}

		@Override
		public void remove() {
			final CloseableIteration<? extends Statement> current = statements;
			if (current == null) {
				throw new IllegalStateException("Iteration has been closed");
			}
			// Unlike hasNext and next, exceptions from remove are not translated or followed by a
			// close.
			current.remove();
		}

		@Override
		public void close() {
			final CloseableIteration<? extends Statement> currentStatements = statements;
			final SailDataset currentDataset = dataset;
			// The fields are cleared first so a repeat close does nothing. The finally block still
			// closes the dataset if closing the statements throws.
			statements = null;
			dataset = null;
			try {
				if (currentStatements != null) {
					currentStatements.close();
				}
			} finally {
				if (currentDataset != null) {
					currentDataset.close();
				}
			}
		}
	}
}
