package grpc.connector;

import io.grpc.ManagedChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Factory for creating {@link ManagedChannel}s which are used by grpc stubs to call remote endpoints.
 * 
 */
public interface ChannelFactory {

	/**
	 * Returns the environment-driven implementation; each call creates a new factory instance.
	 */
	static ChannelFactory create() {
		return new GrpcChannelFactory();
	}

	/**
	 * Creates a new channel for the environment provided grpc server.
	 * 
	 * @return the channel
	 */
	ManagedChannel newChannel();

	/**
	 * Creates a new channel with the provided <code>defaultGrpcServer</code> if the environment variable <code>GRPC_SERVER</code> is
	 * not set.
	 * 
	 * @param defaultGrpcServer
	 *            the default endpoint to use
	 * @return the channel
	 */
	default ManagedChannel newChannel(String defaultGrpcServer) {
		// A null executor leaves the channel on the builder's own executors.
		return newChannel(null, defaultGrpcServer);
	}

	/**
	 * Creates a new channel using the provided <code>ExecutorService</code> for running the operations against the server and using the default
	 * endpoint provided via the <code>GRPC_SERVER</code> environment variable.
	 * 
	 * @param executorService
	 *            ExecutorService to use
	 * @return the channel
	 */
	ManagedChannel newChannel(ExecutorService executorService);

	/**
	 * Creates a new channel using the provided <code>ExecutorService</code> for running the operations against the server and uses
	 * the provided <code>defaultGrpcServer</code> if the environment variable <code>GRPC_SERVER</code> is not set.
	 * 
	 * @param executorService
	 *            ExecutorService to use
	 * @param defaultGrpcServer
	 *            the default endpoint to use
	 * @return the channel
	 */
	ManagedChannel newChannel(ExecutorService executorService, String defaultGrpcServer);

	/**
	 * Creates a new channel with conditionally configured options.
	 * 
	 * @param options
	 *            the channel creation options
	 * @return the generated channel
	 */
	ManagedChannel newChannel(ChannelOptions options);

	/**
	 * Options for one channel. Keep-alive is only turned on when keepAliveTime is greater than
	 * zero, and keepAliveTimeout uses the same keepAliveTimeUnit.
	 */
	record ChannelOptions(ExecutorService executorService, String defaultGrpcServer, long keepAliveTime, long keepAliveTimeout,
			TimeUnit keepAliveTimeUnit) {

		public ChannelOptions(ExecutorService executorService) {
			// No default server is given, so the channel then needs GRPC_SERVER to be set or
			// creation fails on the null default.
			this(executorService, null);
		}

		public ChannelOptions(ExecutorService executorService, String defaultGrpcServer) {
			// Keep-alive is disabled (time 0). The 20-second timeout only applies once a positive
			// time is given.
			this(executorService, defaultGrpcServer, 0L, 20L, TimeUnit.SECONDS);
		}
	}

}
