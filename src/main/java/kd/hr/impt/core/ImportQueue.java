/*
 * Hand-over queue between two import stages. The producer puts items and calls finish() when it
 * has no more; the consumer takes batches and learns from isFinished() that the stream has ended.
 */
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ImportQueue<T> {
    private final String name;
    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private volatile boolean finished;

    public ImportQueue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void put(T item) {
        queue.add(item);
    }

    public void putAll(Collection<T> items) {
        queue.addAll(items);
    }

    /**
     * Waits up to waitMillis for the first item, then drains up to max items. Returns an empty
     * list when nothing arrived in time.
     */
    public List<T> take(int max, long waitMillis) throws InterruptedException {
        List<T> list = new ArrayList<>();
        T first = queue.poll(waitMillis, TimeUnit.MILLISECONDS);
        if (first == null) {
            return list;
        }
        list.add(first);
        queue.drainTo(list, max - 1);
        return list;
    }

    public int size() {
        return queue.size();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Finished and drained: the consumer will get nothing more. */
    public boolean isEnd() {
        return finished && queue.isEmpty();
    }
}
