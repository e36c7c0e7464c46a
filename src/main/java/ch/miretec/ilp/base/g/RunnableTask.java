/*
 * Wraps a plain Runnable as a BaseTask so ThreadPool.submit can accept it, and forwards run to it.
 */
package ch.miretec.ilp.base.g;

public class RunnableTask extends BaseTask implements Runnable {
	private Runnable task;

	public RunnableTask(Runnable task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.run();
	}
}
