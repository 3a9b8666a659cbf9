/*
 * Tests GrpcConnection against a server whose reply is chosen by the message text. Each test gets
 * a new server and connection; the connect callback releases a permit in connects and every reply
 * goes into received, so a test waits on these two to see streams opening and replies arriving.
 * Setup requires that the connection opens its stream by itself within 5 seconds, and teardown
 * closes the connection before stopping the server.
 */
package grpc.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GrpcConnectionTest {

	private final Semaphore connects = new Semaphore(0);
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private Server server;
	private GrpcConnection<String, String> connection;

	@BeforeEach
	void connect() throws Exception {
		// The server completes or fails the stream on request, and echoes anything else.
		server = LocalServer.start((message, responses) -> {
			switch (message) {
				case "complete" -> responses.onCompleted();
				// Status.Code.valueOf turns the text into a gRPC status code, so sending
				// UNAVAILABLE makes the server fail the stream with that code.
				case "INTERNAL", "UNAVAILABLE", "PERMISSION_DENIED" -> responses.onError(Status.Code.valueOf(message).toStatus().asException());
				default -> responses.onNext("echo: " + message);
			}
		});
		connection = open();
		assertTrue(connects.tryAcquire(5, TimeUnit.SECONDS), "not connected by itself");
	}

	private GrpcConnection<String, String> open() {
		ManagedChannel channel = new GrpcChannelFactory(Map.of()).newChannel("localhost:" + server.getPort());
		return new GrpcConnection<>("test", channel, responses -> LocalServer.chat(channel, CallOptions.DEFAULT, responses),
				connects::release, received::add);
	}

	@AfterEach
	void close() {
		connection.close();
		server.shutdownNow();
	}

	@Test
	void sentMessageGetsItsReply() throws Exception {
		connection.send("hi");
		assertEquals("echo: hi", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void messageSentRightAfterConstructionIsNotDropped() throws Exception {
		connection.close();
		// The fresh connection is sent to right after construction, before its connect permit is
		// taken, so the reply shows that the early message still reached the server.
		connection = open();
		connection.send("early");
		assertEquals("echo: early", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void reconnectsAfterCompletionAndErrorsBackingOffOnUnavailableAndAuthorization() throws Exception {
		// Completion and INTERNAL are only checked to reconnect within 5 seconds; the lower bounds
		// of 45 and 90 ms below leave room for jitter under the 50 and 100 ms backoffs.
		reconnectMillis("complete");
		reconnectMillis("INTERNAL");
		// The first backoff is about 50 ms, the second about 100 ms.
		assertTrue(reconnectMillis("UNAVAILABLE") >= 45L);
		assertTrue(reconnectMillis("PERMISSION_DENIED") >= 90L);
		connection.send("again");
		assertEquals("echo: again", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void nothingReconnectsAfterClose() throws Exception {
		connection.close();
		// After close, 300 ms with no new permit is taken to show that no stream was opened again.
		assertFalse(connects.tryAcquire(300, TimeUnit.MILLISECONDS));
	}

	/**
	 * Sends <code>message</code> and returns how long it took until the stream was opened again.
	 */
	private long reconnectMillis(String message) throws InterruptedException {
		// nanoTime measures elapsed time that wall-clock changes cannot skew.
		long start = System.nanoTime();
		connection.send(message);
		assertTrue(connects.tryAcquire(5, TimeUnit.SECONDS), "no reconnect after " + message);
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
	}

}
