/*
 * Describes one base-data field being imported and turns the values read for it into query
 * filters. The constructor records whether the field is an IQueryProp and, for those, adds number
 * and name columns to the caller's selectFields set, under "person." for two specific entity ids.
 * Callers register one condition map per import value with putWhere. getQFiltrs then builds a
 * filter only for values not yet cached in a BaseDataContainer and appends ImportServiceHelper's
 * default filters. The built filter is kept in basicQFilter, so conditions added or cached after
 * the first build are ignored until setBasicQFilter replaces it.
 */
package kd.hr.impt.core.validate.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.hr.impt.business.ImportServiceHelper;

public class BaseDataWrapping {
   private final IBasedataField prop;
   //主实体类型
   private MainEntityType mainEntityType;
   private String baseDataEntityNum;
   private boolean isBaseDataCtrl = false;
   private boolean isHRPersonProp = false;// 判断是否为HR专有控件(员工和任职)
   private boolean allowDisableData = false;
   private Set<Object> useOrgValue;
   private String useOrgEntityNum;

   /**
    * Key is the import value; each value maps field names to the values that must match, and a
    * "$bdSplit" entry is skipped when filters are built.
    */
   private Map<Object, Map<String,Object>> whereMap = new HashMap<>();
   private List<Map<String, Object>> sourceCondition = new LinkedList<>();  //每个条件一个map
   //查询基础资料时的选择字段
   private Set<String> selectFields;

   private QFilter basicQFilter;
   private String entryPropName;


    /**
     * The given selectFields set is modified in place, so for IQueryProp fields it must be a
     * mutable, non-null set.
     */
    public BaseDataWrapping(IBasedataField prop,Set<String> selectFields){
       this.prop = prop;
       //判断是否HR专有控件，员工和任职
       if (prop instanceof IQueryProp) {
           this.isHRPersonProp = true;
       }
       this.selectFields = selectFields;
       if (prop instanceof IQueryProp){
           String baseEntityId = prop.getBaseEntityId();
           // For these two entities number and name are read through the person reference,
           // matching the prefix getHRControlQueryKey adds to filter keys.
           if("hrpi_depempf7query".equals(baseEntityId) || "hrpi_employeef7query".equals(baseEntityId)){
               selectFields.add("person.number");
               selectFields.add("person.name");
           } else{
               selectFields.add("number");
               selectFields.add("name");
           }
       }
    }

    public void putWhere(Object key,JSONObject jsonObject){
        // Round-trips the JSON object through its string form into a plain Map, so later changes
        // to jsonObject do not reach the stored condition; a repeated key replaces the earlier
        // condition.
        whereMap.put(key, JSON.parseObject(jsonObject.toJSONString(),Map.class));
    }

