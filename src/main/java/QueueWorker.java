/**
 * Worker thread that loops while its RequestQueue runs, waiting on the queue's lock until a task
 * is queued. It takes the first task, except that a normal-priority worker facing a type 1 task
 * waits up to 400 ms and retries without removing it. After removing a task it sleeps 100 ms,
 * clears running and passes the task with itself to RequestQueue.process.
 */
final class QueueWorker extends Thread {
	private RequestQueue owner;
	volatile boolean running;

	QueueWorker(RequestQueue owner) {
		this.owner = owner;
		this.running = false;
	}

	public final void run() {
		outer: while (RequestQueue.isRunning(this.owner)) {
			ServerConfig task = null;
			taken: {
				synchronized (RequestQueue.getLock(this.owner)) {
					do {
						if (RequestQueue.getQueue(this.owner).size() != 0) {
							task = (ServerConfig) RequestQueue.getQueue(this.owner)
									.firstElement();
							// normal-priority workers leave type 1 tasks to others
							if (getPriority() == Thread.NORM_PRIORITY && task.getType() == 1) {
								try {
									RequestQueue.getLock(this.owner).wait(400L);
								} catch (InterruptedException e) {
								}
								continue outer;
							}
							RequestQueue.getQueue(this.owner).removeElement(task);
							break taken;
						}
						try {
							RequestQueue.getLock(this.owner).wait();
						} catch (InterruptedException e) {
						}
					} while (RequestQueue.isRunning(this.owner));
					return;
				}
			}

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}

			this.running = false;
			RequestQueue.process(this.owner, task, this);
		}
	}
}
