/*
 * Tests GrpcChannelFactory against one echo server shared by all tests: the environment map given
 * to the constructor, channels built from ChannelOptions, the default target when no address is
 * given, and which hosts get plain text. Each channel is used for a single exchange through ask
 * and then shut down.
 */
package grpc.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import grpc.connector.ChannelFactory.ChannelOptions;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GrpcChannelFactoryTest {

	private static Server server;

	@BeforeAll
	static void startServer() throws Exception {
		server = LocalServer.startEcho();
	}

	@AfterAll
	static void stopServer() {
		server.shutdownNow();
	}

	@Test
	void grpcServerFromTheEnvironmentWinsOverTheDefault() throws Exception {
		// The map is read as the environment; the reply from the echo server shows that
		// GRPC_SERVER replaced the localhost:1 target passed to newChannel.
		ManagedChannel channel = new GrpcChannelFactory(Map.of("GRPC_SERVER", "localhost:" + server.getPort())).newChannel("localhost:1");
		assertEquals("echo: hi", ask(channel, "hi"));
	}

	@Test
	void keepAliveChannelOnAnExecutorMakesItsCall() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		ManagedChannel channel = new GrpcChannelFactory(Map.of())
			.newChannel(new ChannelOptions(executor, "localhost:" + server.getPort(), 10L, 5L, TimeUnit.SECONDS));
		assertEquals("echo: kept", ask(channel, "kept"));
		// The executor belongs to the test, so the test shuts it down after the call; ask has
		// already shut down the channel.
		executor.shutdown();
	}

	@Test
	void defaultServerIsUsedOnlyWithoutGrpcServer() {
		GrpcChannelFactory factory = new GrpcChannelFactory(Map.of());
		ManagedChannel channel = factory.newChannel();
		// With an empty environment and no target, the channel's authority is localhost:9000; the
		// authority comes from the target, so no connection is needed to check it.
		assertEquals("localhost:9000", channel.authority());
		channel.shutdownNow();
		// A null default server is rejected when the channel is built, with a NullPointerException
		// whose message names the field.
		NullPointerException e = assertThrows(NullPointerException.class, () -> factory.newChannel(new ChannelOptions(null)));
		assertTrue(e.getMessage().contains("'defaultGrpcServer'"));
	}

	@Test
	void plainTextOutsideTheSecuredDomains() {
		// Expected results: hosts in these domains, and grpc.internal, get TLS with or without a
		// port, while any other host, such as localhost:9000 or grpc.example.org, gets plain text.
		assertFalse(GrpcChannelFactory.usePlainText("api.platform.example"));
		assertFalse(GrpcChannelFactory.usePlainText("api.platform-test.example"));
		assertFalse(GrpcChannelFactory.usePlainText("api.platform-dev.example"));
		assertFalse(GrpcChannelFactory.usePlainText("grpc.internal"));
		assertFalse(GrpcChannelFactory.usePlainText("api.platform.example:443"));
		assertTrue(GrpcChannelFactory.usePlainText("localhost:9000"));
		assertTrue(GrpcChannelFactory.usePlainText("grpc.example.org"));
	}

	/**
	 * Opens one call, sends the message, half-closes, and waits up to 10 seconds for the first
	 * reply; the finally block shuts the channel down whether the reply came, failed or timed out.
	 */
	private static String ask(ManagedChannel channel, String message) throws Exception {
		CompletableFuture<String> reply = new CompletableFuture<>();
		StreamObserver<String> requests = LocalServer.chat(channel, CallOptions.DEFAULT, new StreamObserver<String>() {

			@Override
			public void onNext(String value) {
				reply.complete(value);
			}

			@Override
			public void onError(Throwable t) {
				reply.completeExceptionally(t);
			}

			// A call that completes with no reply leaves the future open, so get then fails with a
			// timeout after 10 seconds.
			@Override
			public void onCompleted() {
			}
		});
		requests.onNext(message);
		requests.onCompleted();
		try {
			return reply.get(10, TimeUnit.SECONDS);
		} finally {
			channel.shutdownNow();
		}
	}

}
