/*
 * Builds single-thread executors, plain or scheduled, for callers that want a recognisable worker
 * thread: both public methods pass the same private factory, which gives every thread it creates
 * the given name.
 */
package grpc.connector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Creates the single-thread executors of a {@link GrpcConnection}, each thread carrying the given name.
 * 
 */
public final class ExecutorFactory {

	private ExecutorFactory() {
	}

	/**
	 * Returns a single-thread executor whose thread is named <code>name</code>.
	 */
	public static ExecutorService singleThreadExecutor(String name) {
		return Executors.newSingleThreadExecutor(named(name));
	}

	/**
	 * Returns a single-thread scheduled executor whose thread is named <code>name</code>.
	 */
	public static ScheduledExecutorService singleThreadScheduledExecutor(String name) {
		return Executors.newSingleThreadScheduledExecutor(named(name));
	}

	private static ThreadFactory named(String name) {
		// Each new Thread takes its daemon status from the thread calling the factory; if the
		// worker dies, the executor creates a replacement through this factory, so it carries the
		// same name.
		return runnable -> new Thread(runnable, name);
	}

}
