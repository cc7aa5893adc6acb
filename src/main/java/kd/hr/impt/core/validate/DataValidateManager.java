/*
 * Runs as one worker of an import pipeline: it takes parsed bill batches from the parser queue,
 * validates them on child tasks and puts the bills that pass onto the out queue. call() first
 * builds one form view per template entity and frees the save dispatcher. It then gathers, once,
 * into dataValidateParams the data every validator reads: mandatory fields, control formats, data
 * rule scripts, field permissions, unique keys, base-data control flags and plugin handlers. The
 * loop waits for thread capacity, takes up to 1000 bills, removes repeats and submits a task that
 * runs validators in enum order and drops bills whose rows carry errors. Import context counters
 * are adjusted at each stage, so dropped or failed bills are still counted as finished.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.SaveOpDispatcher;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ValidatorUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * 数据校验管理者：从解析队列获取数据、校验、放入out队列
 */
public class DataValidateManager extends ImportWorker {
    private static final Log LOGGER = LogFactory.getLog(DataValidateManager.class);
    /**
     * Set once, when the first batch holding at least one bill arrives; it stays null if no bill
     * is ever read.
     */
    private Date validateStartTime;
    /**
     * Suggests how many child tasks may run at once; canSubmitTask compares its suggestion with
     * childThreadMonitor.
     */
    private ValidateDataFlowSuggester suggester;
    private int workerMaxThread;
    /**
     * Built once in beforeValidate, before any task is submitted, and handed to every inner
     * validator; its base-data container is later published to the import context.
     */
    private DataValidateParams dataValidateParams;
    private RepeatDataValidator repeatDataValidator;
    /**
     * Plugin handlers from the beforeInitValidator event, keyed by the built-in step they attach
     * to; null until beforeValidate runs, and also null if the plugin sets none.
     */
    private MultiValueMap<ValidatorEnum,AbstractValidateHandler> customValidateHandlers = null;

    /**
     * Reads from importStart's parser queue and writes to outQueue; workerMaxThread is kept for
     * the suggester and for the final end() call.
     */
    public DataValidateManager(ImportStart importStart, ImportQueue<ImportBillData> outQueue, int workerMaxThread) {
        super(DataValidateManager.class.getSimpleName(), importStart, importStart.getPaserQueue(), outQueue, workerMaxThread);
        this.workerMaxThread = workerMaxThread;
        this.repeatDataValidator = new RepeatDataValidator(importStart);
        this.suggester = new ValidateDataFlowSuggester(importStart, this.workerMaxThread, outQueue);
    }

    public Date getValidateStartTime() {
        return validateStartTime;
    }

    public ValidateDataFlowSuggester getSuggester() {
        return suggester;
    }

