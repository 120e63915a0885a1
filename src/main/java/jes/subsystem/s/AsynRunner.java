package jes.subsystem.s;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/** Runs background jobs on a pool of two threads (stopped with the application context). */
@Component
public class AsynRunner implements DisposableBean {
	/**
	 * At most two jobs run at once. Further jobs wait in a queue with no limit.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(2);

	public void run(Runnable task) {
		pool.execute(task);
	}

	@Override
	public void destroy() {
		// Queued and running jobs are allowed to finish, but this call does not wait for them.
		pool.shutdown();
	}
}
