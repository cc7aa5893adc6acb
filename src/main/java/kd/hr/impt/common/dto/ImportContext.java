/*
 * State shared by all stages of one import run: the template and its field configuration, the
 * plug-ins, options, column maps of the parsed sheets, the log and the progress counters.
 * ImportStart fills it before the workers start; the workers only read it, apart from the
 * counters, the form views and the base-data container.
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * Shared fields come in three kinds: atomic counters, ConcurrentHashMaps and a volatile container
 * reference are safe under concurrent use. The remaining maps are plain HashMaps that their
 * setters replace as a whole.
 */
public class ImportContext {
    private DynamicObject tpl;
    private DynamicObject sysParam;
    private String mainFormId;
    /**
     * Defaults to an empty list, and setPlugins turns null into an empty list, so callers can
     * iterate without a null check.
     */
    private List<HRImportPlugin> plugins = new ArrayList<>();
    /**
     * Final and created with the context, so there is one log per run and no setter can swap it.
     */
    private final ImportLog importLog = new ImportLog();
    /**
     * Captured from RequestContext.get() on the thread that constructs the context. getRc then
     * returns that request context on whatever thread calls it, until setRc replaces it.
     */
    private RequestContext rc = RequestContext.get();
    /**
     * A fresh OperateOption for each context, so option changes in one run don't reach another.
     */
    private OperateOption opParam = OperateOption.create();
    private boolean serialModel;
    private boolean needRelationInStoreForMEMS;
    /** Options of the run: extParam, submitOP, disableRepeatDataValidator, callopStandExpense ... */
    private final Map<String, Object> extOption = new ConcurrentHashMap<>();
    /**
     * Being a ConcurrentHashMap, like extOption, it throws NullPointerException on a null key or
     * null value.
     */
    private final Map<String, Object> customParams = new ConcurrentHashMap<>();
    /** entity number -> (level-one field key -> template field row of tpltreeentryentity). */
    private Map<String, Map<String, DynamicObject>> tplFieldConfig = new HashMap<>();
    /** entity number -> (base data field -> {"number": prop, "name": prop, ...} of the referenced entity). */
    private Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = new HashMap<>();
    /** entity number -> (column letter -> field key of row 3). */
    private Map<String, Map<String, String>> cellIndexOfEntities = new HashMap<>();
    /** entity number -> (column letter -> column title of row 2). */
    private Map<String, Map<String, String>> cellNameIndexOfEntities = new HashMap<>();
    /** entity number -> comma separated unique key fields. */
    private Map<String, String> entityIdToUniqueValMap = new HashMap<>();
    /** entity number -> comma separated relation fields (multi-entity templates). */
    private Map<String, String> entityRelationField = new HashMap<>();
    /**
     * Form id to form view. The setter stores the given map, which may be null, in place of the
     * empty default.
     */
    private Map<String, IFormView> formIdEntityFormViewMap = new HashMap<>();
    /**
     * Volatile makes a container set by one thread visible to others that read it afterwards. This
     * covers the reference only, not the container's contents.
     */
    private volatile BaseDataContainer baseDataContainer;

    /**
     * All six counters start at 0. Adds are atomic, so concurrent increments are not lost. There
     * is no setter or reset, so they keep their values for the context's lifetime.
     */
    private final AtomicInteger totalBillCount = new AtomicInteger();
    private final AtomicInteger finishedBillCount = new AtomicInteger();
    private final AtomicInteger successedBillCount = new AtomicInteger();
    private final AtomicInteger finishedValidateBillCount = new AtomicInteger();
    private final AtomicInteger successedValidateBillCount = new AtomicInteger();
    /**
     * Counts sheet rows rather than bills, since one bill can span several rows.
     */
    private final AtomicInteger totalRowCount = new AtomicInteger();

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public DynamicObject getSysParam() {
        return sysParam;
    }

    public void setSysParam(DynamicObject sysParam) {
        this.sysParam = sysParam;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public List<HRImportPlugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<HRImportPlugin> plugins) {
        this.plugins = plugins == null ? new ArrayList<>() : plugins;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public OperateOption getOpParam() {
        return opParam;
    }

    public void setOpParam(OperateOption opParam) {
        this.opParam = opParam;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public boolean isNeedRelationInStoreForMEMS() {
        return needRelationInStoreForMEMS;
    }

    public void setNeedRelationInStoreForMEMS(boolean needRelationInStoreForMEMS) {
        this.needRelationInStoreForMEMS = needRelationInStoreForMEMS;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public String getExtParam() {
        // Returns null when "extParam" is absent, and throws ClassCastException if a non-String
        // was stored under that key.
        return (String) extOption.get("extParam");
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
        return tplFieldConfig;
    }

    public void setTplFieldConfig(Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        // Like the other map setters, it stores the caller's map itself, replacing the default.
        // Callers that keep a reference share it with this context.
        this.tplFieldConfig = tplFieldConfig;
    }

    public Map<String, Map<String, Map<String, Object>>> getEntityBdFieldMainPropName() {
        return entityBdFieldMainPropName;
    }

    public void setEntityBdFieldMainPropName(Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName) {
        this.entityBdFieldMainPropName = entityBdFieldMainPropName;
    }

    public Map<String, Map<String, String>> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public void setCellIndexOfEntities(Map<String, Map<String, String>> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    public Map<String, Map<String, String>> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    public void setCellNameIndexOfEntities(Map<String, Map<String, String>> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    public Map<String, String> getEntityRelationField() {
        return entityRelationField;
    }

    public void setEntityRelationField(Map<String, String> entityRelationField) {
        this.entityRelationField = entityRelationField;
    }

    public Map<String, IFormView> getFormIdEntityFormViewMap() {
        return formIdEntityFormViewMap;
    }

    public void setFormIdEntityFormViewMap(Map<String, IFormView> formIdEntityFormViewMap) {
        this.formIdEntityFormViewMap = formIdEntityFormViewMap;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        // Written once by one thread and read by others; see the field's volatile rule.
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Each getter returns a snapshot. Reading several counters one after another while workers run
     * can give values that don't match each other.
     */
    public int getTotalBillCount() {
        return totalBillCount.get();
    }

    public void addTotalBillCount(int count) {
        totalBillCount.addAndGet(count);
    }

    public int getTotalRowCount() {
        return totalRowCount.get();
    }

    public void addTotalRowCount(int count) {
        totalRowCount.addAndGet(count);
    }

    public int getFinishedBillCount() {
        return finishedBillCount.get();
    }

    public void addFinishedBillCount(int count) {
        finishedBillCount.addAndGet(count);
    }

    public int getSuccessedBillCount() {
        return successedBillCount.get();
    }

    public void addSuccessedBillCount(int count) {
        successedBillCount.addAndGet(count);
    }

    public int getFinishedValidateBillCount() {
        return finishedValidateBillCount.get();
    }

    public void addFinishedValidateBillCount(int count) {
        finishedValidateBillCount.addAndGet(count);
    }

    public int getSuccessedValidateBillCount() {
        return successedValidateBillCount.get();
    }

    public void addSuccessedValidateBillCount(int count) {
        successedValidateBillCount.addAndGet(count);
    }
}
