/*
 * Enforces a dependency between two fields after framework validation. In each data map entry, a
 * non-blank end requires a non-blank start, otherwise a must-fill error naming start is logged for
 * the bill's rows. Each bill is checked in its own try block. A failure there, such as a value
 * that is not a JSONObject, is logged with a generic message, and the loop moves on to the next
 * bill.
 */
package kd.hr.impt.formplugin.sittest;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * @Description 自定义校验 实现两个字段且同时必需的功能
 */
public class DoubleMustInputValidateHandler extends AbstractValidateHandler {

    private static final Log log = LogFactory.getLog(DoubleMustInputValidateHandler.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        //在框架校验之后执行
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        for (ImportBillData billData : billDataList) {
            // The try wraps the whole forEach, so an exception in one entry skips the remaining
            // entries of that bill. Errors already logged for earlier entries stay.
            try {
                //获取数据实体
                billData.getData().forEach((key, value) -> {
                    //获取第二个必填字段（结束字段）
                    String end= ((JSONObject) value).getString("end");
                    // This return leaves only the lambda, skipping this entry and not the bill.
                    // For example, end "x" with start "" logs an error, while end "" passes
                    // whatever start holds.
                    if(StringUtils.isBlank(end))return ;
                    //获取第一个字段 (起始字段)
                    String start= ((JSONObject) value).getString("start");
                    //如果起始字段为空则报错，否则通过校验
                    if(StringUtils.isBlank(start)){
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                                String.format(
                        ResManager.loadKDString("实体【%1$s】的字段\"%2$s\"为必录字段，不能为空。", "MustFillInValidator_0",
                                "hrmp-hies-import", new Object[0]), key, "start"));
                    }
                });

            }catch (Throwable e){
                // Throwable is caught, so errors as well as exceptions become a row message
                // instead of ending validation of the other bills.
                log.error(e);
                // String.format gets no arguments here, so the loaded text is passed through as
                // the message.
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        String.format(
                        ResManager.loadKDString("必填校验发生异常。", "MustFillInValidator_1",
                                "hrmp-hies-import", new Object[0])));

            }
        }
    }
}
