/*
 * Runs an end-to-end demonstration: starts an echo server on a free local port, reads the client
 * credentials and attaches them to every call, then builds a connection whose stream opener,
 * connect callback and reply callback tie it to that server. Each line read from standard input is
 * sent, and the program waits for as many replies before closing the connection and the server.
 */
package grpc.connector;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Starts a local echo server, then uses the library as a service would: reads the client identity,
 * opens a channel and a {@link GrpcConnection}, and sends each line of standard input through it.
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] args) throws Exception {
		Server server = LocalServer.startEcho();
		ClientCredentials credentials = CredentialsFactory.create().getCredentials();
		System.out.println("Client: " + credentials);

		CountDownLatch connected = new CountDownLatch(1);
		Semaphore replies = new Semaphore(0);
		ManagedChannel channel = ChannelFactory.create().newChannel("localhost:" + server.getPort());
		CallOptions callOptions = CallOptions.DEFAULT.withCallCredentials(credentials.callCredentials());
		GrpcConnection<String, String> connection = new GrpcConnection<>("example", channel,
				responses -> LocalServer.chat(channel, callOptions, responses),
				() -> {
					System.out.println("Connected");
					connected.countDown();
				}, reply -> {
					System.out.println(reply);
					replies.release();
				});
		// Waits at most 10 seconds for the connect callback before reading input.
		connected.await(10, TimeUnit.SECONDS);

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		int sent = 0;
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			connection.send(line);
			sent++;
		}
		// One permit is released per reply, so this waits for as many replies as lines were sent,
		// for up to 10 seconds; with no input, sent is 0 and it returns at once.
		replies.tryAcquire(sent, 10, TimeUnit.SECONDS);
		// The connection is closed before the server shuts down.
		connection.close();
		server.shutdown().awaitTermination(5, TimeUnit.SECONDS);
	}

}
