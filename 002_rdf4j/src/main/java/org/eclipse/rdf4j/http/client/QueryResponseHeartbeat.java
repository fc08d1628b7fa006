package org.eclipse.rdf4j.http.client;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps a long response alive while its answer is computed: once started, a beat is written every
 * {@link #INTERVAL_MILLIS} until the heartbeat stops, so that the client and any proxy between see the response
 * move. The response is written through {@link #getOutputStream()}; when a write fails, the client has gone and the
 * callback given at construction runs, once.
 */
public class QueryResponseHeartbeat {

	static final long INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10);

	private final OutputStream output;
	private final Runnable clientGone;
	private final AtomicBoolean gone = new AtomicBoolean();
	private final Object beats = new Object();
	private boolean stopped;
	private volatile boolean complete;

	/**
	 * @param output     the response stream
	 * @param clientGone runs when a write to the response fails
	 */
	public QueryResponseHeartbeat(OutputStream output, Runnable clientGone) {
		this.clientGone = clientGone;
		this.output = new FilterOutputStream(output) {
			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				try {
					out.write(bytes, offset, length);
				} catch (IOException e) {
					gone();
					throw e;
				}
			}

			@Override
			public void write(int value) throws IOException {
				write(new byte[] { (byte) value }, 0, 1);
			}

			@Override
			public void flush() throws IOException {
				try {
					out.flush();
				} catch (IOException e) {
					gone();
					throw e;
				}
			}
		};
	}

	/** The stream that the response is written to. */
	public OutputStream getOutputStream() {
		return output;
	}

	/**
	 * Runs the beat every interval, on a thread of its own, until {@link #stop()}. A beat that fails means the client
	 * has gone.
	 */
	public void start(Runnable beat) {
		Thread.ofVirtual().name("rdf4j-response-heartbeat").start(() -> {
			synchronized (beats) {
				while (!stopped) {
					try {
						beats.wait(INTERVAL_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
					if (stopped) {
						return;
					}
					try {
						beat.run();
					} catch (RuntimeException e) {
						gone();
						return;
					}
				}
			}
		});
	}

	/** Ends the beats; a beat that is being written is finished first. */
	public void stop() {
		synchronized (beats) {
			stopped = true;
			beats.notifyAll();
		}
	}

	/** Marks the response complete: the beats end and what was written is flushed. */
	public void complete() throws IOException {
		stop();
		complete = true;
		output.flush();
	}

	private void gone() {
		if (!complete && gone.compareAndSet(false, true)) {
			clientGone.run();
		}
	}
}
