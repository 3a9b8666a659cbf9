/*
 * Provides one bidirectional String method, described by CHAT, served by a Netty server on the
 * loopback interface and called through chat. The server side hands each request to the given
 * callback together with the response observer, so a test decides per message whether to answer,
 * complete or fail; the client side wires a call on any channel to a response observer. Both sides
 * use the same UTF-8 marshaller, so no generated message classes are needed.
 */
package grpc.connector;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

/**
 * A gRPC server on a free loopback port with one bidirectional String method, for the example and
 * the tests; no proto code generation.
 */
final class LocalServer {

	/**
	 * Each message is its whole payload as UTF-8 text; parse reads the stream to its end, so one
	 * message is exactly one string.
	 */
	private final static MethodDescriptor.Marshaller<String> STRING = new MethodDescriptor.Marshaller<>() {

		@Override
		public InputStream stream(String value) {
			return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public String parse(InputStream stream) {
			try {
				return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				// parse cannot throw a checked exception, so a read failure is wrapped.
				throw new UncheckedIOException(e);
			}
		}
	};

	/**
	 * The service part of the full name must match the service name registered in start, or a
	 * client call finds no method on the server.
	 */
	final static MethodDescriptor<String, String> CHAT = MethodDescriptor.<String, String> newBuilder()
		.setType(MethodDescriptor.MethodType.BIDI_STREAMING).setFullMethodName("connector.Local/Chat").setRequestMarshaller(STRING)
		.setResponseMarshaller(STRING).build();

	private LocalServer() {
	}

	/**
	 * Starts a server that hands each received message with the stream back to
	 * <code>onMessage</code>, and completes the stream when the client does.
	 */
	static Server start(BiConsumer<String, StreamObserver<String>> onMessage) throws IOException {
		// Port 0 lets the system pick a free port; callers read it back with getPort.
		return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
			.addService(ServerServiceDefinition.builder("connector.Local")
				.addMethod(CHAT, ServerCalls.asyncBidiStreamingCall(responses -> new StreamObserver<String>() {

					@Override
					public void onNext(String message) {
						onMessage.accept(message, responses);
					}

					// Nothing is done on a client error; only onCompleted closes the response side
					// from here.
					@Override
					public void onError(Throwable t) {
					}

					@Override
					public void onCompleted() {
						// A half-close by the client completes the response side too, which ends
						// the call.
						responses.onCompleted();
					}
				}))
				.build())
			.build().start();
	}

	/**
	 * Starts a server that answers each message with "echo: " and the message.
	 */
	static Server startEcho() throws IOException {
		return start((message, responses) -> responses.onNext("echo: " + message));
	}

	/**
	 * Opens the bidirectional call; the returned observer sends.
	 */
	static StreamObserver<String> chat(Channel channel, CallOptions options, StreamObserver<String> responses) {
		// Replies arrive on responses; the returned observer is the request side, and its
		// onCompleted half-closes the call.
		return ClientCalls.asyncBidiStreamingCall(channel.newCall(CHAT, options), responses);
	}

}