    /**
     * Runs on the worker's own thread and drives the whole stage: setup, then one submitted task
     * per batch until the import stops or the input ends.
     */
    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        MethodUtil.syncRequestTraceId(importContext.getRc());
        LOGGER.info("DataValidateManager_started.");
        try {
            //初始化所有实体的FormView
            importContext.setFormIdEntityFormViewMap(initEntityAllFormView(importContext.getTpl()));

            //释放空白实体对象信号量，使保存调度器可以继续
            SaveOpDispatcher saveOpDispatcher = (SaveOpDispatcher) (importStart.getWorkers().get(SaveOpDispatcher.class.getSimpleName()));
            // Released only after the form view map is stored on the context, so the save
            // dispatcher can continue with the views already in place.
            saveOpDispatcher.getEntityBlankDynamicObjectSemaphore().release();
            //获取校验需要的数据，只初始化一次
            LOGGER.info("DataValidateManager_beforeValidate");
            // Must finish before any task is submitted, because each task reads dataValidateParams
            // and customValidateHandlers.
            beforeValidate();

            // 循环取数并提交校验任务
            while (!importStart.isStoped() && !isEnd) {
                try {
                    // When there is no free capacity, canSubmitTask has already slept 500 ms, so
                    // continue only rechecks the stop flags and the capacity.
                    if (!canSubmitTask()) {
                        continue;
                    }
                    List<ImportBillData> batchData = super.getBatchData(1000);
                    LOGGER.info("processInNormalModel_batchDataCount=" + batchData.size());
                    // Bill count before repeat removal; for example, items counting 3 and 2 bills
                    // give 5.
                    AtomicInteger countInit = new AtomicInteger();
                    batchData.forEach(item -> {
                        countInit.getAndAdd(ImportUtil.statisticsBillCount(item));
                    });
                    if (validateStartTime == null && countInit.get() > 0) {
                        validateStartTime = new Date();
                    }
                    // Repeat removal runs on this thread, one batch at a time, before the batch is
                    // handed to a child task.
                    repeatDataValidate(batchData, importContext, countInit);
                    submitTask(batchData, importContext, countInit);
                } catch (Throwable e) {
                    // A failure in one iteration is logged and written to the import error log,
                    // and the main thread is interrupted; the loop condition is then checked
                    // again.
                    LOGGER.error(e);
                    importStart.writeErrorLog(e);
                    interruptMainThread();
                }
            }
            // Reached only when the loop exits without an outer exception; hands the thread cap to
            // the inherited end step.
            super.end(workerMaxThread);
        } catch (Throwable exception) {
            LOGGER.error("DataValidateManager-call() error:", exception);
            importStart.writeErrorLog(exception);
            super.interruptMainThread();
        }
        // Elapsed time is recorded whether setup succeeded or failed.
        importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        return null;
    }


    /**
     * Creates one form view for the main entity and one for each entityrelation entry, keyed by
     * entity id; a related entity whose id equals an earlier key replaces that view.
     */
    private Map<String, IFormView> initEntityAllFormView(DynamicObject tpl) {
        long start = System.currentTimeMillis();
        String mainEntityId = tpl.getString("entity.id");
        IFormView mainEntityFormView = HIESUtil.createEntityFormView(mainEntityId);
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
        // Sized for all relations plus the main entity.
        Map<String, IFormView> formIdEntityFormViewMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
        formIdEntityFormViewMap.put(mainEntityId, mainEntityFormView);
        for (DynamicObject child : entityrelation) {
            String formid = child.getString("rentity.id");
            IFormView entityFormView = HIESUtil.createEntityFormView(formid);
            formIdEntityFormViewMap.put(formid, entityFormView);
        }
        importStart.getMonitor().addExpenseStatistics("initEntityAllFormView", System.currentTimeMillis() - start, true);
        return formIdEntityFormViewMap;
    }

    /**
     * Fills dataValidateParams and customValidateHandlers from the template, the entity metadata
     * and the plugin event; call() runs it once.
     */
    private void beforeValidate() {
        ImportContext importContext = importStart.getImportContext();
        DynamicObject tplDy = importContext.getTpl();
        String importType = tplDy.getString("importtype");
        // Delete templates skip field-level preparation (mandatory fields, control formats, field
        // permissions) but still get data rule scripts, base-data control flags and unique keys.
        boolean isDeleteTemplate = "delete".equals(importType);
        String mainEntity = tplDy.getString("entity.number");

        Map<String, Boolean> isBaseDataCtrlMap = new HashMap<>();
        DynamicObjectCollection fieldEntryCollection = tplDy.getDynamicObjectCollection("tpltreeentryentity");
        this.dataValidateParams = new DataValidateParams(isDeleteTemplate);
        dataValidateParams.setSerialModel(importContext.isSerialModel());
        dataValidateParams.setBaseDataContainer(new BaseDataContainer());
        this.dataValidateParams.setImportStart(importStart);
        this.dataValidateParams.setTpl(tplDy);
        this.dataValidateParams.setCellIndexOfEntities(importContext.getCellIndexOfEntities());
        this.dataValidateParams.setCellNameIndexOfEntities(importContext.getCellNameIndexOfEntities());
        this.dataValidateParams.setAllowDisableData(importContext.getSysParam().getBoolean("importdisable"));

        LOGGER.info("DataValidateManager_isDeleteTemplate:{}", isDeleteTemplate);

        if (!isDeleteTemplate) {
            //获取所有实体字段对象，减少字段获取次数
            Map<String, Map<String, IDataEntityProperty>> allFieldsOfEntities = Maps.newHashMapWithExpectedSize(16);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntity);
            allFieldsOfEntities.put(mainEntity, mainType.getAllFields());
            tplDy.getDynamicObjectCollection("entityrelation").forEach(dy -> {
                String entityId = dy.getString("rentity.number");
                MainEntityType realEntityType = EntityMetadataCache.getDataEntityType(entityId);
                allFieldsOfEntities.put(entityId, realEntityType.getAllFields());
            });
            // Keeps template fields flagged as field, mandatory and imported, grouped by
            // childentity. Each is resolved through allFieldsOfEntities, so an unknown entity or
            // field number gives a null list element rather than an error. For example, mandatory
            // entries "name" and "code" under entity A give A -> [name property, code property].
            Map<String, List<IDataEntityProperty>> entityToFields = fieldEntryCollection.stream().filter(field -> {
                return field.getBoolean("isfield")
                        && field.getBoolean("ismustinput") && field.getBoolean("isimport");
            }).collect(Collectors.groupingBy(dy -> {
                return dy.getString("childentity");
            }, Collectors.mapping(field -> allFieldsOfEntities.getOrDefault(field.getString("childentity"), new HashMap<String, IDataEntityProperty>())
                    .get(field.getString("fieldnumber")), Collectors.toList())));
            this.dataValidateParams.setEntity2MustFillInFields(entityToFields);

            this.dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());
            Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
            // For each form view, scans the root control's items and records, per form id, which
            // fields are telephone, email, date range or time range controls, so validators know
            // which values to format or check.
            formIdEntityFormViewMap.forEach((k, v) -> {
                List<String> allTelephoneControls = new ArrayList<>();
                List<String> allEmailControls = new ArrayList<>();
                Map<String, String> allDateRangeControls = new HashMap<>();
                Map<String, String> allTimeRangeControls = new HashMap<>();

                List<Control> contains = ((FormRoot)formIdEntityFormViewMap.get(k).getRootControl()).getItems();
                //获得所有电话、邮箱、日期范围、时间范围控件
                ValidatorUtils.getControlsFromContains(contains, allTelephoneControls, allEmailControls, allDateRangeControls, allTimeRangeControls);
                this.dataValidateParams.setNeedFormatTelFields(k, allTelephoneControls);
                this.dataValidateParams.setNeedFormatEmailFields(k, allEmailControls);
                this.dataValidateParams.setDateRangeFields(k, allDateRangeControls);
                this.dataValidateParams.setTimeRangeFields(k, allTimeRangeControls);
            });
        }
        //权限校验相关，准备数据范围校验使用的BOSExpression
        String permissionStatus = DataValidateServiceHelper.getPermissionStatus(importType);
        // Row key is the entity form id, column key is the permission status, and the value is
        // that entity's data rule expression.
        Table<String, String, BOSExpression> entityToDataRuleScript = HashBasedTable.create();
        String mainFormId = importStart.getImportContext().getMainFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(mainFormId);
        putDataRuleScript(importType, permissionStatus, entityToDataRuleScript, mainFormId, entityType.getAppId());
        if (!isDeleteTemplate) {
            putFieldControlRules(mainFormId, entityType);
        }

        // Same rule and permission preparation for each related entity as for the main one.
        tplDy.getDynamicObjectCollection("entityrelation").forEach(dy -> {
            String entityId = dy.getString("rentity.number");
            MainEntityType realEntityType = EntityMetadataCache.getDataEntityType(entityId);
            putDataRuleScript(importType, permissionStatus, entityToDataRuleScript, entityId, realEntityType.getAppId());
            if (!isDeleteTemplate) {
                putFieldControlRules(entityId, realEntityType);
            }
        });
        this.dataValidateParams.setEntity2DataRuleScript(entityToDataRuleScript);

        // Base-data control flag per entity number, for the main entity and each related entity.
        isBaseDataCtrlMap.put(mainEntity, BaseDataServiceHelper.checkBaseDataCtrl(mainEntity));
        DynamicObjectCollection entityRelationCollection = tplDy.getDynamicObjectCollection("entityrelation");
        for(DynamicObject dynamicObject : entityRelationCollection){
            String relationEntityNum = dynamicObject.getString("rentity.number");
            isBaseDataCtrlMap.put(relationEntityNum, BaseDataServiceHelper.checkBaseDataCtrl(relationEntityNum));
        }
        this.dataValidateParams.setUniqueKeyFieldsMap(getUniqueKeyFieldsMap());
        this.dataValidateParams.setIsBaseDataCtrlMap(isBaseDataCtrlMap);

        // Plugins may register custom handlers on the event args; they are read back after the
        // event has fired.
        BeforeInitValidatorEventArgs beforeInitValidatorEventArgs = new BeforeInitValidatorEventArgs(importStart.getImportContext());
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeInitValidator", beforeInitValidatorEventArgs);
        customValidateHandlers = beforeInitValidatorEventArgs.getAbstractValidateHandler();
        // Sorted once here, before any batch task starts, so that the tasks only read these lists.
        customValidateHandlers.values().forEach(handlers -> handlers.sort(Comparator.comparing(AbstractValidateHandler::getValidatorOrderEnum)));
        LOGGER.info("DataValidateManager.beforeValidate()_end");
    }

    /**
     * Stores the data rule expression for the import type's permission status. For "updateandnew"
     * (case ignored) it also stores one under a second fixed permission key, so that both the
     * new-record and the update paths of such an import have a rule.
     */
    private void putDataRuleScript(String importType, String permissionStatus,
                                   Table<String, String, BOSExpression> entityToDataRuleScript,
                                   String entityFormId, String appId) {
        LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_before,permissionStatus:{},entityFormId:{},appId:{}", permissionStatus, entityFormId, appId);
        BOSExpression bosExpression = DataValidateServiceHelper.getDataRuleScript(permissionStatus, entityFormId, appId);
        entityToDataRuleScript.put(entityFormId, permissionStatus, bosExpression);
        LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_new,entityFormId:{},bosExpression:{}", entityFormId, bosExpression.toString());
        if (importType.equalsIgnoreCase("updateandnew")) {
            bosExpression = DataValidateServiceHelper.getDataRuleScript("4715a0df000000ac", entityFormId, appId);
            entityToDataRuleScript.put(entityFormId, "4715a0df000000ac", bosExpression);
            LOGGER.info("DataValidateManager_getDataRuleScript()_permissionStatus_modify,entityFormId:{},bosExpression:{}", entityFormId, bosExpression.toString());
        }
    }

    /**
     * Records the fields that the entity's app does not let the user edit; a null set leaves no
     * entry for that entity.
     */
    private void putFieldControlRules(String entityFormId, MainEntityType baseEntityType) {
        //获取不可编辑字段
        Set<String> nonFieldPermSet = DataValidateServiceHelper.getFieldControlRules(baseEntityType.getAppId(), entityFormId);
        LOGGER.info("DataValidateManager_getFieldControlRules(),appId:{},entityFormId:{},nonFieldPermSet:{}", baseEntityType.getAppId(), entityFormId, nonFieldPermSet);
        if (nonFieldPermSet != null) {
            this.dataValidateParams.setNonFieldPermMap(entityFormId, nonFieldPermSet);
        }
    }

    /**
     * Refreshes the suggestion and then compares it with the running child tasks. With a
     * suggestion of 4 and 4 running, it sleeps 500 ms and returns false; with 3 running it returns
     * true. An interrupt during the sleep is logged and not rethrown.
     */
    private boolean canSubmitTask() {
        suggester.runDataFlowSuggest();
        if (suggester.getSuggestThreads() <= childThreadMonitor.get()) {
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
            return false;
        }
        return true;
    }

    private void repeatDataValidate(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit) {
        // Skipped only when the option is Boolean TRUE; a string "true" does not turn the check
        // off.
        Object disableRepeatDataValidator = importContext.getExtOption().get("disableRepeatDataValidator");
        if (!Boolean.TRUE.equals(disableRepeatDataValidator)) {
            // The validator may shrink batchData in place; the drop is counted as finished, so 5
            // bills before and 3 after adds 2.
            repeatDataValidator.validate(batchData, importContext.getImportLog());
            AtomicInteger afterRepeatDataValidatorcount = new AtomicInteger();
            batchData.forEach(item -> {
                afterRepeatDataValidatorcount.getAndAdd(ImportUtil.statisticsBillCount(item));
            });
            importContext.addFinishedBillCount(countInit.get() - afterRepeatDataValidatorcount.get());
        }
    }

    /**
     * Runs validation of one batch as a child task with a time limit and keeps the shared counters
     * consistent on every exit path.
     */
    private void submitTask(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit) {
        String taskName = getClass().getSimpleName() + "_task";
        super.submitWithTimeOut(() -> {
            long start = System.currentTimeMillis();
            // Turns off cached loading of referenced base data before this task validates
            // anything.
            CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
            AtomicInteger beforeDataValidatorCount = new AtomicInteger();
            try {
                // Incremented inside try and decremented in finally, so with canSubmitTask it
                // bounds how many tasks run at once.
                childThreadMonitor.getAndIncrement();
                // The child thread gets the request trace id of the import so its logs join the
                // same trace.
                MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
                // Counts bills as handed to the task, after repeat removal, so a failure marks
                // exactly these as finished.
                batchData.forEach(item -> {
                    beforeDataValidatorCount.getAndAdd(ImportUtil.statisticsBillCount(item));
                });
                List<ImportBillData> billDataList = handleBatchData(batchData);
                validatePutToOutQueue(billDataList);
            } catch (Throwable e) {
                // On any failure the whole batch gets an exception row log and all its bills count
                // as finished; nothing reaches the out queue.
                LOGGER.error("DataValidateManager-processInNormalModel(),error:", e);
                importStart.writeErrorLog(e);
                ImportUtil.writeExceptionRowLog(batchData, importStart, e);
                importContext.addFinishedBillCount(beforeDataValidatorCount.get());
                return null;
            } finally {
                // Validate progress adds countInit, the count before repeat removal, whatever the
                // outcome; the inherited semaphore is released on every exit.
                importStart.getImportContext().addFinishedValidateBillCount(countInit.get());
                long spense = System.currentTimeMillis() - start;
                importStart.getMonitor().addExpenseStatistics(taskName, spense, false);
                childThreadMonitor.getAndDecrement();
                childThreadSemaphore.release();
            }
            return null;
        });
    }

    // 校验ImportBillData对象
    protected List<ImportBillData> handleBatchData(List<ImportBillData> billDataList) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        //自定义扩展点支持
        BeforeValidateEventArgs beforeValidateEventArgs = new BeforeValidateEventArgs(importStart.getImportContext(), billDataList);
        // Plugins see and may change the same list before any validator runs.
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeValidate", beforeValidateEventArgs);
        // Steps are sorted by getOrder on each call, so enum declaration order has no effect.
        List<ValidatorEnum> toSort = Lists.newArrayList(ValidatorEnum.values());
        toSort.sort(Comparator.comparing(ValidatorEnum::getOrder));
        for (ValidatorEnum validator : toSort) {
            AbstractValidateHandler validateHandler = null;
            List<AbstractValidateHandler> list = new LinkedList<>();
            // The built-in handler is made by reflection with a no-argument constructor; a blank
            // class name gives a step that has only custom handlers.
            if (!StringUtils.isBlank(validator.getClassName())) {
                Class<?> validatorClass = Class.forName(validator.getClassName());
                validateHandler = (AbstractValidateHandler) validatorClass.newInstance();
            }
            //整合自定义校验扩展
            if (Objects.nonNull(customValidateHandlers) && Objects.nonNull(customValidateHandlers.get(validator))) {
                List<AbstractValidateHandler> tempList = customValidateHandlers.get(validator);
                boolean allReplaceOrIgnore = tempList.stream().allMatch(x -> (ValidatorOrderEnum.REPLACE == x.getValidatorOrderEnum() || ValidatorOrderEnum.IGNORE == x.getValidatorOrderEnum()));
                if (!allReplaceOrIgnore && Objects.nonNull(validateHandler)) {
                    list.add(validateHandler);
                }
                list.addAll(tempList);
            } else if (Objects.nonNull(validateHandler)) {
                list.add(validateHandler);
            }
            // Once the import is stopped, each remaining handler returns at once, though the loop
            // over steps still finishes.
            list.forEach(validatorTemp -> {
                if (importStart.isStoped()) {
                    return;
                }
                long start = System.currentTimeMillis();
                // Inner handlers get dataValidateParams before validating and run whatever their
                // order value; other handlers run unless IGNORE. Time is recorded for each
                // handler, including skipped ones.
                if (validatorTemp instanceof InnerValidateHandler) {
                    InnerValidateHandler handler = (InnerValidateHandler) validatorTemp;
                    handler.setCustomParams(dataValidateParams);
                    validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
                } else if (validatorTemp.getValidatorOrderEnum() != ValidatorOrderEnum.IGNORE) {
                    validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
                }
                long spense = System.currentTimeMillis() - start;
                String simpleName = validatorTemp.getClass().getSimpleName();
                LOGGER.info(simpleName + "_validator_end.cost=" + spense);
                importStart.getMonitor().addExpenseStatistics(simpleName, spense, false);
            });
        }
        // Returns the same list it received, possibly changed in place by plugins or validators.
        return billDataList;
    }

    /**
     * Fires afterValidate, publishes the base-data container to the context, drops bills with row
     * errors and queues the rest.
     */
    protected void validatePutToOutQueue(List<ImportBillData> dataList) {
        AfterValidateEventArgs args = new AfterValidateEventArgs(importStart.getImportContext(), dataList);
        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterValidate", args);

        //通过校验的行，再进行一次过滤，把没有通过校验的数据删除
        getImportStart().getImportContext().setBaseDataContainer(this.dataValidateParams.getBaseDataContainer());
        // Errors are keyed by sheet name, then by row index.
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = getImportStart().getImportContext().getImportLog().getRowErrors();
        List<ImportBillData> collect = dataList.stream().filter(billData -> {
            // 删掉ImportBillData对象的baseDataJson字段
            billData.clearBaseDataJson();

            ConcurrentHashMap<Integer, ImportRowErrorLog> errLogMap = rowErrors.get(billData.getSheetName());
            if (errLogMap == null) {
                return true;
            }
            // A bill fails if any error row lies in startIndex..endIndex inclusive; rows 10-12
            // with an error at row 12 fail, while an error at row 13 has no effect.
            Enumeration<Integer> keys = errLogMap.keys();
            while (keys.hasMoreElements()) {
                Integer row = keys.nextElement();
                if (billData.getStartIndex() <= row && billData.getEndIndex() >= row) {
                    // Only when the context needs MEMS relations are the relation values of the
                    // failed bill recorded.
                    if (importStart.getImportContext().isNeedRelationInStoreForMEMS()) {
                        addEntityFailedValue(billData);
                    }
                    // A failed bill counts as finished, since it will not reach the save stage.
                    this.importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(billData));
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        // Only a non-empty list is queued, and each passed bill adds to the validate-success
        // count.
        if (collect.size() > 0) {
            super.putToOutQueue(collect);
            collect.forEach(item -> {
                int count = ImportUtil.statisticsBillCount(item);
                importStart.getImportContext().addSuccessedValidateBillCount(count);
            });
        }
    }

    /**
     * Records the relation field values of a failed bill per sheet; the inner map works as a set,
     * with placeholder objects as values.
     */
    private void addEntityFailedValue(ImportBillData billData) {
        ConcurrentHashMap<String, Map<Object, Object>> fieldVaues = this.dataValidateParams.getBaseDataContainer().getValidateFailedBillDataFieldVaues();
        Map<Object, Object> fieldValueMap = fieldVaues.computeIfAbsent(billData.getSheetName(), val -> new ConcurrentHashMap<>(16));
        String mainEntityId = importStart.getImportContext().getTpl().getString("entity.id");
        //记录校验失败单据的关联字段值
        String field = importStart.getImportContext().getEntityRelationField().get(billData.getMainEntityId());

        if (StringUtils.isNotEmpty(field)) {
            String[] split = StringUtils.split(field, ",");
            JSONObject obj = billData.getData().getJSONObject(billData.getMainEntityId());
            //主实体单据记录所有关联字段的值，否则只记录第一个关联字段的值
            if (mainEntityId.equalsIgnoreCase(billData.getMainEntityId())) {
                for (String fd : split) {
                    Object fieldValue = ImportUtil.getBillDataValue(fd, obj);
                    if (fieldValue != null) {
                        fieldValueMap.put(fieldValue, new Object());
                    }
                }
            } else {
                Object fieldValue = ImportUtil.getBillDataValue(split[0], obj);
                if (fieldValue != null) {
                    fieldValueMap.put(fieldValue, new Object());
                }
            }

        }
    }

    /**
     * Splits each comma-separated unique value per entity into a list of field names;
     * StringUtils.split drops empty tokens, so "a,,b" gives [a, b].
     */
    private Map<String, List<String>> getUniqueKeyFieldsMap() {
        ImportContext importContext = importStart.getImportContext();
        Map<String, List<String>> uniqueKeyFieldsMap = Maps.newHashMapWithExpectedSize(importContext.getEntityIdToUniqueValMap().size());
        for (Iterator<Map.Entry<String, String>> iterator = importContext.getEntityIdToUniqueValMap().entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> next = iterator.next();
            String[] split = StringUtils.split(next.getValue(), ",");
            uniqueKeyFieldsMap.put(next.getKey(), Arrays.asList(split));
        }
        return uniqueKeyFieldsMap;
    }

}
