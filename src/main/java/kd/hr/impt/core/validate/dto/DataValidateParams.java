/*
 * Carries the settings and per-entity lookup data shared while validating one import: template
 * object, required fields, the base-data cache container, data-rule expressions, phone and email
 * formatting fields, date and time range fields, unique keys, fields without permission and column
 * index maps. Most per-entity maps are filled through set methods taking an entity number and are
 * created on the first such call; the other maps are replaced as a whole. Apart from
 * getNonFieldPermMap, the per-entity getters read their map directly, so each must be filled
 * before it is read or a NullPointerException results. Only isDeleteTemplate is fixed at
 * construction.
 */
package kd.hr.impt.core.validate.dto;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.hr.impt.core.init.ImportStart;

public class DataValidateParams {

    /**
     * Set only by the constructor; there is no setter.
     */
    private final boolean isDeleteTemplate;
    /**
     * Defaults to false until setSerialModel is called.
     */
    private boolean serialModel;//串行模式
    private DynamicObject tpl;  //导入模板缓存
    /**
     * key=实体number
     * value=该实体的必填字段
     */
    private Map<String, List<IDataEntityProperty>>  entity2MustFillInFields;
    private BaseDataContainer baseDataContainer;  //资料验证关联查询缓存
    /**
     * Rows are entity numbers and columns permission statuses; the table must be set before
     * getEntity2DataRuleScript is used.
     */
    private Table<String, String, BOSExpression> entity2DataRuleScript;// 数据规则和表达式映射<实体.number, 权限状态,bosexpression>
    //电话、电邮格式化字段处理 <开发实体，字段集合>
    private Map<String,List<String>> needFormatTelFields, needFormatEmailFields;
    //日期时间区间批量校验字段
    private Map<String,Map<String,String>> dateRangeFields,timeRangeFields;
    /**
     * Null until setCountryToAreaCode is called.
     */
    private  Map<String,String> countryToAreaCode;
    //基础资料控制维度
    private Map<String, Boolean> isBaseDataCtrlMap = new HashMap<>();
    //唯一字段校验
    private Map<String, List<String>> uniqueKeyFieldsMap;
    //无字段权限的字段
    private Map<String, Set<String>> nonFieldPermMap;

    //<实体Number,Map<excel列index,字段Number>>
    private Map<String, Map<String,String>> cellIndexOfEntities;
    /**
     * Keyed by entity number like cellIndexOfEntities and filled the same way, as a whole map.
     */
    private Map<String, Map<String,String>> cellNameIndexOfEntities;
    /**
     * Null until setImportStart is called.
     */
    private  ImportStart importStart;
    //默认不包含禁用数据
    private boolean allowDisableData = false;

    //自定义校验参数
    private Object customParam;

    /**
     * Every other field starts as null or false, except isBaseDataCtrlMap, which starts as an
     * empty map.
     */
    public DataValidateParams(boolean isDeleteTemplate){
        this.isDeleteTemplate = isDeleteTemplate;
    }

    /**
     * Requires setCellIndexOfEntities first; returns null for an entity number that is not in the
     * map.
     */
    public Map<String, String> getCellIndexOfEntities(String entityNum) {
        return cellIndexOfEntities.get(entityNum);
    }

    public void setCellIndexOfEntities(Map<String, Map<String, String>> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    public Map<String, String> getCellNameIndexOfEntities(String entityNum) {
        return cellNameIndexOfEntities.get(entityNum);
    }

    public void setCellNameIndexOfEntities(Map<String, Map<String, String>> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }


    public boolean isDeleteTemplate() {
        return isDeleteTemplate;
    }

    public Map<String, List<String>> getUniqueKeyFieldsMap() {
        return uniqueKeyFieldsMap;
    }

    public void setUniqueKeyFieldsMap(Map<String, List<String>> uniqueKeyFieldsMap) {
        this.uniqueKeyFieldsMap = uniqueKeyFieldsMap;
    }
    /**
     * Starts as an empty HashMap, so it is null only if the setter was given null.
     */
    public Map<String, Boolean> getIsBaseDataCtrlMap() {
        return isBaseDataCtrlMap;
    }

    public void setIsBaseDataCtrlMap(Map<String, Boolean> isBaseDataCtrlMap) {
        this.isBaseDataCtrlMap = isBaseDataCtrlMap;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public boolean isSerialModel() {
        return serialModel;
    }
    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public List<String> getNeedFormatTelFields(String entityNum) {
        return needFormatTelFields.get(entityNum);
    }

    /**
     * Replaces any earlier list for the same entity and creates the map on the first call.
     */
    public void setNeedFormatTelFields(String entityNum,List<String> needFormatTelFields) {
        if (this.needFormatTelFields == null)
            this.needFormatTelFields = new HashMap<>();
        this.needFormatTelFields.put(entityNum,needFormatTelFields);
    }

    public List<String> getNeedFormatEmailFields(String entityNum) {
        return needFormatEmailFields.get(entityNum);
    }

    public void setNeedFormatEmailFields(String entityNum,List<String> needFormatEmailFields) {
        if (this.needFormatEmailFields == null)
            this.needFormatEmailFields = new HashMap<>();
        this.needFormatEmailFields.put(entityNum,needFormatEmailFields);
    }

    /**
     * Returns null when the table has no expression for this entity and permission status.
     */
    public BOSExpression getEntity2DataRuleScript(String entityNum,String permissionStatus) {
        return this.entity2DataRuleScript.get(entityNum,permissionStatus);
    }

    public void setEntity2DataRuleScript(Table<String, String, BOSExpression> entity2DataRuleScript) {
        this.entity2DataRuleScript = entity2DataRuleScript;
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    /**
     * Returns a new empty set when nothing has been set yet, but null once the map exists and this
     * entity has no entry; for example, after setNonFieldPermMap("a", s), asking for "b" returns
     * null.
     */
    public Set<String> getNonFieldPermMap(String entityNum) {
        if (nonFieldPermMap == null)
            return new HashSet<>();
        return nonFieldPermMap.get(entityNum);
    }

    public void setNonFieldPermMap(String entityNum,Set<String> nonFieldPermMap) {
        if (this.nonFieldPermMap == null)
            this.nonFieldPermMap = new HashMap<>();
        this.nonFieldPermMap.put(entityNum,nonFieldPermMap);
    }

    /**
     * Requires at least one earlier setDateRangeFields call, for any entity.
     */
    public Map<String, String> getDateRangeFields(String entityNum) {
        return dateRangeFields.get(entityNum);
    }

    public void setDateRangeFields(String entityNum, Map<String, String> dateRangeFields) {
        if (this.dateRangeFields == null)
            this.dateRangeFields = new HashMap<>();
        this.dateRangeFields.put(entityNum,dateRangeFields);
    }

    public Map<String, String> getTimeRangeFields(String entityNum) {
        return timeRangeFields.get(entityNum);
    }

    /**
     * Same lazy creation as setDateRangeFields; the two maps are filled independently.
     */
    public void setTimeRangeFields(String entityNum, Map<String, String> timeRangeFields) {
        if (this.timeRangeFields == null) {
            this.timeRangeFields = new HashMap<>();
        }
        this.timeRangeFields.put(entityNum, timeRangeFields);
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public void setImportStart(ImportStart importStart) {
        this.importStart = importStart;
    }

    /**
     * Passed through unchanged, with no type checks here.
     */
    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    /**
     * Defaults to false; this flag is stored separately from the allowDisableData flag in
     * BaseDataWrapping.
     */
    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

}
