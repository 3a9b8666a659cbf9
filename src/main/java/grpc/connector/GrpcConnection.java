package grpc.connector;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.Closeable;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one bidirectional stream open and reconnects after errors or completion. doConnect
 * receives the observer for incoming messages and returns the one used for sending. send, connect
 * and close share the mutex.
 */
public class GrpcConnection<I, O> implements Closeable {

	private final static Logger LOG = LoggerFactory.getLogger(GrpcConnection.class);
	/**
	 * Upper bound of the backoff and the period of the recurring connect check.
	 */
	private final static long CONNECT_INTERVAL_SECONDS = 30L;
	private final static long CONNECT_DELAY_MILLIS = 50L;
	/**
	 * After more than this many backoff retries, each connect check first asks the channel to
	 * enter idle.
	 */
	private final static int ENTER_IDLE_NUM_RETRIES = 15;

	private final StreamObserver<I> inputStream;
	private final Function<StreamObserver<I>, StreamObserver<O>> doConnect;

	private final Runnable onConnected;

	private final Consumer<I> onMessage;

	private final AtomicBoolean connectionClosed = new AtomicBoolean(false);

	private final AtomicBoolean isConnected = new AtomicBoolean(false);

	private final ExecutorService outgoingExecutor;

	private final ManagedChannel channel;

	private final ScheduledExecutorService connectExecutor;
	private final Lock mutex = new ReentrantLock();

	private final ExponentialBackoff backoff;

	private StreamObserver<O> outputStream;

	public GrpcConnection(String name, ManagedChannel channel, Function<StreamObserver<I>, StreamObserver<O>> doConnect, Runnable onConnected,
			Consumer<I> onMessage) {
		// Creates its own single-thread outgoing executor, which close() shuts down.
		this(name, channel, doConnect, onConnected, onMessage, ExecutorFactory.singleThreadExecutor(name + "-outgoing"));
	}

	/**
	 * Constructor specifying all required constructor arguments.
	 * 
	 * @param name
	 *            the client name
	 * @param channel
	 *            the channel to use
	 * @param doConnect
	 *            a function which makes the actual connection given the stream observer
	 * @param onConnected
	 *            a runnable which will be executed when successfully connected
	 * @param onMessage
	 *            a consumer which processes the incoming messages
	 * @param outgoingExecutor
	 *            executes outgoing requests and connects on the client
	 */
	public GrpcConnection(String name, ManagedChannel channel, Function<StreamObserver<I>, StreamObserver<O>> doConnect, Runnable onConnected,
			Consumer<I> onMessage, ExecutorService outgoingExecutor) {
		this(channel, doConnect, onConnected, onMessage, outgoingExecutor,
				ExecutorFactory.singleThreadScheduledExecutor(name + "-connect"));
	}

	/**
	 * Constructor specifying all required constructor arguments.
	 * 
	 * 
	 * @param channel
	 *            the channel to use
	 * @param doConnect
	 *            a function which makes the actual connection given the stream observer
	 * @param onConnected
	 *            a runnable which will be executed when successfully connected
	 * @param onMessage
	 *            a consumer which processes the incoming messages
	 * @param outgoingExecutor
	 *            executes outgoing requests and connects on the client
	 * @param connectExecutor
	 *            schedules and executes connect operation (retries) on the client
	 */
	public GrpcConnection(ManagedChannel channel, Function<StreamObserver<I>, StreamObserver<O>> doConnect, Runnable onConnected,
			Consumer<I> onMessage, ExecutorService outgoingExecutor, ScheduledExecutorService connectExecutor) {
		this.channel = channel;
		this.connectExecutor = connectExecutor;
		this.outgoingExecutor = outgoingExecutor;
		this.inputStream = new InputStream();
		this.doConnect = doConnect;
		this.onConnected = onConnected;
		this.onMessage = onMessage;

		long maxDelayMillis = TimeUnit.SECONDS.toMillis(CONNECT_INTERVAL_SECONDS);
		// Reconnect delays grow from 50 ms up to a 30 000 ms cap.
		this.backoff = new ExponentialBackoff(CONNECT_DELAY_MILLIS, maxDelayMillis);

		// The first connect runs after 50 ms, then every 30 s; these later runs do nothing while
		// isConnected is set.
		this.connectExecutor.scheduleWithFixedDelay(this::connect, CONNECT_DELAY_MILLIS, maxDelayMillis, TimeUnit.MILLISECONDS);
	}

