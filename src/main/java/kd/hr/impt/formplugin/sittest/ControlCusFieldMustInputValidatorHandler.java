/*
 * Checks import rows before the framework's own validation. For each bill and each entry of its
 * data map, it reads controlFlag and cusfield from the entry's JSONObject. When the flag is "Y"
 * and cusfield is blank, it writes a must-fill error for the bill's sheet and row range to the
 * import log. Each value is cast to a fastjson JSONObject, so a value of any other type throws a
 * ClassCastException.
 */
package kd.hr.impt.formplugin.sittest;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class ControlCusFieldMustInputValidatorHandler extends AbstractValidateHandler {

    private static final String entityName1 = "lc_importtest1";
    private static final String entityName2 = "lc_importtest2";

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // BEFORE makes this handler run ahead of the framework's built-in checks.
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // With nothing to check, the method returns without writing to the log.
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        List<ImportBillData> dataList = JSONObject.parseArray(JSONObject.toJSONString(billDataList),
                ImportBillData.class);
        for (ImportBillData billData : billDataList) {
            billData.getData().forEach((key, value) -> {
                //获取控制字段
                String controlFlag= ((JSONObject) value).getString("controlFlag");
                //关联的文本字段为空，需校验必录
				//  TODO: 对照业务场景思考：业务逻辑是否契合
                String cusField= ((JSONObject) value).getString("cusfield");
                // Only the exact string "Y" triggers the check, so "y", "N" or a missing
                // controlFlag all pass. A blank cusfield fails only together with that flag.
                if("Y".equals(controlFlag)&&StringUtils.isBlank(cusField)){
                	// The first placeholder receives the map key and the second the literal field
                	// name cusfield. Each failing entry writes its own line, so two failing
                	// entries in one bill give two messages for the same row range.
                	importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                			String.format(
                    ResManager.loadKDString("实体【%1$s】的字段\"%2$s\"为必录字段，不能为空。", "MustFillInValidator_0",
                            "hrmp-hies-import", new Object[0]), key, "cusfield"));
				}
            });
        }
    }
}
