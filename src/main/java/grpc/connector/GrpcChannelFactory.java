/*
 * Builds gRPC channels, with every newChannel overload funneling into the ChannelOptions one. That
 * method takes the target from the GRPC_SERVER entry of the environment map, or else from the
 * given default, then applies the executor, plaintext and keep-alive settings. The forms without a
 * server default to localhost:9000, which lies outside the secured domains, so it gets plaintext.
 */
package grpc.connector;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcChannelFactory implements ChannelFactory {

	private final static Logger LOG = LoggerFactory.getLogger(GrpcChannelFactory.class);

	private final Map<String, String> env;

	GrpcChannelFactory() {
		this(System.getenv());
	}

	/**
	 * The package-private constructor lets the environment map differ from System.getenv().
	 */
	GrpcChannelFactory(Map<String, String> env) {
		this.env = env;
	}

	@Override
	public ManagedChannel newChannel() {
		return newChannel((ExecutorService) null);
	}

	@Override
	public ManagedChannel newChannel(ExecutorService executorService) {
		return newChannel(executorService, "localhost:9000");
	}

	@Override
	public ManagedChannel newChannel(ExecutorService executorService, String defaultGrpcServer) {
		return newChannel(new ChannelOptions(executorService, defaultGrpcServer));
	}

	@Override
	public ManagedChannel newChannel(ChannelOptions options) {
		// GRPC_SERVER wins even when the options carry a default; only when it is absent must the
		// default be non-null, else a NullPointerException is thrown.
		String grpcServer = Optional.ofNullable(env.get("GRPC_SERVER"))
			.orElseGet(() -> Objects.requireNonNull(options.defaultGrpcServer(), "'defaultGrpcServer' can not be 'null'"));
		ManagedChannelBuilder<?> builder = ManagedChannelBuilder.forTarget(grpcServer);
		if (Objects.nonNull(options.executorService())) {
			// One executor serves both as the offload executor and as the call executor.
			builder.offloadExecutor(options.executorService()).executor(options.executorService());
		}
		if (usePlainText(grpcServer)) {
			LOG.warn("Using plaintext gRPC channel");
			builder.usePlaintext();
		}
		// A keep-alive time of zero, the default of the shorter ChannelOptions constructors,
		// leaves keep-alive off, so their 20 second timeout applies only when the time is
		// positive.
		if (options.keepAliveTime() > 0L) {
			long keepAliveTime = options.keepAliveTime();
			long keepAliveTimeout = options.keepAliveTimeout();
			TimeUnit keepAliveTimeUnit = options.keepAliveTimeUnit();
			LOG.debug("Use keep alive {} with timeout {} {}", keepAliveTime, keepAliveTimeout, keepAliveTimeUnit);
			builder.keepAliveWithoutCalls(true).keepAliveTime(keepAliveTime, keepAliveTimeUnit)
				.keepAliveTimeout(keepAliveTimeout, keepAliveTimeUnit);
		}
		return builder.build();
	}

	/**
	 * Determines from the domain of the address whether a plaintext connection is used. Addresses outside the secured domains use
	 * plaintext.
	 * 
	 * @param address
	 *            the gRPC address to use.
	 * @return <code>true</code> if plaintext is to be used
	 */
	static boolean usePlainText(String address) {
		// A trailing port is dropped first, so "x.internal:443" is secured and "localhost:9000" uses
		// plaintext.
		String host = address.replaceFirst(":\\d+$", "");
		boolean isSecuredDomain = host.endsWith("platform.example") || host.endsWith("platform-test.example")
				|| host.endsWith("platform-dev.example") || host.endsWith(".internal");
		return !isSecuredDomain;
	}

}
