/*
 * Converts one batch of import bill data into entity objects and submits them through one
 * operation call per group, recording success and finished counts on the shared import context.
 * call() converts the batch with the dispatcher's blank template, builds maps from primary key to
 * source bill and to row-index info, fires the AfterConvertDynamicObjects plugin event, then hands
 * the returned groups to callOp. callOp runs each group through beforeCallOperation, the local
 * operation invocation and afterCallOperation, and logs failed rows. The constructor raises
 * dataCanStopFlag, and call() releases the dispatcher's semaphore when it ends.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.hr.hbp.business.service.entity.operate.imp.HRMPOperationServiceImpl;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;

/**
 * 线程任务类，实现Callable接口，数据转换
 */
public class CallSingleOperationTask implements Callable<Object>{
    private static Log log = LogFactory.getLog(CallSingleOperationTask.class);
    private ImportStart importStart;
    private List<ImportBillData> tempBilldatas;
    private String sheetName;
    /**
     * Maps each bill's primary key to row-index info from ImportUtil.getEntryRowIndex, used to tie
     * operation errors back to sheet rows.
     */
    private Map<Object,Map<String,Object>> idMapRowIndex;
    /**
     * Maps each bill's primary key to its source bill, used to pick the bills that match a group's
     * objects.
     */
    private Map<Object,ImportBillData> idAndbillDataMap;
    /**
     * Raised on entering call() and lowered in its finally block, so it counts tasks currently
     * running.
     */
    private AtomicInteger childThreadMonitor;
    private AtomicInteger dataCanStopFlag;
    private String formId;
    private SaveOpDispatcher dispatcher;
    
    
    /**
    * 构造函数
    * @param tempBilldatas
    * @param importStart
    */
    public CallSingleOperationTask(List<ImportBillData> tempBilldatas,ImportStart importStart
    		,String formId,SaveOpDispatcher dispatcher,AtomicInteger childThreadMonitor,AtomicInteger dataCanStopFlag) {
    	this.childThreadMonitor = childThreadMonitor;
    	this.dataCanStopFlag = dataCanStopFlag;
    	// Raised here rather than in call(), so the count also covers tasks created but not yet
    	// started.
    	this.dataCanStopFlag.getAndIncrement();
		this.tempBilldatas = tempBilldatas;
		// The batch must not be empty, since get(0) fails on an empty list; the first bill's sheet
		// name is used for the whole batch.
		this.sheetName = tempBilldatas.get(0).getSheetName();
	    this.importStart = importStart;
	    this.formId = formId;
	    this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
    	childThreadMonitor.getAndIncrement();
    	long start = System.currentTimeMillis();
    	// Copies the import's request trace id onto this worker thread so its logs join the
    	// request.
    	MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(CallSingleOperationTask.class.getSimpleName() +"_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);//Disable referenced basedata cache
        ImportContext importContext = importStart.getImportContext();
        try {
        	dispatcher.getImportStart().getMonitor().addOtherListData(CallSingleOperationTask.class.getSimpleName()+"_received", tempBilldatas.size());
        	// Blank template registered on the dispatcher for this form; its property collection
        	// also drives the row-index lookup below.
        	DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(formId);
        	DataConvertDynamicObject convert = new DataConvertDynamicObject(importStart,dispatcher);
			log.info("before_convert.toDynamicObject_count="+tempBilldatas.size());
			DynamicObject[] dynamicObjects = convert.toDynamicObject(tempBilldatas,null, blankDynamicObject);
			log.info("after_convert.toDynamicObject_count="+dynamicObjects.length);
			idAndbillDataMap = initIdAndbillDataMap(tempBilldatas);
			idMapRowIndex = initIdMapRowIndex(tempBilldatas, blankDynamicObject.getDynamicObjectType().getProperties());
			// With nothing converted, the whole batch is counted finished with no successes and
			// the flag is lowered here because callOp never runs; finally still releases the
			// semaphore.
			if (null == dynamicObjects || dynamicObjects.length == 0) {
				log.warn("convert.toDynamicObject_failed.count="+tempBilldatas.size());
				importContext.addFinishedBillCount(tempBilldatas.size());
				this.dataCanStopFlag.getAndDecrement();
				return null;
			}
        	// Business-unit base data gets its use-org field filled before plugins see the
        	// objects.
        	if(ImportServiceHelper.isBuBaseData(this.formId)) {
        		ImportServiceHelper.setUseOrgFieldValue(dynamicObjects);
	        }
			AfterConvertDynamicObjectsEventArgs args =  new AfterConvertDynamicObjectsEventArgs();
			args.setImportBillDatas(this.tempBilldatas);
			// All objects go under one group named "default"; a plugin may replace or split this
			// map, so callOp iterates whatever groups come back.
			Map<String,DynamicObject[]> groupDys = Maps.newHashMapWithExpectedSize(1);
			groupDys.put("default", dynamicObjects);
			args.setDynamicObjects(groupDys);
			HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects", args);
			this.callOp(args.getDynamicObjects());
        }catch (Throwable e) {
            importStart.getImportContext().addFinishedBillCount(tempBilldatas.size());
            log.error(CallSingleOperationTask.class.getSimpleName() +"_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
            this.dataCanStopFlag.getAndDecrement();
        }finally{
        	long elapsed = System.currentTimeMillis()-start;
        	importStart.getMonitor().addExpenseStatistics(CallSingleOperationTask.class.getSimpleName(),elapsed, false);
        	childThreadMonitor.getAndDecrement();
        	dispatcher.getChildThreadSemaphore().release();
        }
		return null;
    }
    
    
    /**
     * 调用操作，获取每个操作的处理结果
     * @param groupDys
     */
	private void callOp(Map<String,DynamicObject[]> groupDys) {
		ImportContext importContext = importStart.getImportContext();
		String extParam = (String)importContext.getExtOption().get("extParam");
		String submitOP = (String) importStart.getImportContext().getExtOption().get("submitOP");
    	OperateOption operateOption = importContext.getOpParam();
		// Position of the current group, 1-based, compared against the group count to find the
		// last one.
		int index = 1;
		for(Map.Entry<String, DynamicObject[]> next : groupDys.entrySet()) {
    		DynamicObject[] dynamicObjects = next.getValue();
    		long start1 = System.currentTimeMillis();
    		List<ImportBillData> relateBilldatas = null;
    		try {
    			// Lowers the flag once, when the last group starts. With 3 groups index runs 1, 2,
    			// 3 and only the third pass decrements.
    			if(index >= groupDys.size()) {
    				this.dataCanStopFlag.getAndDecrement();
    			}
    			index++;
    			relateBilldatas = getRelateBilldatas(dynamicObjects);
				// Row-index info limited to this group's keys, passed to writeOperationResultLog.
				Map<Object,Map<String,Object>> subIdMapRowIndex = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
				for(DynamicObject dy : dynamicObjects) {
					subIdMapRowIndex.put(dy.getPkValue(), idMapRowIndex.get(dy.getPkValue()));
				}
    			log.info("dynamicObjects_localInvokeOperation_subIdMapRowIndex.size="+subIdMapRowIndex.size());
    			BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(importContext);
    			args.setGroupName(next.getKey());
    			args.setImportBillDatas(relateBilldatas);
    			args.setDynamicObjects(dynamicObjects);
    			Map<String,String> submitOPMap = Maps.newHashMapWithExpectedSize(1);
    			// Seeded from the local submitOP, which holds the value a plugin returned for the
    			// previous group, so such a change carries into later groups.
    			submitOPMap.put(formId, submitOP);
    			args.setSubmitOPs(submitOPMap);
        		Map<String,OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(1);
        		operateOptionMap.put(formId, importContext.getOpParam().copy());
        		args.setOperateOptions(operateOptionMap);
        		HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation", args);
        		// The operation number and option used are those left in the maps after the plugin
        		// event.
        		operateOption = args.getOperateOptions().get(formId);
    			submitOP = args.getSubmitOPs().get(formId);
    			OperationResult result = null;
    			HRMPOperationServiceImpl im = new HRMPOperationServiceImpl(formId);
    			log.info("localInvokeOperation_dynamicObjects.size="+dynamicObjects.length);
    			operateOption.setVariableValue("extParam", extParam);
    			// Once the import is stopped, this group and any later ones return without being
    			// counted finished.
    			if(!importStart.isStoped()) {
    				result = im.localInvokeOperation(submitOP, dynamicObjects, operateOption);
    				AfterCallOperationEventArgs args2 = new AfterCallOperationEventArgs(importContext);
    				args2.setResult(result);
    				HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation", args2);
    				result = args2.getResult();
    			}else {
    				return;
    			}
    			long spense = System.currentTimeMillis()-start1;
    			// Elapsed time is fed both to the dispatcher's suggester and to the monitor.
    			dispatcher.getSuggester().addExpenseTimes(spense);
    			importStart.getMonitor().addExpenseStatistics("callOp", spense, false);
    			// Successes are counted from the result's success primary keys.
    			importContext.addSuccessedBillCount(result.getSuccessPkIds().size());
    			// Only a failed result writes per-row messages, located through subIdMapRowIndex.
    			if(!result.isSuccess()) {
    				ImportUtil.writeOperationResultLog(result, subIdMapRowIndex, dynamicObjects, importStart,sheetName);
    			}
    			// Every object of the group counts as finished, whatever the outcome.
    			importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
    			
    		}catch (Throwable e) {
        		// A failure affects only this group; it is logged against the group's bills and
        		// the loop moves on.
        		importStart.getImportContext().addFinishedBillCount(dynamicObjects.length);
        		log.error(CallSingleOperationTask.class.getSimpleName() +"_exception.", e);
                importStart.writeErrorLog(e);
                ImportUtil.writeExceptionRowLog(relateBilldatas, importStart, e);
			}
    	}
	}
	
	
	/**
	 * Returns the source bill for each object in the same order; an entry is null when a key has
	 * no bill in idAndbillDataMap.
	 */
	private List<ImportBillData> getRelateBilldatas(DynamicObject[] dynamicObjects) {
		List<ImportBillData> subBilldatas = new ArrayList<>(dynamicObjects.length);
		for(DynamicObject dy : dynamicObjects) {
			subBilldatas.add(idAndbillDataMap.get(dy.getPkValue()));
		}
		return subBilldatas;
	}
	
	
	
	/**
	 * For each bill, its main-entity JSON and start and end indexes are passed to
	 * getEntryRowIndex, keyed by primary key; a repeated key keeps the later bill's entry.
	 */
	private Map<Object,Map<String,Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas
			,DataEntityPropertyCollection properties) {
		Map<Object,Map<String,Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
		for(int i=0;i<tempBilldatas.size();i++) {
			ImportBillData data = tempBilldatas.get(i);
			JSONObject obj = (JSONObject)(data.getData().get(data.getMainEntityId()));
			map.put(data.getPkId(), ImportUtil.getEntryRowIndex(data.getStartIndex(), data.getEndIndex(),obj,properties));
		}
		return map;
	}
	
	/**
	 * Keyed by primary key; when two bills share a key the later one wins.
	 */
	private Map<Object,ImportBillData> initIdAndbillDataMap(List<ImportBillData> tempBilldatas){
		Map<Object,ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
		tempBilldatas.forEach(item->{
			idAndbillDataMap.put(item.getPkId(), item);
		});
		return idAndbillDataMap;
	}


}
