/*
 * Save stage of the pipeline: holds one blank object per template entity (released by the
 * validate stage through entityBlankDynamicObjectSemaphore) and runs CallSingleOperationTask
 * per batch of validated bills.
 */
package kd.hr.impt.core.save;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.ValidateDataFlowSuggester;

public class SaveOpDispatcher extends ImportWorker {
    /**
     * It starts with no permits, so call waits at acquire until the validate stage releases one.
     */
    private final Semaphore entityBlankDynamicObjectSemaphore = new Semaphore(0);
    /**
     * Filled in call after the permit, one blank object per form id; it is a concurrent map
     * because this dispatcher is passed to every task.
     */
    private final Map<String, DynamicObject> entityBlankDynamicObject = new ConcurrentHashMap<>();
    private final ValidateDataFlowSuggester suggester;
    /**
     * One counter shared by every task this dispatcher submits.
     */
    private final AtomicInteger dataCanStopFlag = new AtomicInteger();

    public SaveOpDispatcher(ImportStart importStart, ImportQueue<ImportBillData> inQueue, int maxThread) {
        super(SaveOpDispatcher.class.getSimpleName(), importStart, inQueue, null, maxThread);
        this.suggester = new ValidateDataFlowSuggester(importStart, maxThread, null);
    }

    public Semaphore getEntityBlankDynamicObjectSemaphore() {
        return entityBlankDynamicObjectSemaphore;
    }

    public Map<String, DynamicObject> getEntityBlankDynamicObject() {
        return entityBlankDynamicObject;
    }

    public ValidateDataFlowSuggester getSuggester() {
        return suggester;
    }

    @Override
    public Object call() throws Exception {
        // Blocks until a permit is released; with no permit the loop below never starts.
        entityBlankDynamicObjectSemaphore.acquire();
        importStart.getImportContext().getFormIdEntityFormViewMap().keySet()
                .forEach(formId -> entityBlankDynamicObject.put(formId, BusinessDataServiceHelper.newDynamicObject(formId)));
        while (!importStart.isStoped() && !isEnd) {
            // Takes at most 200 bills at a time.
            List<ImportBillData> batch = getBatchData(200);
            if (batch.isEmpty()) {
                // An empty batch just loops again, so the loop keeps polling until data comes,
                // isEnd is set or the import is stopped.
                continue;
            }
            // The first bill's main entity stands for the whole batch.
            String formId = batch.get(0).getMainEntityId();
            submitWithTimeOut(new CallSingleOperationTask(batch, importStart, formId, this, childThreadMonitor, dataCanStopFlag));
        }
        // Reached after a stop or end, with the same thread count the worker was built with.
        end(maxThread);
        return null;
    }
}