    public IBasedataField getProp() {
        return prop;
    }
    public Map<Object, Map<String,Object>> getWhereMap() {
        return whereMap;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getBaseDataEntityNum() {
        return baseDataEntityNum;
    }

    public void setBaseDataEntityNum(String baseDataEntityNum) {
        this.baseDataEntityNum = baseDataEntityNum;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }
    public boolean isBaseDataCtrl() {
        return isBaseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        isBaseDataCtrl = baseDataCtrl;
    }
    public Set<Object> getUseOrgValue() {
        return useOrgValue;
    }

    /**
     * Adds to the set instead of replacing, creating it on first call; getUseOrgValue stays null
     * until then.
     */
    public void setUseOrgValue(Object useOrgValue) {
        if (this.useOrgValue == null)
            this.useOrgValue = new HashSet<>();
        this.useOrgValue.add(useOrgValue);
    }

    public String getUseOrgEntityNum() {
        return useOrgEntityNum;
    }

    public void setUseOrgEntityNum(String useOrgEntityNum) {
        this.useOrgEntityNum = useOrgEntityNum;
    }
    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    /**
     * Returns null when there is nothing to query, that is when whereMap is empty or every value
     * is already cached, so callers must handle null.
     */
    public QFilter[] getQFiltrs(BaseDataContainer baseDataContainer) {
        List<QFilter> qFilters = new ArrayList<>();
        //主查询条件
        QFilter qFilter = getBasicQFilter(baseDataContainer);
        if (qFilter == null){
            return null;
        }
        qFilters.add(qFilter);
        //其余条件
        List<QFilter> defaultQFilter = ImportServiceHelper.getDefaultQFilter(prop.getBaseEntityId(), allowDisableData);
        if (defaultQFilter.size() > 0) {
            qFilters.addAll(defaultQFilter);
        }
        return qFilters.toArray(new QFilter[0]);
    }
    /**
     * 构建基础资料查询过滤条件,从baseDataWrapping.whereMap获取
     */
    private QFilter buildBasicQFilter(BaseDataContainer baseDataContainer) {
        // Each uncached whereMap entry becomes an AND of equality clauses, and entries are joined
        // by OR. Example: {"A01": {number: "A01"}, "B02": {number: "B02", name: "X"}} with nothing
        // cached gives (number = A01) OR (number = B02 AND name = X).
        QFilter qFilter = null,qFilterTemp;
        for (Map.Entry<Object,Map<String,Object>> entry:whereMap.entrySet()){
            qFilterTemp = null;
            //需要判断基础资料缓存，若存在，则不在导入数据库里面再查询一次
            if (baseDataContainer.getBaseDataDy(getBaseDataEntityNum(),entry.getKey())==null){
                for (Map.Entry<String,Object> entryTemp:entry.getValue().entrySet()){
                    String key = entryTemp.getKey();
                    if ("$bdSplit".equals(key))
                        continue;
                    key = getHRControlQueryKey(key);

                    Object val = entryTemp.getValue();
                    // When the import value is a Long, each condition value must be a digit string
                    // and is parsed to match, for example "1001" becomes 1001L.
                    if (entry.getKey() instanceof Long)
                        val = Long.parseLong((String) entryTemp.getValue());
                    if(qFilterTemp == null){
                        qFilterTemp = new QFilter(key,"=", val);
                    }else{
                        qFilterTemp.and(new QFilter(key,"=", val));
                    }
                }
                qFilter = qFilter == null ? qFilterTemp : qFilter.or(qFilterTemp);
            }
        }
        return qFilter;
    }

    /**
     * hr asst 查询参数key的变化
     * @param key where条件子句
     */
    public String getHRControlQueryKey(String key){
        // Example: for the two person-query entities "number" becomes "person.number", while "id"
        // or "ID" stays unchanged; keys of other fields are never changed.
        if (prop instanceof IQueryProp){
            String baseEntityId = prop.getBaseEntityId();
            if(("hrpi_depempf7query".equals(baseEntityId) || "hrpi_employeef7query".equals(baseEntityId)) && !key.equalsIgnoreCase("id")){
                    key = "person." + key;//是数据库字段，需要人员关联字段(导入的number、name都在person字段下)，而不是前端代码逻辑
            }
        }
        return key;
    }

    /**
     * 过滤BD的参照权限
     */
    public QFilter getBDRefPermQFilters(){
        // 部门权限   基础数据参照
        return ServiceFactory.getService(PermissionService.class).
                getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                        this.mainEntityType.getAppId(),
                        this.mainEntityType.getName(),
                        this.prop.getName(),
                        "47150e89000000ac");

    }


    public QFilter getBasicQFilter(BaseDataContainer baseDataContainer) {
        // A null result is not kept, so the build is retried on the next call.
        if (this.basicQFilter == null){
            this.basicQFilter  = buildBasicQFilter(baseDataContainer);
        }
        return this.basicQFilter;
    }

    /**
     * Passing null forces getBasicQFilter to rebuild from whereMap on its next call.
     */
    public void setBasicQFilter(QFilter basicQFilter) {
        this.basicQFilter = basicQFilter;
    }

    public String getEntryPropName() {
        return entryPropName;
    }

    public void setEntryPropName(String entryPropName) {
        this.entryPropName = entryPropName;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public boolean isHRPersonProp() {
        return isHRPersonProp;
    }
}
