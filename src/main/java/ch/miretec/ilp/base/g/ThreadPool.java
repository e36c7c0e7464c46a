/*
 * Runs tasks on a ThreadPoolExecutor with a bounded queue and keeps a Future for each submitted
 * task so they can be cancelled together. The constructor builds the executor once. After that,
 * submit records futures, cancelAll drops queued work and cancels every recorded future, and
 * awaitTermination waits only a very short time.
 */
package ch.miretec.ilp.base.g;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ThreadPool {
    private static Logger logger = Logger.getLogger(BaseTask.class);
	private ThreadPoolExecutor mExecutor;
	private final BlockingQueue<Runnable> workQueue;
	private List<Future<?>> futures = new ArrayList<>();

    private int corePoolSize = 2; // number of initial threads created
    private int maxPoolSize = 5; // number of maximum threads created
    private long keepAliveNanos = 1000L; // time in nanoseconds to keep threads alive when all the tasks are done

	public ThreadPool(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
        // ThreadPoolExecutor rejects a core size above the maximum, so the core is capped; e.g.
        // maxPoolSize 1 gives core 1, and 5 keeps core 2.
        corePoolSize = Math.min(this.maxPoolSize, corePoolSize);
		workQueue = new ArrayBlockingQueue<>(10);
        createExecutor(maxPoolSize);
	}

    public ThreadPool() {
        this(5); // at most 5 threads
    }

    protected void createExecutor(int maxPoolSize) {
        // When the ten-slot queue is full and all threads are busy, CallerRunsPolicy runs the task
        // on the submitting thread instead of rejecting it.
        mExecutor = new ThreadPoolExecutor(corePoolSize, this.maxPoolSize, keepAliveNanos, TimeUnit.NANOSECONDS, workQueue,
                new ThreadPoolExecutor.CallerRunsPolicy());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void cancelAll() {
		BlockingQueue<Runnable> queue = mExecutor.getQueue();
		queue.clear();
		for (Future<?> future : futures) {
			// Passing true interrupts tasks that are already running, not just those still
			// waiting.
			future.cancel(true);
		}
		futures.clear();
	}
	public void awaitTermination() throws InterruptedException {
		// Waits at most 100 microseconds and does not shut the executor down first.
		mExecutor.awaitTermination(100L, TimeUnit.MICROSECONDS);
	}
	public void submit(RunnableTask task) {
		Future<?> future = mExecutor.submit(task);
		futures.add(future);
	}
}
