/*
 * Runs ahead of framework validation and walks every entry of each bill's data map, reading
 * controlFlag and textfield. When the flag is "Y" and textfield is blank, it logs a must-fill
 * error against the bill's sheet and row span. It only writes to the ImportLog and neither removes
 * rows nor throws for a failed check.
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

/**
 * @Description 自定义校验，判断导入数据，当控制字段的值为Y时，关联的文本字段值不能为空，否则导入错误
 */
public class ControlFieldMustInputValidatorHandler  extends AbstractValidateHandler {
    //自定义校验功能点，用于记录通过插件实现的校验，诸如文本字段是否必录
    private static final String entityName1 = "lc_importtest1";
    private static final String entityName2 = "lc_importtest2";


    @Override
    public ValidatorOrderEnum setValidatorRole() {
        //在框架校验之前执行
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // An empty list returns at once and logs nothing.
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        List<ImportBillData> dataList = JSONObject.parseArray(JSONObject.toJSONString(billDataList),
                ImportBillData.class);
        for (ImportBillData billData : billDataList) {
            // Map keys are used as the entity name in messages. Each value must be a JSONObject,
            // or the cast throws.
            billData.getData().forEach((key, value) -> {
                //获取控制字段
                String controlFlag= ((JSONObject) value).getString("controlFlag");
                //关联的文本字段为空，需校验必录
                String entityField= ((JSONObject) value).getString("textfield");
                // For example, controlFlag "Y" with textfield "" or null fails. controlFlag "N"
                // with an empty textfield passes because the flag is tested first.
                if("Y".equals(controlFlag)&&StringUtils.isBlank(entityField)){
                	// The row range comes from the bill, not the entry, so every entry of one bill
                	// reports the same startIndex to endIndex.
                	importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                			String.format(
                    ResManager.loadKDString("实体【%1$s】的字段\"%2$s\"为必录字段，不能为空。", "MustFillInValidator_0",
                            "hrmp-hies-import", new Object[0]), key, "textfield"));
				}
            });
        }



    }
}
