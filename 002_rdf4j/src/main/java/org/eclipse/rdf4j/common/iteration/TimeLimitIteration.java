package org.eclipse.rdf4j.common.iteration;

/**
 * An iteration that ends with {@link #throwInterruptedException()} once its time limit has passed: the limit asks
 * the wrapped iteration to cancel its work, and the next read after it throws.
 */
public abstract class TimeLimitIteration<E> extends IterationWrapper<E> {

	private final TimeLimitScheduler.Task task;

	private volatile boolean expired;

	/**
	 * @param timeLimitMillis the time the iteration may take from now; zero or less means that it has none
	 */
	protected TimeLimitIteration(CloseableIteration<? extends E> iter, long timeLimitMillis) {
		super(iter);
		task = new TimeLimitScheduler.Task(this::expire);
		if (timeLimitMillis > 0) {
			task.schedule(new TimeLimitScheduler.Deadline(timeLimitMillis, System.nanoTime()));
		}
	}

	/**
	 * Throws the exception that tells the reader the time limit has passed.
	 */
	protected abstract void throwInterruptedException();

	private void expire() {
		expired = true;
		CooperativeCancellation.forward(wrappedIter);
	}

	@Override
	public boolean hasNext() {
		checkTimeLimit();
		boolean result = super.hasNext();
		checkTimeLimit();
		return result;
	}

	@Override
	public E next() {
		checkTimeLimit();
		return super.next();
	}

	private void checkTimeLimit() {
		if (expired) {
			close();
			throwInterruptedException();
		}
	}

	@Override
	protected void handleClose() {
		task.cancel();
		super.handleClose();
	}
}