	public void send(O message) {
		if (outputStream == null) {
			// Before the first stream is set, the connect is queued ahead of this send.
			connect();
		}
		// Sends run one at a time on outgoingExecutor and under the mutex, so they never
		// interleave with a connect replacing the stream or with close completing it.
		outgoingExecutor.execute(() -> {
			mutex.lock();
			LOG.debug("Send {}", message);
			try {
				outputStream.onNext(message);
			} catch (Exception e) {
				LOG.error("Failed to send message", e);
			} finally {
				mutex.unlock();
			}
		});
	}

	/**
	 * Called by the recurring task, by scheduleConnect and by a send before the first stream is set.
	 * The compare-and-set lets only one connect start until the stream reports an error or
	 * completion.
	 */
	void connect() {
		if (connectionClosed.get()) {
			LOG.info("Connection closed from client");
			return;
		}

		// Retries only count UNAVAILABLE and authorization failures, and any received message
		// resets them.
		if (backoff.getRetries() > ENTER_IDLE_NUM_RETRIES) {
			channel.enterIdle();
		}

		if (isConnected.compareAndSet(false, true)) {
			LOG.info("Connect to server...");
			// Runs on outgoingExecutor so the connect is ordered with sends already queued.
			outgoingExecutor.execute(() -> {
				mutex.lock();
				try {
					outputStream = doConnect.apply(inputStream);
				} finally {
					mutex.unlock();
				}
				// Runs on the outgoing thread after the lock is released.
				onConnected.run();
			});
		}
	}

	@Override
	public void close() {
		// The compare-and-set makes close run once; later connect calls return early.
		if (connectionClosed.compareAndSet(false, true)) {
			// Holding the mutex keeps a running send or connect from using the stream while it is
			// being completed.
			mutex.lock();
			try {
				// Once the scheduler is shut down, later scheduleConnect calls are rejected and
				// only traced.
				connectExecutor.shutdown();
				outgoingExecutor.shutdown();
				if (outputStream != null) {
					outputStream.onCompleted();
				}
				channel.shutdown();
			} finally {
				mutex.unlock();
			}
		}
	}

	private class InputStream implements StreamObserver<I> {

		@Override
		public void onNext(I value) {
			// A received message shows the stream works, so the backoff restarts from its initial
			// delay.
			backoff.reset();
			LOG.debug("Received {}", value);
			onMessage.accept(value);
		}

		@Override
		public void onError(Throwable t) {
			// Cleared first so the scheduled connect passes the compare-and-set.
			isConnected.set(false);

			Status status = Status.fromThrowable(t);
			Status.Code statusCode = status.getCode();
			boolean immediateReconnect = true;
			// UNAVAILABLE and authorization failures back off; any other status reconnects at once
			// without counting a retry.
			switch (statusCode) {
				case UNAVAILABLE -> {
					immediateReconnect = false;
					if (LOG.isWarnEnabled()) {
						LOG.warn("gRPC server is UNAVAILABLE. Reason: {}", Optional.ofNullable(status.getCause()).map(Throwable::getMessage)
							.orElse("unknown"));
					}
				}
				case PERMISSION_DENIED, UNAUTHENTICATED -> {
					immediateReconnect = false;
					LOG.error("Not authorized to use gRPC server. Code: {}", statusCode);
				}
				default -> LOG.error("Error in stream", t);
			}

			long delay = 0L;
			if (!immediateReconnect) {
				delay = backoff.increment();
				if (LOG.isDebugEnabled()) {
					LOG.debug("Try reconnect in {}ms (retry-attempt {})", delay, backoff.getRetries());
				}
			}
			scheduleConnect(delay);
		}

		@Override
		public void onCompleted() {
			// A stream completed by the server reconnects immediately with a fresh backoff.
			backoff.reset();
			isConnected.set(false);
			scheduleConnect(0L);
		}

		private void scheduleConnect(long delayMillis) {
			try {
				connectExecutor.schedule(GrpcConnection.this::connect, delayMillis, TimeUnit.MILLISECONDS);
			} catch (RejectedExecutionException e) {
				// After close() the scheduler is shut down, so a rejection is expected then and
				// not logged as an error.
				if (connectionClosed.get()) {
					LOG.trace("Ignore connect attempt after connection closed");
				} else {
					LOG.error("Connect attempt rejected by scheduler", e);
				}
			}
		}
	}

}
