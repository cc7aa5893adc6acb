/*
 * Helpers of the import and template code: history-model check, permission orgs and data rules of
 * the current user, default base-data filters, and which imported rows already exist.
 */
package kd.hr.impt.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.init.ImportStart;

public class ImportServiceHelper {

    /** An entity keeps history versions when it has the iscurrentversion field. */
    public static boolean hasHis(String entityName) {
        return MetadataServiceHelper.getDataEntityType(entityName).getProperties().containsKey("iscurrentversion");
    }

    public static HasPermOrgResult getEntityHasPermOrg(String entityName, String appId) {
        return new PermissionService().getUserHasPermOrgs(RequestContext.get().getCurrUserId(), appId, entityName, "47150e89000000ac");
    }

    /** Limits the main org to the orgs the user has permission on; null when all orgs are allowed. */
    public static QFilter getMainOrgQfilter(HasPermOrgResult hasPermOrg) {
        if (hasPermOrg == null || hasPermOrg.hasAllOrgPerm()) {
            return null;
        }
        return new QFilter("id", "in", hasPermOrg.getHasPermOrgs());
    }

    public static QFilter getDataRuleForBdProp(String entityName, String appId, String permItemId, IDataEntityProperty prop) {
        return new PermissionService().getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, entityName, prop.getName(), permItemId);
    }

    /** Base data is matched among enabled rows only, unless disabled data is allowed. */
    public static List<QFilter> getDefaultQFilter(String baseEntityName, boolean allowDisableData) {
        List<QFilter> filters = new ArrayList<>(1);
        if (!allowDisableData && MetadataServiceHelper.getDataEntityType(baseEntityName).getProperties().containsKey("enable")) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        return filters;
    }

    /** Country number -> telephone area code, from the stored bd_country rows when that entity exists. */
    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<>();
        for (DynamicObject country : BusinessDataServiceHelper.load("bd_country", "number,areacode", null)) {
            countries.put(country.getString("number"), country.getString("areacode"));
        }
        return countries;
    }

    public static Map<Object, DynamicObject> analysisComposeDataNewOrUpdate(List<ImportBillData> billDataList,
            Map<String, Map<String, DynamicObject>> tplFieldConfig, Map<String, List<String>> uniqueKeyFieldsMap,
            Set<ImportBillData> noAdaptBilldatas, Set<ImportBillData> dbRepeatBilldatas, boolean serialModel, ImportStart importStart) {
        return analysisSimpleDataNewOrUpdate(billDataList, tplFieldConfig, uniqueKeyFieldsMap, noAdaptBilldatas,
                dbRepeatBilldatas, serialModel, importStart);
    }

    /**
     * Looks up each row's stored record by the unique key fields of its main entity, one filter per
     * row that plug-ins may narrow in beforeLoadEntity: rows with no match go to noAdaptBilldatas,
     * rows matching several records to dbRepeatBilldatas; the single matches are returned by id and
     * become the rows' pkId.
     */
    public static Map<Object, DynamicObject> analysisSimpleDataNewOrUpdate(List<ImportBillData> billDataList,
            Map<String, Map<String, DynamicObject>> tplFieldConfig, Map<String, List<String>> uniqueKeyFieldsMap,
            Set<ImportBillData> noAdaptBilldatas, Set<ImportBillData> dbRepeatBilldatas, boolean serialModel, ImportStart importStart) {
        List<ImportBillData> keyed = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        for (ImportBillData billData : billDataList) {
            String entity = billData.getMainEntityId();
            List<String> keys = uniqueKeyFieldsMap == null ? null : uniqueKeyFieldsMap.get(entity);
            JSONObject data = billData.getData().getJSONObject(entity);
            if (keys == null || keys.isEmpty() || data == null) {
                continue;
            }
            QFilter filter = null;
            for (String key : keys) {
                Object value = data.get(key);
                QFilter one = value instanceof JSONObject ? new QFilter(key + ".number", "=", ((JSONObject) value).get("number"))
                        : new QFilter(key, "=", value);
                filter = filter == null ? one : filter.and(one);
            }
            keyed.add(billData);
            filters.add(filter);
        }
        BeforeLoadEntityEventArgs args = new BeforeLoadEntityEventArgs(importStart.getImportContext());
        args.setBillDatas(keyed);
        args.setqFilters(filters);
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeLoadEntity", args);
        Map<Object, DynamicObject> exists = new HashMap<>();
        for (int i = 0; i < keyed.size(); i++) {
            ImportBillData billData = keyed.get(i);
            DynamicObject[] found = BusinessDataServiceHelper.load(billData.getMainEntityId(), "id", new QFilter[]{args.getqFilters().get(i)});
            if (found.length == 0) {
                noAdaptBilldatas.add(billData);
            } else if (found.length > 1) {
                dbRepeatBilldatas.add(billData);
            } else {
                exists.put(found[0].getPkValue(), found[0]);
                billData.setPkId(found[0].getPkValue());
            }
        }
        return exists;
    }

    /** Business-unit base data: base data whose rows belong to a use org (useorg field). */
    public static boolean isBuBaseData(String entityName) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        return type.getProperties().containsKey("useorg") && type.getProperties().containsKey("createorg");
    }

    /** An empty use org takes the creating org. */
    public static void setUseOrgFieldValue(DynamicObject[] dynamicObjects) {
        for (DynamicObject object : dynamicObjects) {
            if (object.get("useorg") == null) {
                object.set("useorg", object.get("createorg"));
            }
        }
    }
}
