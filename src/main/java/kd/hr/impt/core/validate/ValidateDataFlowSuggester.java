/*
 * Suggests how many child tasks a stage may run at once: the maximum, lowered to one while the
 * next stage's queue is already long, so validated bills do not pile up before saving.
 */
package kd.hr.impt.core.validate;

import java.util.concurrent.atomic.AtomicLong;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.init.ImportStart;

public class ValidateDataFlowSuggester {
    private static final int MAX_WAITING_BILLS = 5000;
    private final ImportStart importStart;
    private final int maxThreads;
    private final ImportQueue<ImportBillData> outQueue;
    private volatile int suggestThreads;
    private final AtomicLong expenseTimes = new AtomicLong();
    private final AtomicLong expenseCount = new AtomicLong();

    public ValidateDataFlowSuggester(ImportStart importStart, int maxThreads, ImportQueue<ImportBillData> outQueue) {
        this.importStart = importStart;
        this.maxThreads = Math.max(1, maxThreads);
        this.outQueue = outQueue;
        this.suggestThreads = this.maxThreads;
    }

    public void runDataFlowSuggest() {
        suggestThreads = outQueue != null && outQueue.size() > MAX_WAITING_BILLS ? 1 : maxThreads;
    }

    public int getSuggestThreads() {
        return suggestThreads;
    }

    public void addExpenseTimes(long millis) {
        expenseTimes.addAndGet(millis);
        expenseCount.incrementAndGet();
    }

    /** Average time of one recorded call in ms, 0 before any. */
    public long getAverageExpense() {
        long count = expenseCount.get();
        return count == 0 ? 0 : expenseTimes.get() / count;
    }

    public ImportStart getImportStart() {
        return importStart;
    }
}
