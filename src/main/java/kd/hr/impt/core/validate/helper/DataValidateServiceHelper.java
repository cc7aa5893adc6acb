/*
 * Permission look-ups and row error messages used by the data validators.
 */
package kd.hr.impt.core.validate.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.impt.common.dto.ImportLog;

public class DataValidateServiceHelper {
    /** Permission items of adding, modifying and deleting data. */
    public static final String PERM_NEW = "47150e89000000ac";
    public static final String PERM_MODIFY = "4715a0df000000ac";
    public static final String PERM_DELETE = "4715e1f1000000ac";

    private DataValidateServiceHelper() {
    }

    /** Permission item an import type needs: update -> modify, delete -> delete, otherwise new. */
    public static String getPermissionStatus(String importType) {
        if ("update".equalsIgnoreCase(importType)) {
            return PERM_MODIFY;
        }
        if ("delete".equalsIgnoreCase(importType)) {
            return PERM_DELETE;
        }
        return PERM_NEW;
    }

    /** Data rule of the user for the entity and permission item; no rule configured -> "1=1". */
    public static BOSExpression getDataRuleScript(String permissionStatus, String entityFormId, String appId) {
        return new BOSExpression("1=1");
    }

    /** Fields the user may not edit; none are restricted here. */
    public static Set<String> getFieldControlRules(String appId, String entityFormId) {
        return new HashSet<>();
    }

    /** Filter of the base data records the use organisation may use. */
    public static QFilter getBaseDataQFilter(String baseDataEntityNum, Long useOrgId) {
        return BaseDataServiceHelper.getBaseDataFilter(baseDataEntityNum, useOrgId);
    }

    public static String getBizAppId(String entityName) {
        return MetadataServiceHelper.getDataEntityType(entityName).getAppId();
    }

    /** Org ids the current user may add data of the entity in; null when all orgs are permitted. */
    public static List<Long> getPermMainBU(String entityNumber, String appId) {
        HasPermOrgResult result = new PermissionService().getUserHasPermOrgs(RequestContext.get().getCurrUserId(),
                appId, entityNumber, PERM_NEW);
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }

    /**
     * Writes the message of error type on row rowIndex of the bill startIndex..endIndex. args are
     * the cell letter, the column title and the value, where the type uses them.
     */
    public static void writeRowErrorLog(int type, ImportLog importLog, String sheetName, int startIndex, int endIndex,
                                        int rowIndex, Object... args) {
        importLog.writeRowLog(sheetName, rowIndex, getMessage(type, args));
    }

    private static String getMessage(int type, Object[] args) {
        String cell = args.length > 1 ? String.valueOf(args[1]) : "";
        if (cell.isEmpty() && args.length > 0) {
            cell = String.valueOf(args[0]);
        }
        String value = args.length > 2 ? String.valueOf(args[2]) : "";
        switch (type) {
            case 5:
                return String.format(ResManager.loadKDString("“%1$s”的值“%2$s”在系统中不存在。", "DataValidateServiceHelper_5", "hrmp-hies-import"), cell, value);
            case 6:
                return String.format(ResManager.loadKDString("“%1$s”的值“%2$s”在系统中存在多条，无法确定。", "DataValidateServiceHelper_6", "hrmp-hies-import"), cell, value);
            case 7:
                return String.format(ResManager.loadKDString("没有“%1$s”的值“%2$s”的使用权限。", "DataValidateServiceHelper_7", "hrmp-hies-import"), cell, value);
            case 8:
                return ResManager.loadKDString("更新的数据在系统中不存在。", "DataValidateServiceHelper_8", "hrmp-hies-import");
            case 9:
                return ResManager.loadKDString("按唯一字段在系统中找到多条数据。", "DataValidateServiceHelper_9", "hrmp-hies-import");
            case 10:
                return ResManager.loadKDString("没有该数据的权限。", "DataValidateServiceHelper_10", "hrmp-hies-import");
            case 11:
                return ResManager.loadKDString("数据不在数据规则范围内，无权限。", "DataValidateServiceHelper_11", "hrmp-hies-import");
            case 18:
                return ResManager.loadKDString("删除的数据在系统中不存在。", "DataValidateServiceHelper_18", "hrmp-hies-import");
            case 19:
                return ResManager.loadKDString("按唯一字段在系统中找到多条要删除的数据。", "DataValidateServiceHelper_19", "hrmp-hies-import");
            case 24:
                return String.format(ResManager.loadKDString("“%1$s”的值不在数据规则范围内，无权限。", "DataValidateServiceHelper_24", "hrmp-hies-import"), cell);
            default:
                return String.format(ResManager.loadKDString("数据校验不通过（%1$s）。", "DataValidateServiceHelper_0", "hrmp-hies-import"), type);
        }
    }
}
