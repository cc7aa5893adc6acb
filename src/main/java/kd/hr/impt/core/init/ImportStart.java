/*
 * Owner of one import run: the import context, the parser queue, the named workers of the
 * pipeline, the stop flag and a small monitor of timings and counts.
 */
package kd.hr.impt.core.init;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;

public class ImportStart {
    private final ImportContext importContext = new ImportContext();
    private final ImportQueue<ImportBillData> paserQueue = new ImportQueue<>("paserQueue");
    private final Map<String, ImportWorker> workers = new ConcurrentHashMap<>();
    private final Monitor monitor = new Monitor();
    private volatile boolean stoped;

    public ImportContext getImportContext() {
        return importContext;
    }

    public ImportQueue<ImportBillData> getPaserQueue() {
        return paserQueue;
    }

    public Map<String, ImportWorker> getWorkers() {
        return workers;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public boolean isStoped() {
        return stoped;
    }

    public void stop() {
        stoped = true;
    }

    public void writeErrorLog(Throwable e) {
        importContext.getImportLog().addError(e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    /** Elapsed times, counts and cache sizes by name. */
    public static class Monitor {
        private final Map<String, AtomicLong> expense = new ConcurrentHashMap<>();
        private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();

        public void addExpenseStatistics(String name, long millis, boolean once) {
            expense.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(millis);
        }

        public void addOtherListData(String name, long count) {
            counts.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(count);
        }

        public void addTotalCachedCount(String name, long count) {
            counts.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(count);
        }

        public Map<String, AtomicLong> getExpense() {
            return expense;
        }

        public Map<String, AtomicLong> getCounts() {
            return counts;
        }
    }
}
