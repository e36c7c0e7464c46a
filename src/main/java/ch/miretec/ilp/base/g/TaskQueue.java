package ch.miretec.ilp.base.g;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class TaskQueue<T> {
    public interface Listener{
        <T> void onStart(TaskQueue<T> queue);
        <T> void onStop(TaskQueue<T> queue);
    }
    private static Logger logger = Logger.getLogger(TaskQueue.class);
    private boolean running;
    private Listener listener;
    private List<T> items;
    private boolean stopped = false;
    private ThreadPool pool;
    private int maxSize;

    public TaskQueue() {
        this(5);
    }
    public TaskQueue(int poolSize) {
        items = new ArrayList<>(50);
        pool = new ThreadPool(poolSize);
        maxSize = 20;
    }


    /**
     *  Cancels all pending tasks and waits briefly for the running ones.
     */
    public void shutdown() {
        running = true;
        pool.cancelAll();
        try {
            pool.awaitTermination();
        } catch (InterruptedException e) {
            logger.error("Could not wait until All Operations Are finished. " + e.getMessage());
        }
    }

    // ***************************************** UTILS ***********************************************

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }
    // ***************************************** TASKS ***********************************************


    public void execute(Runnable runnable) {
        RunnableTask task = new RunnableTask(runnable);
        running = false;
        pool.submit(task);
    }




    /**
     *  Adds an item to the task queue.
     *
     *  @param item an item which we want to process by the operation managed by this queue.
     */
    public void add(T item) {
            items.add(item);
    }

    /**
     *  Signals that the processing of items in this queue is stopping.
     */
    public void signalStop() {
        notifyStop();

    }


    // ***************************************** SIGNALS AND NOTIFICATIONS ***********************************************

    /**
     *  Notifies the listener, if any, that this queue stops.
     */
    public void notifyStop() {
        Listener current = listener;
        if (current != null)
            current.onStop(this);
    }




    public void signalStart() {
       notifyStart();
    }

    public void notifyStart() {
        Listener current = listener;
        if (current != null)
            current.onStart(this);
    }


    public List<T> getItems() {
        return items;
    }

    /**
     *  @return the running flag of this queue.
     */
    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


}
