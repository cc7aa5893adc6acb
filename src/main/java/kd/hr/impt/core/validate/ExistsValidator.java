/*
 * Checks that referenced base data values in a batch of imported rows exist and resolve to a
 * single record, and writes the resolved id back into each value's JSON. validate first works out
 * which rows are new, updated or deleted. It then walks the rows to build one BaseDataWrapping per
 * base entity and field. Each wrapping is queried in bulk, with organisation fields first, and the
 * results are cached in the shared BaseDataContainer. A second walk looks each value up in that
 * container, narrows duplicates by permitted main business units or by the use organisation's
 * controlled-data table, and logs values that are missing or ambiguous. The instance fields carry
 * the current row, its main organisation and several caches between these phases, so the walks
 * must run in this order.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.BaseDataWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * @Description 检查引用的基础资料是否存在
 */
public final class ExistsValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(ExistsValidator.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * Row handled by the current walk. It is set in both loops of validate and read by
     * addBaseDataWrap, checkBaseDataExists and setBaseDataF7Json for the row's op type, its sheet
     * position and its accumulated base data JSON. Those methods are therefore only meaningful
     * while a walk is running.
     */
    private ImportBillData curBillData;
    /**
     * Main organisation JSON of the record being checked, set just before iterateCheckBaseData. It
     * is the fallback use organisation when a field's own org property has no value. Because org
     * fields are checked first, it may already carry the resolved id.
     */
    private Object mainOrgValue;
    /**
     * Base entity numbers that BaseDataServiceHelper reported as controlled when their wrapping
     * was built. The check phase uses membership here to decide whether to try the
     * use-organisation permission table and whether to mark the JSON with $useOrgId and
     * $isBaseDataCtrl. Nothing in this class clears it.
     */
    private Set<String> baseDataCtrl = new HashSet<>();
    /**
     * Per-entity cache of the extra select attributes each base data field needs, keyed by entity
     * name and then field name. getF7SelectFields fills it lazily, so MethodUtil is asked once per
     * entity.
     */
    private Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr = new HashMap<>();

    /**
     * The op type is read from the first row only and is treated as the op type of the whole
     * batch.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // Guards the get(0) below: with no rows there is no op type to read and nothing to check.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // 1-校验基础资料是否存在
        // Step 1: 记录基础资料字段
        // <基础资料属性名 BDField wrap对象>
        Map<String, BaseDataWrapping> baseDataWrappingMap = Maps.newHashMapWithExpectedSize(16);

        // Receives the queried records and permission tables in this method and is read back
        // during the check walk.
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();

        // Step 2: 非新增时，分析数据是新增还是更新，并记录已存在的数据
        // 导入数据操作类型，update，new，delete
        String opType = billDataList.get(0).getOpType();
        //根据opType处理DataOpType
        handleDataOpType(billDataList, importLog, baseDataContainer, opType);

        // Delete templates only need the row analysis above. Returning here skips collecting and
        // checking base data, so their value JSON is never filled with resolved ids.
        if (getDataValidateParams().isDeleteTemplate()) {
            return;
        }


        billDataList.forEach(billData -> {
            // Step 3: 遍历每行json，收集基础资料字段
            curBillData = billData;
            // Data keys are entity numbers. Each value is either a JSONArray of records or a
            // single JSONObject, and both shapes are walked from the entity's top-level properties
            // with no entry name.
            curBillData.getData().forEach((key, value) -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(key);
                if (value instanceof JSONArray) {
                    for (Object data : ((JSONArray) value)) {
                        iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), (JSONObject) data, null);
                    }
                } else {
                    iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), (JSONObject) value, null);
                }
            });
        });

        // Step 4:组织优先，先处理组织字段
        Collection<BaseDataWrapping> baseDataWrappingCollection = baseDataWrappingMap.values();
        // 使用流排序，保证组织优先
        List<BaseDataWrapping> sortedWrappings = baseDataWrappingCollection.stream().sorted((o1, o2) ->
                Boolean.compare(!(o1.getProp() instanceof OrgProp), !(o2.getProp() instanceof OrgProp)))
                .collect(Collectors.toList());

        // The comparator negates instanceof OrgProp, so org fields compare as false.
        // Boolean.compare(false, true) is -1, so [plain field A, org field B] becomes [B, A], and
        // the stable sort keeps the remaining wrappings in map order. Org records must be cached
        // first because setControlledBDPermTable looks up use organisations in the container.
        sortedWrappings.forEach(baseDataWrapping -> {
            setControlledBDPermTable(baseDataContainer, baseDataWrapping);

            // Step 6: 批量查询基础资料，并按实际字段属性值分类构成BasedataTable
            queryBaseDataByWrap(billDataList, baseDataContainer, importContext, baseDataWrapping);
        });

        // Step 7: 再次遍历每行json
        billDataList.forEach(billData -> {
            // Second walk: every wrapping has been queried by now, so each value can be matched
            // against the cache.
            curBillData = billData;
            curBillData.getData().forEach(((entity, jsonValue) -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
                if (jsonValue instanceof JSONArray) {
                    for (Object data : (JSONArray) jsonValue) {
                        // Overwritten for every record, and null when the record has no main org
                        // value, so a previous record's organisation never carries over.
                        mainOrgValue = ((JSONObject) data).get(entityType.getMainOrg());
                        iterateCheckBaseData(importLog, entityType.getProperties(), entity, (JSONObject) data, baseDataContainer);
                    }
                } else {
                    mainOrgValue = ((JSONObject) jsonValue).get(entityType.getMainOrg());
                    iterateCheckBaseData(importLog, entityType.getProperties(), entity, (JSONObject) jsonValue, baseDataContainer);
                }
            }));
        });
    }

    /**
     * 执行基础资料数据查询
     *
     * @param billDataList
     * @param baseDataContainer
     * @param importContext
     * @param baseDataWrapping
     */
    private void queryBaseDataByWrap(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer, ImportContext importContext, BaseDataWrapping baseDataWrapping) {

        // A null filter array means there is nothing to query for this wrapping. Its values are
        // later looked up against whatever the container already holds for the base entity.
        QFilter[] qFilters = baseDataWrapping.getQFiltrs(baseDataContainer);
        if (qFilters == null) {
            return;
        }
        //插件逻辑处理，获取过滤条件
        // 封装事件参数
        BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs((String) importContext.getExtOption().get("extParam"),
                importContext.getCustomParams(),
                baseDataWrapping.getMainEntityType().getName(),
                baseDataWrapping.getProp().getName(),
                baseDataWrapping.getBaseDataEntityNum(),
                qFilters,
                baseDataWrapping.getSelectFields());
        // Plugins see the whole batch and the per-record source conditions built by
        // addSourceCondition. Filters they return through getFilters replace the wrapping's own
        // filters before the query runs.
        args.setBillDataList(billDataList);
        args.setSourceCondition(baseDataWrapping.getSourceCondition());
        ImptPluginContext context = new ImptPluginContext();
        context.setImporttype(importContext.getTpl().getString("importtype"));
        args.setContext(context);
        //是否开启导入校验
        args.setImportInvoke(true);
        // 触发事件
        HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(), "beforeQueryRefBd", args);
        // 获取插件逻辑处理后的过滤条件
        qFilters = args.getFilters();



        DataSet resultDataSet;
        String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
        // Query-type fields use the multi-entity query with all select fields as given. The same
        // flag is passed to BusinessDataReader.load below.
        boolean isQueryProp = baseDataWrapping.getProp() instanceof IQueryProp;
        if (isQueryProp) {
            HRBaseServiceHelper hrBaseServiceHelper =
                    new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum());
            // 多实体基础资料ID唯一，字段不存在取不到此字段
            resultDataSet = hrBaseServiceHelper.queryMultiEntityDataSet(String.join(",", baseDataWrapping.getSelectFields()), qFilters, "", false, 0, 0);
        } else {
            // For other fields, only the select fields returned by MethodUtil.filterNotExistField
            // for this base entity are queried.
            Set<String> collect = MethodUtil.filterNotExistField(baseDataWrapping.getSelectFields(), baseDataEntityNum);
            HRBaseServiceHelper hrBaseServiceHelper =
                    new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum());
            resultDataSet = hrBaseServiceHelper.queryDataSet("ExistsValidator_validate()", String.join(",", collect), qFilters);
        }
        // 缓存权限过滤得到的数据
        QFilter bdRefPermQFilters = baseDataWrapping.getBDRefPermQFilters();
        // The permitted ids among the queried values are added to the set of the main entity and
        // base entity pair whenever the wrapping has a reference-permission filter.
        if (bdRefPermQFilters != null) {
            LOGGER.info("ExistsValidator_getBDRefPermQFilters,BaseDataEntityNum:{},BDRefPermQFilters:{}",
                    baseDataWrapping.getBaseDataEntityNum(), bdRefPermQFilters.toString());
            // Filtering runs on a copy, so resultDataSet is still unread when the ids are
            // collected below. The copy is closed once its ids have been taken.
            DataSet dataSet = resultDataSet.copy().filter(bdRefPermQFilters.toString());
            Set<Long> hasPermId = Sets.newHashSetWithExpectedSize(16);
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                hasPermId.add(next.getLong("id"));
            }
            dataSet.close();
            baseDataContainer.addDataRulePermBasedata(baseDataWrapping.getMainEntityType().getName(),
                    baseDataWrapping.getBaseDataEntityNum(), hasPermId);
        }

        // Ids go into a set so each record is loaded once, even if the dataset returns it more
        // than once.
        Set<Object> ids = Sets.newHashSetWithExpectedSize(16);
        while (resultDataSet.hasNext()) {
            Row next = resultDataSet.next();
            // 多实体基础资料ID唯一
            ids.add(next.get("id"));
        }

        // With no matching ids nothing is loaded or cached for this wrapping. resultDataSet is
        // still closed at the end.
        if (ids.size() > 0) {
            // The loaded objects carry only the wrapping's select fields. Any attribute read
            // later, such as the data-rule variables copied in setBaseDataF7Json, must have been
            // added to the select set in addBaseDataWrap.
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(baseDataWrapping.getBaseDataEntityNum(), baseDataWrapping.getSelectFields());
            DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), type, isQueryProp);


            //插件逻辑处理，获取返回值
            AfterQueryRefBdEventArgs args2 = new AfterQueryRefBdEventArgs(
                    (String) importContext.getExtOption().get("extParam"),
                    baseDataWrapping.getBaseDataEntityNum(),
                    dynamicObjects);
            // 触发事件
            HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(), "AfterQueryRefBd", args2);
            // 获取插件处理后的dy
            dynamicObjects = args2.getDatas();


            // AfterQueryRefBd plugins may replace the loaded objects. A null result caches
            // nothing.
            if (dynamicObjects != null) {
                // The template field config and the main-property map must have entries for this
                // entity and field, because they are dereferenced without null checks.
                Map<String, DynamicObject> entityFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig().get(baseDataWrapping.getMainEntityType().getName());
                DynamicObject fieldDy = entityFieldConfig.get(baseDataWrapping.getProp().getName());
                String baseDataFormat = fieldDy.getString("imptattr");
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(baseDataWrapping.getMainEntityType().getName()).get(baseDataWrapping.getProp().getName());
                // Query-type fields add the HR control query key as an extra input to the grouping
                // key. Other fields pass an empty string.
                String customKey = isQueryProp ? baseDataWrapping.getHRControlQueryKey("") : "";

                // Records are grouped by a lookup key that getPutWhereKey builds from each record,
                // and the check phase compares it with the key built from the row value. Two
                // records that share a number such as 001 in two organisations land in one group
                // of two, which the check phase treats as duplicates to narrow.
                Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> getPutWhereKey(dy, customKey, baseDataFormat, bdFieldMainPropName)))
                        .forEach((key, value) -> {
                            baseDataContainer.addBaseDataDy(baseDataWrapping.getBaseDataEntityNum(), key, value);
                            value.forEach(dy -> {
                                // Every id in a group points to the whole group, so for a group of
                                // two, both ids map to the same two-object list. removeErrDy later
                                // trims these entries.
                                baseDataContainer.setBasedataIdTable(baseDataWrapping.getBaseDataEntityNum(), dy.get("id"), value);
                            });
                            getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("basedataIdTable", value.size());
                            getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("BasedataTable", value.size());
                        });
            }
        }
        resultDataSet.close();
    }

    /**
     * Acts only for controlled base data. For each use-org value collected by addBaseDataWrap, it
     * finds the org record cached under the use-org entity. It queries this base entity's ids
     * visible to that org through DataValidateServiceHelper.getBaseDataQFilter and caches them by
     * org id. If no org record or several match, no table is built, and duplicates for that org
     * cannot be narrowed later.
     */
    private void setControlledBDPermTable(BaseDataContainer baseDataContainer, BaseDataWrapping baseDataWrapping) {
        // 获取受控权限组织数据
        if (baseDataWrapping.isBaseDataCtrl()) {
            // 使用组织的集合
            Set<Object> useOrgValueSet =
                    baseDataWrapping.getUseOrgValue();
            LOGGER.info("ExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrgValueSet:{}", baseDataWrapping.getBaseDataEntityNum(), useOrgValueSet);
            if (useOrgValueSet != null && useOrgValueSet.size() != 0) {
                useOrgValueSet.forEach(useOrgValue -> {

                    // 通过使用组织值，去BasedataTable查出对应有且只有一个数据的useOrg
                    List<DynamicObject> useOrgDy = baseDataContainer
                            .getBaseDataDy(baseDataWrapping.getUseOrgEntityNum(),
                                    useOrgValue);
                    // The null check on the existing table makes the query run at most once per
                    // base entity and org id among the wrappings sharing this container.
                    if (useOrgDy != null && useOrgDy.size() == 1
                            && baseDataContainer.getControlledBDPermTable(
                            baseDataWrapping.getBaseDataEntityNum(),
                            useOrgDy.get(0).getLong("id")) == null) {
                        long userOrgId = useOrgDy.get(0).getLong("id");
                        // 通过useOrg的id去查基础资料Id
                        QFilter baseDataQFilter = DataValidateServiceHelper.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), userOrgId);
                        LOGGER.info("ExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},baseDataQFilter:{}", baseDataWrapping.getBaseDataEntityNum(), baseDataQFilter);
                        HRBaseServiceHelper hrBaseServiceHelper =
                                new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum());
                        DynamicObject[] results = hrBaseServiceHelper.queryOriginalArray("id", new QFilter[]{baseDataQFilter});
                        // An empty result is still stored as an empty list.
                        List<Long> collect = Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                        baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), userOrgId, collect);
                        LOGGER.info("ExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},userOrgId:{},results:{}", baseDataWrapping.getBaseDataEntityNum(), userOrgId, collect);
                    }
                });
            }
        }
    }

    /**
     * For batches that are not new, asks ImportServiceHelper which rows already exist, using the
     * compose analysis for MESS templates and the simple one otherwise, and stores the existing
     * records in the container. Rows put in noAdaptBilldatas are logged only for update and
     * delete. Rows in dbRepeatBilldatas are logged for any op type other than new.
     */
    private void handleDataOpType(List<ImportBillData> billDataList, ImportLog importLog, BaseDataContainer baseDataContainer, String opType) {
        if (!"new".equals(opType)) {
            Set<ImportBillData> noAdaptBilldatas = Sets.newHashSetWithExpectedSize(16);
            Set<ImportBillData> dbRepeatBilldatas = Sets.newHashSetWithExpectedSize(16);
            String entitytype = getDataValidateParams().getTpl().getString("entitytype");
            Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
            Map<Object, DynamicObject> existsDysMap;
            if ("MESS".equals(entitytype)) {
                existsDysMap = ImportServiceHelper.analysisComposeDataNewOrUpdate(billDataList, tplFieldConfig, getDataValidateParams().getUniqueKeyFieldsMap()
                        , noAdaptBilldatas, dbRepeatBilldatas, getDataValidateParams().isSerialModel(), getDataValidateParams().getImportStart());
            } else {
                existsDysMap = ImportServiceHelper.analysisSimpleDataNewOrUpdate(billDataList, tplFieldConfig, getDataValidateParams().getUniqueKeyFieldsMap()
                        , noAdaptBilldatas, dbRepeatBilldatas, getDataValidateParams().isSerialModel(), getDataValidateParams().getImportStart());
            }
            baseDataContainer.addExistsEntityDyMap(existsDysMap);

            boolean deleteTemplate = getDataValidateParams().isDeleteTemplate();

            if ("update".equals(opType) || "delete".equals(opType)) {
                // A delete template switches the row log to type 18, otherwise type 8. The 19/9
                // pair below follows the same switch.
                int type = deleteTemplate ? 18 : 8;
                noAdaptBilldatas.forEach(item -> {
                    DataValidateServiceHelper.writeRowErrorLog(type, importLog, item.getSheetName(), item.getStartIndex(), item.getEndIndex(), item.getStartIndex());
                });
            }

            int type = deleteTemplate ? 19 : 9;

            dbRepeatBilldatas.forEach(item -> {
                DataValidateServiceHelper.writeRowErrorLog(type, importLog, item.getSheetName(), item.getStartIndex(), item.getEndIndex(), item.getStartIndex());
            });
        }
    }

    /**
     * Recursive collector. A single base data value is added directly, each element of a multi
     * base data array is added separately, and entry arrays recurse with the entry's item
     * properties and the entry's name. Properties whose JSON value is null are skipped, so empty
     * columns never create a wrapping.
     */
    private void iterateBaseDataProp(Map<String, BaseDataWrapping> baseDataWrappingMap, MainEntityType entityType,
                                     DataEntityPropertyCollection properties, JSONObject dataJson,
                                     String entryPropName) {
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (dataJson.get(propName) == null) {
                continue;
            }
            if (property instanceof BasedataProp) {
                // The enclosing record JSON (the entry row for entry fields) is passed along so
                // the wrapping can read that record's org fields and keep it as a source
                // condition.
                addBaseDataWrap(baseDataWrappingMap, dataJson, dataJson.getJSONObject(propName), entityType, property, entryPropName);
            } else if (property instanceof MulBasedataProp) {
                dataJson.getJSONArray(propName).forEach(
                        dataTemp -> {
                            addBaseDataWrap(baseDataWrappingMap, dataJson, (JSONObject) dataTemp, entityType, property, entryPropName);
                        });
            } else if (property instanceof EntryProp) {
                dataJson.getJSONArray(propName).forEach(
                        entryData -> {
                            iterateBaseDataProp(baseDataWrappingMap, entityType, ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(),
                                    ((JSONObject) entryData), propName);
                        });
            }
        }
    }

    /**
     * Checks in two passes over the same properties, org fields first. Resolving an org writes its
     * id into that org's JSON object. The later non-org checks read that id back through the
     * field's org property or mainOrgValue when choosing the use organisation. Entry rows recurse
     * and get the same ordering within each entry.
     */
    private void iterateCheckBaseData(ImportLog importLog, DataEntityPropertyCollection properties,
                                      String entityNumber, JSONObject data, BaseDataContainer baseDataContainer) {
        for (IDataEntityProperty property : properties) {
            if (property instanceof OrgProp) {
                checkBaseData(importLog, entityNumber, data, baseDataContainer, property);
            }
        }
        for (IDataEntityProperty prop : properties) {
            if (!(prop instanceof OrgProp)) {
                checkBaseData(importLog, entityNumber, data, baseDataContainer, prop);
            }
        }
    }

    /**
     * Dispatches on property type. A null value is skipped for all three kinds, and other property
     * types are ignored.
     */
    private void checkBaseData(ImportLog importLog, String entityNumber, JSONObject data, BaseDataContainer baseDataContainer, IDataEntityProperty property) {
        Object propValue = data.get(property.getName());
        // 处理单基础资料
        if (property instanceof BasedataProp && propValue != null) {
            // When the stored value is already a JSONObject, getJSONObject returns that same
            // object, so filling it later changes the record's own data.
            JSONObject baseDataJson = data.getJSONObject(property.getName());
            checkBaseDataExists(importLog, baseDataContainer, (BasedataProp) property,
                    entityNumber, data, baseDataJson);
        }
        // 处理多基础资料
        else if (property instanceof MulBasedataProp && propValue != null) {
            data.getJSONArray(property.getName()).forEach(
                    dataTemp -> {
                        checkBaseDataExists(importLog, baseDataContainer, (MulBasedataProp) property,
                                entityNumber, data, (JSONObject) dataTemp);
                    });
        } else if (property instanceof EntryProp && propValue != null) {
            data.getJSONArray(property.getName()).forEach(
                    entryData -> {
                        iterateCheckBaseData(importLog, ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(),
                                entityNumber, (JSONObject) entryData, baseDataContainer);
                    });
        }
    }

    /**
     * @param importLog
     * @param baseDataContainer
     * @param property
     * @param entityNumber
     * @param baseDataParentJson
     * @param baseDataJson
     */
    private void checkBaseDataExists(ImportLog importLog, BaseDataContainer baseDataContainer,
                                     IBasedataField property, String entityNumber, JSONObject baseDataParentJson,
                                     JSONObject baseDataJson) {
        // The outcome depends on how many cached records share the value's key. None logs error 5
        // and exactly one fills the JSON. Several are narrowed first by permitted main business
        // units, only for the main org field, and then by the use organisation's controlled-data
        // table; a single survivor is accepted, otherwise error 6 is logged. Errors are suppressed
        // when the validator is disabled or a delete template is used, but a unique match is
        // filled either way.
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();

        DynamicObject fieldDy = tplFieldConfig.get(entityNumber).get(property.getName());

        // 基础资料的导入格式，取模板字段配置的imptattr
        String baseDataFormat = fieldDy.getString("imptattr");
        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();


        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNumber).get(property.getName());

        // 从json取出基础资料对应的query条件的key
        Object putWhereKey = getPutWhereKey(baseDataJson, baseDataFormat, bdFieldMainPropName);
        // A value with no usable key was never queried, so it is neither checked nor filled.
        if (putWhereKey == null) {
            return;
        }
        String baseDataEntityId = property.getBaseEntityId();

        // Looked up under the field's base entity, so fields that reference the same base entity
        // share cached records.
        List<DynamicObject> baseDataDys = baseDataContainer.getBaseDataDy(baseDataEntityId, putWhereKey);
        // Spreadsheet row of the enclosing record, used both in error logs and in the filled JSON.
        // getIntValue gives 0 when the key is absent.
        int rowIndex = baseDataParentJson.getIntValue("$excelIndex");
        String fieldKey = getFieldKey(property.getName(), baseDataFormat, bdFieldMainPropName);

        if (baseDataDys == null) {
            // 校验器未启用时不记录错误
            if (!isEnable()) {
                return;
            }
            // 在导入时，若操作为刪除时则不校验这个基础资料的存在性
            if (getDataValidateParams().isDeleteTemplate()) {
                return;
            }
            // The cell position and header come from the field key. The message quotes the key
            // that found no match.
            String cellIndex = getCellIndex(fieldKey, entityNumber);
            // 本地基础资料表查询不出来，记录错误
            DataValidateServiceHelper.writeRowErrorLog(5, importLog, curBillData.getSheetName(),
                    curBillData.getStartIndex(), curBillData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNumber), putWhereKey);
        } else if (baseDataDys.size() > 1) {
            // 校验器未启用时不记录错误
            if (!isEnable()) {
                return;
            }
            // 在导入时，若操作为刪除时则不校验这个基础资料的存在性
            if (getDataValidateParams().isDeleteTemplate()) {
                return;
            }
            // 处理有多个权限主业务组织时候，如果要选的基础资料又存在于多个主业务组织下产生冲突的问题，此时拿主营业务组织再去过滤一下
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            // Main-business-unit narrowing applies only when this field is the entity's main org.
            if (property.getName().equals(entityType.getMainOrg())) {
                List<Long> permMainBU = getPermMainBU(baseDataContainer, entityType, entityNumber);
                // When the first returned entry is -2, this narrowing is skipped and control falls
                // through to the controlled-data step.
                if (permMainBU.get(0) != -2L) {
                    List<DynamicObject> collect = new ArrayList<>(baseDataDys.size());
                    List<Long> errCollect = new ArrayList<>(baseDataDys.size());
                    baseDataDys.forEach(dy -> {
                        if (permMainBU.contains(dy.getLong("id"))) {
                            collect.add(dy);
                        } else {
                            errCollect.add(dy.getLong("id"));
                        }

                    });
                    // Example: cached ids [11, 22, 33] with permitted [22, 44] give collect [22]
                    // and errCollect [11, 33]. 22 is written into the JSON, and 11 and 33 are
                    // removed from the id table. Two or more survivors fall through to the next
                    // step.
                    if (collect.size() == 1) {
                        long bdId = collect.get(0).getLong("id");
                        LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU(),entityNumber:{},baseDataEntityId:{},collect:{}", entityNumber, baseDataEntityId, bdId);
                        setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, collect, rowIndex, fieldKey);

                        LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU(),errCollect:{},baseDataParentJson:{}", errCollect, baseDataParentJson);
                        // 移除本地缓存中无用的dy数据
                        List<DynamicObject> collectOfDy = removeErrDy(baseDataContainer, baseDataEntityId, errCollect, bdId);

                        LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", collectOfDy);
                        return;
                    }
                }
            }

            // 处理组织优先
            if (baseDataCtrl.contains(baseDataEntityId)) {
                // The use organisation comes from the field's own org property when the record has
                // it, otherwise from the record's main org, else null. Its id was filled in when
                // the org field was checked earlier.
                Object useOrg = baseDataParentJson.get(property.getOrgProp());
                Long userOrgId;
                if (useOrg == null) {
                    userOrgId = mainOrgValue == null ? null : ((JSONObject) mainOrgValue).getLong("id");
                } else {
                    userOrgId = ((JSONObject) useOrg).getLong("id");
                }
                List<Long> controlledBDPermTable = baseDataContainer.getControlledBDPermTable(baseDataEntityId, userOrgId);
                // A missing or empty table cannot disambiguate, so the value ends as a duplicate
                // error.
                if (controlledBDPermTable != null && controlledBDPermTable.size() > 0) {
                    List<Long> errCollect = new ArrayList<>(baseDataDys.size());
                    List<DynamicObject> collect = new ArrayList<>(baseDataDys.size());
                    baseDataDys.forEach(dy -> {
                        if (controlledBDPermTable.contains(dy.getLong("id"))) {
                            collect.add(dy);
                        } else {
                            errCollect.add(dy.getLong("id"));
                        }

                    });
                    // Same rule as the main-business-unit step: exactly one record among the org's
                    // visible ids wins. Two or more remaining still count as duplicates.
                    if (collect.size() == 1) {
                        long bdId = collect.get(0).getLong("id");
                        LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),entityNumber:{},baseDataEntityId:{},collect:{}", entityNumber, baseDataEntityId, bdId);
                        setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, collect, rowIndex, fieldKey);

                        LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),errCollect:{},baseDataParentJson:{}", errCollect, baseDataParentJson);
                        // 移除本地缓存中无用的dy数据
                        List<DynamicObject> collectOfDy = removeErrDy(baseDataContainer, baseDataEntityId, errCollect, bdId);
                        LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", collectOfDy);
                        return;
                    }
                }
            }
            // Reached when neither narrowing step leaves exactly one record.
            String cellIndex = getCellIndex(fieldKey, entityNumber);
            // 本地基础资料表查到重复值
            DataValidateServiceHelper.writeRowErrorLog(6, importLog, curBillData.getSheetName(),
                    curBillData.getStartIndex(), curBillData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNumber), putWhereKey);
        } else {
            // Exactly one cached record, so the JSON is filled directly without permission
            // narrowing.
            setBaseDataF7Json(property, entityNumber, baseDataParentJson, baseDataJson, baseDataEntityId, baseDataDys, rowIndex, fieldKey);
        }
    }

    /**
     * Removes the losing records from the group list stored under the winner's id and deletes the
     * id-table entries of the losers, so later lookups by those ids find nothing. It returns the
     * trimmed list for logging. The winner's id must have an entry, which queryBaseDataByWrap sets
     * for every loaded id.
     */
    private List<DynamicObject> removeErrDy(BaseDataContainer baseDataContainer, String baseDataEntityId, List<Long> errCollect, long bdId) {
        List<DynamicObject> collectOfDy = baseDataContainer.getBasedataIdTable(baseDataEntityId, bdId);
        List<DynamicObject> errCollectOfDy = collectOfDy.stream().filter(dy -> {
            return errCollect.contains(dy.getLong("id"));
        }).collect(Collectors.toList());

        collectOfDy.removeAll(errCollectOfDy);

        errCollect.forEach(id -> baseDataContainer.getBasedataIdTable().remove(baseDataEntityId, id));
        return collectOfDy;
    }

    /**
     * Fills the value JSON in place with the first record's id, its base entity, the spreadsheet
     * row and the field key. It then adds the controlled-data markers and any data-rule
     * attributes, and records the value on curBillData under the property name.
     */
    private void setBaseDataF7Json(IBasedataField property, String entityNumber, JSONObject baseDataParentJson, JSONObject baseDataJson, String baseDataEntityId, List<DynamicObject> baseDataDys, int rowIndex, String fieldKey) {
        baseDataJson.put("$basedataentity", baseDataEntityId);
        baseDataJson.put("id", baseDataDys.get(0).get("id"));
        baseDataJson.put("$excelIndex", rowIndex);
        baseDataJson.put("$basedataFieldKey", fieldKey);
        // The use org follows the same fallback as in checkBaseDataExists: the field's org
        // property, then mainOrgValue. $useOrgId is null when neither has a value.
        if (baseDataCtrl.contains(baseDataEntityId)) {
            Object useOrg = baseDataParentJson.get(property.getOrgProp());
            if (useOrg == null) {
                baseDataJson.put("$useOrgId", mainOrgValue == null ? null : ((JSONObject) mainOrgValue).getLong("id"));
            } else {
                baseDataJson.put("$useOrgId", ((JSONObject) useOrg).getLong("id"));
            }
            baseDataJson.put("$isBaseDataCtrl", "1");
        }

        // 若存在数据规则脚本，则将用到的属性值设置

        // 获取数据规则脚本
        BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityNumber, DataValidateServiceHelper.getPermissionStatus(curBillData.getOpType()));
        // The script is chosen by entity number and by the permission status derived from the
        // row's op type.
        if (bosExpression != null) {
            Set<String> vars = bosExpression.getVars();
            // A variable such as dept.number, for field dept, copies the record's number into the
            // JSON as number, unless the full variable key is already present. Only variables that
            // start with the field name and a dot count, as in addBaseDataWrap, which selected
            // their attributes.
            vars.stream().filter(key -> key.indexOf(property.getName() + ".") == 0 && !baseDataJson.containsKey(key))
                    .forEach(key -> {
                        String tempKey = key.split("\\.")[1];
                        baseDataJson.put(tempKey, baseDataDys.get(0).get(tempKey));
                    });
        }
        // Values accumulate per property. The first is stored as an object, the second turns it
        // into a two-element array, and later ones are appended only when their id is new. For
        // example, ids 5, 7, 7 end as [5, 7].
        Object curBaseDataJson = curBillData.getBaseDataJson(property.getName());
        if (curBaseDataJson != null) {
            if (curBaseDataJson instanceof JSONObject) {
                JSONArray tempArray = new JSONArray();
                tempArray.add(curBaseDataJson);
                tempArray.add(baseDataJson);
                curBillData.setBaseDataJson(property.getName(), tempArray);
            } else if (curBaseDataJson instanceof JSONArray) {
                JSONArray jsonArray = ((JSONArray) curBaseDataJson);
                if (jsonArray.stream().noneMatch(jsonOb -> ((JSONObject) jsonOb).getLong("id").longValue() == baseDataJson.getLong("id").longValue())) {
                    ((JSONArray) curBaseDataJson).add(baseDataJson);
                }
                curBillData.setBaseDataJson(property.getName(), curBaseDataJson);
            }
        } else {
            curBillData.setBaseDataJson(property.getName(), baseDataJson);
        }
    }

    /**
     * Registers one value with the wrapping for its base entity and field, keyed X&f for base
     * entity X and field f, and creates the wrapping on first sight. Each value adds a where entry
     * under its lookup key and a source condition. The use-org value comes from the field's org
     * property, or else from the main org.
     */
    private void addBaseDataWrap(Map<String, BaseDataWrapping> baseDataWrappingMap, JSONObject rowJson, JSONObject svalueJson, MainEntityType entityType,
                                 IDataEntityProperty property, String entryPropName) {
        // Works on a clone, so removing the name key below leaves the record's own JSON untouched.
        JSONObject valueJson = (JSONObject) svalueJson.clone();
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();

        DynamicObject fieldDy = tplFieldConfig.get(entityType.getName()).get(property.getName());
        String baseDataFormat = fieldDy.getString("imptattr");
        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityType.getName()).get(property.getName());
        // 若导入的基础资料字段是按编码导入则不校验名称
        if (BaseInfoFormatEnum.NUMBER.getCode().equalsIgnoreCase(baseDataFormat) &&
                !bdFieldMainPropName.get(BaseInfoFormatEnum.NUMBER.getCode()).equals(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()))) {
            // Under number format the name key is dropped so only the number is matched. The
            // equality guard keeps the key when number and name map to the same attribute, because
            // removing it would also remove the number.
            valueJson.remove(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()));
        }

        // A value left with no keys, for example one holding only a name under number format, adds
        // nothing.
        if (valueJson.isEmpty()) {
            return;
        }
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        String bdkey = baseEntityId + '&' + property.getName();
        BaseDataWrapping baseDataWrapping = baseDataWrappingMap.get(bdkey);

        // Later values reuse the wrapping. The select fields, control flag and data-rule
        // attributes set when it was created are not revisited.
        if (baseDataWrapping != null) {
            // 把新的where条件put进去
            baseDataWrapping.getWhereMap().put(getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName), valueJson);
            addSourceCondition(rowJson, valueJson, baseDataWrapping);


            // 引用组织优先，不存在引用组织的值时取主业务组织
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            if (useOrgJson == null) {
                useOrgFieldKey = entityType.getMainOrg();
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            }
            baseDataWrapping.setUseOrgValue(getPutWhereKey(useOrgJson, baseDataFormat, bdFieldMainPropName));
            baseDataWrapping.setEntryPropName(entryPropName);
        } else {
            // 按导入格式获取查询条件的key
            Object putWhereKey = getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName);
            // A value without a lookup key does not create a wrapping.
            if (putWhereKey == null) {
                return;
            }
            // 基础资料的select字段，保证id在其中
            Set<String> defaultF7SelectFields = getF7SelectFields(entityType, property);

            // Control status is fetched once per wrapping. It is stored on the wrapping and, when
            // true, in baseDataCtrl for the check phase.
            Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
            baseDataWrapping = new BaseDataWrapping((IBasedataField) property, defaultF7SelectFields);
            baseDataWrapping.setMainEntityType(entityType);
            baseDataWrapping.setBaseDataEntityNum(baseEntityId);
            baseDataWrapping.putWhere(putWhereKey, valueJson);
            addSourceCondition(rowJson, valueJson, baseDataWrapping);
            baseDataWrapping.setAllowDisableData(getDataValidateParams().isAllowDisableData());
            baseDataWrapping.setBaseDataCtrl(isBaseDataCtrl);

            // 判断是否受控基础资料
            if (isBaseDataCtrl) {
                baseDataCtrl.add(baseEntityId);
                LOGGER.info("ExistsValidator_add_baseDataCtrl:{}", baseEntityId);
            }

            // 引用组织优先，不存在引用组织的值时取主业务组织
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);


            LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},Org:{}", bdkey, useOrgFieldKey);

            if (useOrgJson == null) {
                useOrgFieldKey = entityType.getMainOrg();
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
                LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},MainOrg:{}", bdkey, useOrgFieldKey);
            }

            // 如果存在组织字段，那么就赋值
            if (!StringUtils.isBlank(useOrgFieldKey)) {
                // When the org field is configured in the template, its value is keyed using that
                // field's import format and recorded with the org's base entity number, under which
                // the org record is cached. Otherwise only the org's base entity number is recorded.
                // A blank org key, meaning no org property and no main org, records an empty
                // entity number instead.
                DynamicObject fieldDyOrg = tplFieldConfig.get(entityType.getName()).get(useOrgFieldKey);
                if (fieldDyOrg != null) {
                    String baseDataFormatOrg = fieldDyOrg.getString("imptattr");
                    baseDataWrapping.setUseOrgValue(
                            getPutWhereKey(useOrgJson, baseDataFormatOrg, bdFieldMainPropName));
                    baseDataWrapping.setUseOrgEntityNum(((IBasedataField) entityType.getProperties().get(useOrgFieldKey)).getBaseEntityId());
                } else {
                    // The cast requires the property under this key to be an OrgProp.
                    baseDataWrapping.setUseOrgEntityNum(((OrgProp) entityType.getProperties().get(useOrgFieldKey)).getBaseEntityId());
                }
            } else {
                baseDataWrapping.setUseOrgEntityNum("");
            }
            baseDataWrapping.setEntryPropName(entryPropName);

            // 若存在数据规则脚本，则将用到的属性加入select字段
            // 获取数据规则脚本
            BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityType.getName(), DataValidateServiceHelper.getPermissionStatus(curBillData.getOpType()));
            if (bosExpression != null) {
                Set<String> selectFields = baseDataWrapping.getSelectFields();
                Set<String> vars = bosExpression.getVars();
                // Only variables that start with the field name and a dot add attributes. For
                // example, dept.number adds number to the select set so setBaseDataF7Json can copy
                // it later.
                vars.stream().filter(key -> (key.indexOf(property.getName() + ".") == 0))
                        .forEach(key -> {
                            selectFields.add(key.split("\\.")[1]);
                        });
                baseDataWrapping.setSelectFields(selectFields);
            }
            baseDataWrappingMap.put(bdkey, baseDataWrapping);
        }
    }

    /**
     * Query-type fields select only id. Other fields start from id, name, number, status and
     * enable, plus the field's extra attributes from the per-entity cache.
     */
    private Set<String> getF7SelectFields(MainEntityType entityType, IDataEntityProperty property) {
        Set<String> defaultF7SelectFields = null;
        if (property instanceof IQueryProp) {
            defaultF7SelectFields = Sets.newHashSet("id");
        } else {
            defaultF7SelectFields = Sets.newHashSet("id,name,number,status,enable".split(","));

            Map<String, Set<String>> keysRefBdSelectedAtrr = allRefBdSelectedAtrr.get(entityType.getName());
            // On a cache miss, the entity's attributes are fetched once and stored under the
            // entity name for later fields.
            if (keysRefBdSelectedAtrr == null) {
                keysRefBdSelectedAtrr = MethodUtil.getAllRefBdSelectedAtrr(entityType.getName());
                Set<String> strings = keysRefBdSelectedAtrr.get(property.getName());
                if (Objects.nonNull(strings)) {
                    defaultF7SelectFields.addAll(strings);
                }
                allRefBdSelectedAtrr.put(entityType.getName(), keysRefBdSelectedAtrr);
            }
            Set<String> sets = keysRefBdSelectedAtrr.get(property.getName());
            if (sets != null) {
                defaultF7SelectFields.addAll(keysRefBdSelectedAtrr.get(property.getName()));
            }
        }
        return defaultF7SelectFields;
    }

    /**
     * Appends a map of the record JSON and the value's fields to the wrapping's source conditions,
     * which queryBaseDataByWrap passes to beforeQueryRefBd plugins. The $bdSplit key is left out.
     */
    private void addSourceCondition(JSONObject rowJson, JSONObject valueJson, BaseDataWrapping baseDataWrapping) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("data", rowJson);
        Map<String, Object> map1 = Maps.newHashMapWithExpectedSize(3);
        for (Map.Entry<String, Object> entryTemp : valueJson.entrySet()) {
            String key = entryTemp.getKey();
            if (!"$bdSplit".equals(key)) {
                // For HR person fields, each key is renamed through the main-property mapping of
                // the base entity before it is stored.
                if (baseDataWrapping.isHRPersonProp()) {
                    Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseDataWrapping.getBaseDataEntityNum());
                    key = (String) hrPersonMainProp.get(key);
                }
                map1.put(key, entryTemp.getValue());
            }
        }
        map.put("val", map1);
        baseDataWrapping.getSourceCondition().add(map);
    }
}
