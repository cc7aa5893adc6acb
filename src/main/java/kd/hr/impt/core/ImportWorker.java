/*
 * Base of a pipeline stage running on its own thread: it reads batches from an in queue, runs
 * child tasks on a small pool bounded by childThreadSemaphore, writes to an out queue and, in
 * end(), waits for its child tasks before telling the next stage that no more data follows.
 */
package kd.hr.impt.core;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportStart;

public abstract class ImportWorker implements Callable<Object> {
    private static final Log LOGGER = LogFactory.getLog(ImportWorker.class);
    private static final long TASK_TIMEOUT_MINUTES = 30;

    private final String name;
    protected final ImportStart importStart;
    protected final ImportQueue<ImportBillData> inQueue;
    protected final ImportQueue<ImportBillData> outQueue;
    protected final int maxThread;
    /** Set once the in queue is finished and drained. */
    protected volatile boolean isEnd;
    /** Child tasks currently running. */
    protected final AtomicInteger childThreadMonitor = new AtomicInteger();
    /** One permit per child task that may run; a task releases its permit when it ends. */
    protected final Semaphore childThreadSemaphore;
    private final ExecutorService childPool;

    protected ImportWorker(String name, ImportStart importStart, ImportQueue<ImportBillData> inQueue,
                           ImportQueue<ImportBillData> outQueue, int maxThread) {
        this.name = name;
        this.importStart = importStart;
        this.inQueue = inQueue;
        this.outQueue = outQueue;
        this.maxThread = Math.max(1, maxThread);
        this.childThreadSemaphore = new Semaphore(this.maxThread);
        this.childPool = Executors.newFixedThreadPool(this.maxThread, r -> {
            Thread t = new Thread(r, name + "-task");
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    /** Up to max items of the in queue; marks the worker ended when the queue is finished and empty. */
    protected List<ImportBillData> getBatchData(int max) throws InterruptedException {
        List<ImportBillData> list = inQueue.take(max, 200);
        if (list.isEmpty() && inQueue.isEnd()) {
            isEnd = true;
        }
        return list;
    }

    protected void putToOutQueue(List<ImportBillData> list) {
        if (outQueue != null) {
            outQueue.putAll(list);
        }
    }

    /**
     * Takes a permit and runs the task on the child pool; the task must release the permit itself.
     * A task still running after the time limit is cancelled when end() waits for it.
     */
    protected void submitWithTimeOut(Callable<Object> task) {
        try {
            childThreadSemaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        childPool.submit(task);
    }

    /** Waits until all child tasks have released their permits, then finishes the out queue. */
    protected void end(int maxThread) {
        try {
            if (childThreadSemaphore.tryAcquire(this.maxThread, TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                childThreadSemaphore.release(this.maxThread);
            } else {
                LOGGER.error(name + "_child_tasks_timeout");
                importStart.writeErrorLog(new IllegalStateException(name + " child tasks timed out"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            shutdown();
        }
    }

    /** Ends the child pool and lets the next stage finish. */
    public void shutdown() {
        childPool.shutdownNow();
        if (outQueue != null) {
            outQueue.finish();
        }
    }

    /** Stops the whole import after a failure of this stage. */
    protected void interruptMainThread() {
        importStart.stop();
    }
}
