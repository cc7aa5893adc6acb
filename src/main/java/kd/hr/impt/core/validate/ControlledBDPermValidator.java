/*
 * Checks organization permissions of imported bills in two passes per bill. Each entity's JSON
 * (one object for the main table, or a JSONArray of entry rows) goes to handleBaseDataCtrl. That
 * method compares the main org against the permitted business-unit list from getPermMainBU. When
 * that list starts with -2L, it instead asks OrgService whether the org has the function
 * permission, caching each answer in the BaseDataContainer's main-org map. Then, except for delete
 * templates, ControlBDF7Validate checks base-data values flagged $isBaseDataCtrl against the
 * controlled-permission ids the container holds for their base-data entity and use org. Failures
 * are written to the ImportLog through DataValidateServiceHelper.writeRowErrorLog.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 可控基础资料F7字段，校验F7字段值的公司属性、非控制类型单据主表内基础资料值的公司属性
 */
public final class ControlledBDPermValidator extends InnerValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(ControlledBDPermValidator.class);
    /**
     * Per-instance service used only by checkOrgPermForHasAllPerm; repeated lookups are avoided by
     * the cache in BaseDataContainer, not by this field.
     */
    private OrgService service = new OrgService();

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty batch and a disabled validator both return without touching the
        // ImportLog.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        if (!isEnable()) {
            // 控制开关
            return;
        }
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        // Stored records keyed by bill primary key; only the delete-template branch of
        // handleBaseDataCtrl reads the record passed in.
        Map<Object, DynamicObject> existsEntityDyMap =
                getDataValidateParams().getBaseDataContainer().getExistsEntityDyMap();
        for (ImportBillData billData : billDataList) {
            // 目前主要对组织做判断
            billData.getData().forEach((entity, jsonValue) -> {
                // The metadata supplies the entity name and the main-org property key used to read
                // the org value from each row.
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
                if (jsonValue instanceof JSONArray) {
                    // 子单据
                    for (Object data : (JSONArray) jsonValue) {
                        // A bill without pkId passes null as the stored record; every entry row of
                        // one bill receives the same stored record.
                        handleBaseDataCtrl(importLog, baseDataContainer, billData, (JSONObject) data,
                                (billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId())),
                                entityType);
                    }
                } else {
                    // 主单据
                    handleBaseDataCtrl(importLog, baseDataContainer, billData, (JSONObject) jsonValue,
                            (billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId())), entityType);
                }
            });

            // Delete templates skip the F7 check, so only the main-org check runs for them.
            if (!getDataValidateParams().isDeleteTemplate()) {
                ControlBDF7Validate(importLog, baseDataContainer, billData);
            }
        }
    }

    /**
     * 控制类型基础资料F7字段,校验F7字段值的公司属性
     */
    private void ControlBDF7Validate(ImportLog importLog, BaseDataContainer baseDataContainer,
            ImportBillData billData) {
        // Values are single base-data JSONObjects or JSONArrays for multi-value fields; other
        // value types are ignored.
        JSONObject allBaseDataJson = billData.getAllBaseDataJson();
        for (Object basedata : allBaseDataJson.values()) {
            // The $isBaseDataCtrl marker selects controlled base data; for arrays only the first
            // element is tested for the marker, after which every element is checked.
            if (basedata instanceof JSONObject && ((JSONObject) basedata).containsKey("$isBaseDataCtrl")) {
                checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) basedata);
            } else if (basedata instanceof JSONArray
                    && ((JSONArray) basedata).getJSONObject(0).containsKey("$isBaseDataCtrl")) {
                JSONArray basedataJsonArray = (JSONArray) basedata;
                basedataJsonArray.forEach(jsonObject -> {
                    checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) jsonObject);
                });
            }
        }
    }

    /**
     * @param dy 在库单据数据
     */
    private void handleBaseDataCtrl(ImportLog importLog, BaseDataContainer baseDataContainer, ImportBillData billData,
            JSONObject data, DynamicObject dy, MainEntityType entityType) {
        // Shared by main rows and entry rows; each call can write at most one error for the row.
        String entityNumber = entityType.getName();
        JSONObject mainOrgValue = data.getJSONObject(entityType.getMainOrg());
        // Permission list from the inherited getPermMainBU; its first entry decides between the
        // id-membership check and the function-permission check below.
        List<Long> permBU = getPermMainBU(baseDataContainer, entityType, entityNumber);
        if (permBU.get(0) != -2L) {
            // Delete templates read the org from the stored record instead of the imported JSON
            // and log code 10 for the whole bill range without a cell reference.
            if (getDataValidateParams().isDeleteTemplate()) {
                DynamicObject mainOrgDy = dy.getDynamicObject(entityType.getMainOrg());
                if (!permBU.contains(mainOrgDy.getLong("id"))) {
                    DataValidateServiceHelper.writeRowErrorLog(10, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
                }
            } else {
                // Entered when the org is absent or its id is outside permBU, but the log entry is
                // only written further down when the value carries a $basedataFieldKey.
                if (mainOrgValue == null || !permBU.contains(mainOrgValue.getLong("id"))) {
                    String cellIndex;
                    if (mainOrgValue == null) {
                        // Without a field key the cell is located by the entity's main-org
                        // property name.
                        cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
                    } else {
                        String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
                        if (StringUtils.isEmpty(mainOrgFieldKey)) {
                            cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
                        } else {
                            // 组织字段可能为多级
                            cellIndex = getCellIndex(mainOrgFieldKey, entityNumber);
                        }
                    }
                    // Default format and property map, replaced from the template configuration
                    // when a field key is present.
                    String baseDataFormat = "";
                    Map<String, Object> bdFieldMainPropName = Maps.newHashMapWithExpectedSize(1);
                    if (mainOrgValue != null) {
                        Map<String, Map<String, DynamicObject>> tplFieldConfig =
                                getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
                        String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");

                        // 组织字段值为空，不要报错
                        if (StringUtils.isNotEmpty(mainOrgFieldKey)) {
                            DynamicObject fieldDy =
                                    tplFieldConfig.get(entityNumber).get(ImportUtil.getLevelOneKey(mainOrgFieldKey));
                            // The imptattr format and the main-property map tell getPutWhereKey
                            // how to render the offending value in the error message.
                            baseDataFormat = fieldDy.getString("imptattr");

                            Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName =
                                    getDataValidateParams().getImportStart().getImportContext()
                                            .getEntityBdFieldMainPropName();
                            bdFieldMainPropName = entityBdFieldMainPropName.get(entityNumber)
                                    .get(ImportUtil.getLevelOneKey(mainOrgFieldKey));
                            // 非控制类型基础资料单据主表内基础资料值的公司属性无权限
                            DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(),
                                    billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                                    cellIndex, getCellName(cellIndex, entityNumber),
                                    getPutWhereKey(mainOrgValue, baseDataFormat, bdFieldMainPropName));
                        }
                    }
                }
            }
        } else if (mainOrgValue != null) {
            // 校验当前用户在录入组织上是否有该业务的职能权限
            checkOrgPermForHasAllPerm(importLog, baseDataContainer, billData, data, entityType);
        }
    }

    /**
     * 校验F7字段值的公司属性
     */
    private void checkControlledRefBD(ImportLog importLog, ImportBillData billData,
            BaseDataContainer baseDataContainer, JSONObject basedata) {
        // The use org narrows the permitted ids, so the same base-data entity can allow different
        // ids under different use orgs.
        String baseDataEntity = basedata.getString("$basedataentity");
        Long useOrgId = basedata.getLong("$useOrgId");
        Long id = basedata.getLong("id");
        // A null list means no controlled-permission table applies, and the value is neither
        // logged nor rejected.
        List<Long> controlledBDPermIds = baseDataContainer.getControlledBDPermTable(baseDataEntity, useOrgId);
        // 记录日志
        if (controlledBDPermIds != null) {
            LOGGER.info(
                    "ControlledBDPermValidator_checkControlledRefBD,entityNumber:{},useOrgId:{},id:{},result:{}",
                    baseDataEntity, useOrgId, id, controlledBDPermIds);
        }
        // Example: list [101, 102] and id 103 writes error 7; id 101 passes.
        if (controlledBDPermIds != null && !controlledBDPermIds.contains(id)) {
            // The cell and the template configuration below are both looked up within the bill's
            // main entity.
            String cellIndex =
                    getCellIndex(basedata.getString("$basedataFieldKey"), billData.getMainEntityId());
            Map<String, Map<String, DynamicObject>> tplFieldConfig =
                    getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
            String entityId = billData.getMainEntityId();
            String fieldKey = basedata.getString("$basedataFieldKey");
            DynamicObject fieldDy = tplFieldConfig.get(entityId).get(ImportUtil.getLevelOneKey(fieldKey));
            String baseDataFormat = fieldDy.getString("imptattr");

            Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName =
                    getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
            // The error row comes from the value's $excelIndex, so an entry-row value points at
            // its own spreadsheet row rather than the bill's first row.
            Map<String, Object> bdFieldMainPropName =
                    entityBdFieldMainPropName.get(entityId).get(ImportUtil.getLevelOneKey(fieldKey));
            // 控制类型基础资料F7字段值的公司属性无权限
            DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), basedata.getIntValue("$excelIndex"), cellIndex,
                    getCellName(cellIndex, billData.getMainEntityId()),
                    getPutWhereKey(basedata, baseDataFormat, bdFieldMainPropName));
        }
    }

    /**
     * 校验当前用户在录入组织上的业务职能权限
     */
    private void checkOrgPermForHasAllPerm(ImportLog importLog, BaseDataContainer baseDataContainer,
            ImportBillData billData, JSONObject data, MainEntityType entityType) {
        String entityNumber = entityType.getName();
        JSONObject mainOrgValue = data.getJSONObject(entityType.getMainOrg());
        // Reached only with a non-null org from handleBaseDataCtrl; an org without an id returns
        // silently.
        if (mainOrgValue != null) {
            Long orgid = mainOrgValue.getLong("id");
            if (orgid == null) {
                return;
            }
            // The permission function id is derived from the entity number and keys the cache
            // below.
            String permOrgFuncId = PermCommonUtil.getPermOrgFuncId(entityNumber);
            // The cache lives in the shared BaseDataContainer as a concurrent map per function id.
            // Example: two rows with org 100 for the same entity call checkOrgFunction once, and
            // the second row reads the cached Boolean.
            Map<Object, Boolean> map = baseDataContainer.getMainOrgPerm().computeIfAbsent(permOrgFuncId,
                    val -> Maps.newConcurrentMap());
            Boolean ret = map.get(orgid);
            if (ret == null) {
                ret = service.checkOrgFunction(orgid, permOrgFuncId);
                map.put(orgid, ret);
                // 记录日志
                LOGGER.info("checkOrgPermForHasAllPerm_orgid=" + orgid + ",ret=" + ret);
            }
            // A false answer writes error 7 at the org cell; a true answer writes nothing.
            if (!ret) {
                String mainOrgFieldKey = mainOrgValue.getString("$basedataFieldKey");
                String cellIndex;
                // A blank field key falls back to the main-org property name for the cell; the
                // template lookups below then find no field and keep the default format.
                if (StringUtils.isBlank(mainOrgFieldKey)) {
                    cellIndex = getCellIndex(entityType.getMainOrg(), entityNumber);
                } else {
                    // 组织字段可能为多级
                    cellIndex = getCellIndex(mainOrgFieldKey, entityNumber);
                }
                Map<String, Map<String, DynamicObject>> tplFieldConfig =
                        getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
                DynamicObject fieldDy = tplFieldConfig.get(entityNumber).get(ImportUtil.getLevelOneKey(mainOrgFieldKey));
                String baseDataFormat = fieldDy == null ? "" : fieldDy.getString("imptattr");
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName =
                        getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
                Map<String, Object> bdFieldMainPropName =
                        entityBdFieldMainPropName.get(entityNumber).get(ImportUtil.getLevelOneKey(mainOrgFieldKey));
                // 录入组织无业务职能权限
                DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                        getCellName(cellIndex, entityNumber),
                        getPutWhereKey(mainOrgValue, baseDataFormat, bdFieldMainPropName));
            }
        }
    }
}
