/*
 * Wraps a dataset opened from a SailSource so that releasing the dataset also releases the source.
 * open closes whatever it obtained if creation fails. close and abandonUnobserved run only once
 * between them, releasing the dataset first and then the source in the matching mode.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;

final class SourceClosingSailDataset extends DelegatingSailDataset {

	private final SailDataset dataset;
	private final SailSource source;
	private final AtomicBoolean closed = new AtomicBoolean();

	private SourceClosingSailDataset(SailDataset dataset, SailSource source) {
		super(dataset);
		this.dataset = dataset;
		this.source = source;
	}

	static SailDataset open(SailSource source, IsolationLevel level) {
		SailDataset dataset = null;
		try {
			dataset = source.dataset(level);
			return new SourceClosingSailDataset(dataset, source);
		} catch (RuntimeException | Error failure) {
			// If source.dataset failed, dataset is still null and is skipped, so only the source
			// is closed.
			closeAfterFailure(failure, dataset, source);
			throw failure;
		}
	}

	@Override
	public long getStatementCount(Resource subj, IRI pred, Value obj, Resource... contexts) {
		return dataset.getStatementCount(subj, pred, obj, contexts);
	}

	@Override
	public void close() {
		release(false);
	}

	@Override
	public void abandonUnobserved() {
		release(true);
	}

	private void release(boolean abandon) {
		// The first of close or abandonUnobserved wins, and any later call does nothing.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		SailClosable datasetCleanup = abandon ? dataset::abandonUnobserved : dataset;
		SailClosable sourceCleanup = abandon ? source::abandonUnobserved : source;
		try {
			datasetCleanup.close();
		} catch (RuntimeException | Error failure) {
			// The source is still released when dataset release fails, and its error is suppressed
			// onto that failure.
			closeAfterFailure(failure, sourceCleanup);
			throw failure;
		}
		sourceCleanup.close();
	}

	static void closeAfterFailure(Throwable failure, SailClosable... resources) {
		for (SailClosable resource : resources) {
			if (resource != null) {
				try {
					resource.close();
				} catch (RuntimeException | Error cleanupFailure) {
					// Skips adding a throwable to itself, which addSuppressed would reject.
					if (cleanupFailure != failure) {
						failure.addSuppressed(cleanupFailure);
					}
				}
			}
		}
	}
}
