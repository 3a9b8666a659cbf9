/*
 * Computes growing retry delays: each increment doubles the delay per earlier call, caps it at the
 * maximum and adds jitter, while reset restarts the count.
 */
package grpc.connector;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An exponential backoff strategy that gets incremented up to a maximum value that is configurable.
 * 
 */
public class ExponentialBackoff {

	private final static double JITTER_RATIO = 0.1d;

	private final long initialBackoff;
	private final long maxBackoff;
	private final AtomicInteger retries = new AtomicInteger(0);
	private final Random random = new Random();

	public ExponentialBackoff(long initialBackoff, long maxBackoff) {
		this.initialBackoff = initialBackoff;
		this.maxBackoff = maxBackoff;
	}

	public long increment() {
		// With 50 and 30000, calls give 50, 100, 200 and so on; a retry count of 10 gives 51200,
		// which is capped to 30000.
		double backoff = Math.min(initialBackoff * Math.pow(2, retries.getAndIncrement()), maxBackoff);
		// Jitter lies in [-5%, +5%) of the delay, so 400 becomes 380 to 420.
		double jitter = backoff * random.nextDouble() * JITTER_RATIO - backoff * JITTER_RATIO / 2.0;
		return (long) (backoff + jitter);
	}

	public int getRetries() {
		return retries.get();
	}

	public void reset() {
		retries.set(0);
	}

}
