/*
 * Checks the delays ExponentialBackoff hands out: doubling from the base up to the cap, restarting
 * after reset, and varying by random jitter.
 */
package grpc.connector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class ExponentialBackoffTest {

	@Test
	void doublesUpToTheCapAndRestartsAfterReset() {
		ExponentialBackoff backoff = new ExponentialBackoff(50L, 30000L);
		for (int call = 0; call < 12; call++) {
			// With base 50 the expected values run 50, 100, up to 25600 for calls 0 to 9; 50 << 10
			// is 51200, so calls 10 and 11 expect the cap of 30000.
			assertAbout(Math.min(50L << call, 30000L), backoff.increment());
		}
		backoff.reset();
		assertAbout(50L, backoff.increment());
	}

	@Test
	void jitterVariesTheDelay() {
		long distinct = LongStream.generate(() -> new ExponentialBackoff(1000L, 30000L).increment()).limit(20).distinct().count();
		assertTrue(distinct > 1, "20 first delays were all the same");
	}

	private static void assertAbout(long expected, long actual) {
		// The minus 1 allows for rounding down; for 50 the accepted range is 46.5 to 52.5.
		assertTrue(actual >= expected * 0.95 - 1 && actual <= expected * 1.05, actual + " is not within 5% of " + expected);
	}

}
