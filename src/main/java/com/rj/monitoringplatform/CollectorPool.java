/*
 * Runs a fixed pool of QueueWorker threads that all take RowSetHandler tasks from one shared
 * request queue, while finished tasks are gathered in separate result and completed queues that
 * other threads read. loadCollectorSpecificSettings must run before stop or checkTimeouts, since
 * both index workers up to maxConcurrentRequests. Each queue is guarded by synchronizing on the
 * list itself, so every access to a queue must lock that same list.
 */
package com.rj.monitoringplatform;

import com.prisator.DefaultEventHandler;
import com.prisator.QueueWorker;
import com.prisator.RowSetHandler;
import com.rj.serveragent.TargetPeer;

import java.sql.SQLException;
import java.util.LinkedList;

public abstract class CollectorPool extends MonitoringAgent {
    QueueWorker[] workers = null;
    LinkedList requestQueue = new LinkedList();
    LinkedList resultQueue = new LinkedList();
    LinkedList completedQueue = new LinkedList();

    public CollectorPool() {
    }

    @Override
    public void loadCollectorSpecificSettings() {
        // All workers wait on the same requestQueue, which is also the monitor that enqueueRequest
        // notifies.
        workers = new QueueWorker[maxConcurrentRequests];
        for (Integer i = 0; i < maxConcurrentRequests; i++) {
            workers[i] = new QueueWorker(requestQueue, logger);
            workers[i].start();
        }
    }

    @Override
    public void stop() throws InterruptedException {
        synchronized (requestQueue) {
            // One DefaultEventHandler marked active is queued per worker, and each worker is then
            // given up to 10 seconds to finish before stop moves on.
            for (Integer i = 0; i < maxConcurrentRequests; i++) {
                DefaultEventHandler item = new DefaultEventHandler();
                item.setActive(true);
                requestQueue.add(item);
            }
        }
        for (Integer i = 0; i < maxConcurrentRequests; i++) {
            workers[i].join(10000);
        }
    }

    @Override
    public abstract void addMonitoredObject(String item, Boolean fireEvent);

    public void enqueueRequest(RowSetHandler item) {
        synchronized (requestQueue) {
            // Times are reset before queuing so a start or end time from an earlier run is not
            // carried into this one.
            item.clearTimes();
            requestQueue.addLast(item);
            requestQueue.notify();
        }
    }

    public void addResult(RowSetHandler item) {
        synchronized (resultQueue) {
            resultQueue.addLast(item);
        }
    }

    public void addCompleted(RowSetHandler item) {
        synchronized (completedQueue) {
            completedQueue.addLast(item);
        }
    }

    public RowSetHandler pollResult() {
        RowSetHandler retval = null;
        synchronized (resultQueue) {
            if (resultQueue.size() > 0) {
                retval = (RowSetHandler) resultQueue.removeFirst();
            }
        }
        return retval;
    }

    public void removeResult(RowSetHandler item) {
        synchronized (resultQueue) {
            resultQueue.remove(item);
        }
    }

    @Override
    public void checkTimeouts() throws SQLException {
        // A task counts as running when it has a start time and no end time; timeout is in
        // seconds, so a timeout of 30 aborts a task started more than 30000 ms ago. Only tasks a
        // worker currently holds are checked.
        for (Integer i = 0; i < maxConcurrentRequests; i++) {
            RowSetHandler item = workers[i].currentTask;
            if (item != null) {
                Long start = item.getStartTime();
                Long stop = item.getEndTime();
                if (start != null && stop == null) {
                    MonitoringElement element = (MonitoringElement) item;
                    if (System.currentTimeMillis() - start > (element.timeout * 1000)) {
                        // item is timed out.
                        item.abort();
                    }
                }

            }
        }
    }

    public void processItem(SQLMonitoredElement item, long lTimeNow) {
        String msg = item.buildChangeMessage();
        addValidEntry(msg);
        if (sendOnlyChanges == false) {// Extra info is skipped when only changes are sent.
            msg = item.getExtraInfo();
            addValidEntry(msg);
        }
        item.setLastPollTime(lTimeNow);
    }

    @Override
    public Boolean handleCommand(TargetPeer peer, String commandId, String commandArgs) {
        return false;
    }
}
