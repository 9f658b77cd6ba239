package com.prisator;

import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Worker thread sharing one request queue with others: it takes the items in turn and runs each
 * one (execute). The running item is kept in currentTask so the owner can time it out. An active
 * DefaultEventHandler taken from the queue is the stop marker and ends the worker.
 */
public class QueueWorker extends Thread {
	final LinkedList queue;
	Logger logger;
	public volatile RowSetHandler currentTask = null;

	public QueueWorker(LinkedList queue, Logger logger) {
		this.queue = queue;
		this.logger = logger;
	}

	@Override
	public void run() {
		Boolean stopRequested = false;
		while (!stopRequested) {
			RowSetHandler item = null;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait(1000);
					} catch (InterruptedException e) {
					}
				}
				item = (RowSetHandler) queue.removeFirst();
			}
			if (item instanceof DefaultEventHandler && item.isActive()) {
				stopRequested = true;
			} else {
				// Runs outside the lock so other workers can take items meanwhile.
				currentTask = item;
				try {
					item.execute();
				} catch (Throwable t) {
					ExceptionFormatter.logTrace(t, logger);
				}
				currentTask = null;
			}
		}
	}
}
