import java.util.Vector;

/**
 * The portal's HTTP request queue: ServerConfig tasks wait here and
 * QueueWorker threads run them one by one. Two workers: a normal priority
 * one and a high priority one; GET tasks (type 1) go to the high priority
 * worker only.
 */
public final class RequestQueue {
	private final Vector queue = new Vector();
	private final Object lock = new Object();
	private final Vector active = new Vector();
	private boolean running;

	public RequestQueue(GameContext context) {
	}

	/** Starts the workers (once). */
	public final void start() {
		// Only the first call starts the workers; later calls return here, so send() may call
		// start() every time.
		synchronized (lock) {
			if (running) {
				return;
			}
			running = true;
		}
		// The two workers are started outside the lock; one can run a task while the other waits.
		QueueWorker normal = new QueueWorker(this);
		normal.setPriority(Thread.NORM_PRIORITY);
		normal.start();
		QueueWorker high = new QueueWorker(this);
		high.setPriority(Thread.MAX_PRIORITY);
		high.start();
	}

	/** Queues a task; the first idle worker runs it. */
	public final void send(ServerConfig task) {
		start();
		synchronized (lock) {
			queue.addElement(task);
			// notifyAll wakes every thread waiting on lock, not just one.
			lock.notifyAll();
		}
	}

	/** Cancels the waiting tasks and the one being run (its answer is dropped). */
	public final void pause() {
		synchronized (lock) {
			queue.removeAllElements();
			for (int i = 0; i < active.size(); ++i) {
				((ServerConfig) active.elementAt(i)).cancel();
			}
		}
	}

	/** The exchange is over: tasks still waiting are dropped, the one being run finishes. */
	public final void resume() {
		synchronized (lock) {
			queue.removeAllElements();
		}
	}

	/**
	 * Static accessors give other classes the private queue, lock and running flag.
	 */
	static Vector getQueue(RequestQueue q) {
		return q.queue;
	}

	static Object getLock(RequestQueue q) {
		return q.lock;
	}

	static boolean isRunning(RequestQueue q) {
		return q.running;
	}

	static void process(RequestQueue q, ServerConfig task, QueueWorker worker) {
		worker.running = true;
		// active is changed only under lock so that pause() sees the task being run and can cancel
		// it.
		synchronized (q.lock) {
			q.active.addElement(task);
		}
		try {
			task.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Removed after run() even when the task threw, so a finished task is never cancelled
		// later.
		synchronized (q.lock) {
			q.active.removeElement(task);
		}
		worker.running = false;
	}
}
