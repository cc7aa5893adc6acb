/*
 * Import plugin for the kdtest_00042sample entity that adds two extra columns to the generated
 * template header and excludes them from template validation. It registers two custom validators
 * and one must-fill validator. Helper methods copy agenumber into age, write the caller's extra
 * parameters into largetextfield, and add an age condition to each uniqueness filter. The age used
 * by doDataUnique is read from agenumber directly, not from the age that afterParseData writes.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.formplugin.sittest.ControlCusFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.ControlFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.DoubleMustInputValidateHandler;

/**
 * @Description : 导入功能测试
 */
public class DemoImportPlugin extends HRDataBaseList implements HRImportPlugin {

    /**
     * 实体名称
     */
    private final static String ENTITY_NAME = "kdtest_00042sample";

    /**
     * 实体字段 文本字段
     */
    public final static String ENTITY_FIELD = "textfield";

    /**
     * 自定义字段
     */
    public final static String CUS_FIELD = "cusfield";

    /**
     * Key of the added flag column; beforeTemplateValidate lists the same key so the column is
     * skipped during template checks.
     */
    public final static String CONTROL_FLAG = "controlFlag";

    /**
     * 插件动态创建额外的列--列中新增2列，是否必填和自定义字段
     * @param args
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        // For each header format belonging to this entity, the flag column and the custom decimal
        // column are appended after its existing fields.
        headerWriterFormats.forEach(x->{
            if (!ENTITY_NAME.equals(x.getEnityName())) {
                // This return leaves the lambda for the current format only, so formats of other
                // entities are not modified.
                return;
            }
            //新增一个标记字段，是否必填
            x.getFields().add(CONTROL_FLAG);
            Map<String, Object> property = new HashMap<>(10);
            property.put("DisplayName", ResManager.loadKDString("是否必填控制字段","DemoImportPlugin_0","hrmp-hies-import",new Object[0]));
            property.put("InputType", "varchar");
            property.put("PropType", null);
            property.put("InputDesc",ResManager.loadKDString("文本","MetadataServiceImpl_6","hrmp-hies-import",new Object[0]));
            x.getProperties().put(CONTROL_FLAG,property);

            //新增一个自定义字段
            x.getFields().add(CUS_FIELD);
            property = new HashMap<>(10);
            property.put("DisplayName", ResManager.loadKDString("自定义字段","DemoImportPlugin_1","hrmp-hies-import",new Object[0]));
            property.put("InputType", "decimal");
            property.put("PropType", null);
            property.put("InputDesc",ResManager.loadKDString("数字","MetadataServiceImpl_8","hrmp-hies-import",new Object[0]));
            x.getProperties().put(CUS_FIELD,property);
            if(CollectionUtils.isNotEmpty(x.getNext())){
                x.getNext().forEach(n->{
                    // Two columns were inserted, so each following format's start column grows by
                    // 2, for example from 8 to 10.
                    n.setStartColNumber(n.getStartColNumber() + 2);
                });
            }
        });
    }

    /*
    把模板中不存在的列放入IgnoreValidateMap，即可忽略对这些列的模板校验
     */
    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        Map<String, List<String>> ignoreValidateMap = new HashMap<>();
        List<String> list = new LinkedList<>();
        //是否是必填字段
        list.add(CONTROL_FLAG);
        //新增的自定义字段
        list.add(CUS_FIELD);
        // Both ignored columns are listed under this entity's name, matching CONTROL_FLAG and
        // CUS_FIELD.
        ignoreValidateMap.put(ENTITY_NAME,list);
        args.setIgnoreValidateMap(ignoreValidateMap);
    }

    /**
     * 准备数据依赖插件
     * @param args
     */
    public void afterParseData(AfterParseBillDataEventArgs args) {
        JSONObject obj = args.getData().getData();
        if(obj!=null){
            //笨办法 把agenumber取出来放进age，方便后续基于age的唯一性校验
            String agenumber = obj.getJSONObject(ENTITY_NAME).getString("agenumber");
            if (!HRStringUtils.isEmpty(agenumber)) {
                int age = new BigDecimal(agenumber).intValue();
                obj.getJSONObject(ENTITY_NAME).put("age", age);
            }
        }
    }

    /**
     * 校验模型数据依赖
     */
    public void beforeValidateModel(BeforeValidateEventArgs args) {
        String userContent = args.getExtParams();
        args.getBillDatas().forEach(data->{
            // When the extra parameters are empty nothing is written; otherwise every bill gets
            // the same text in largetextfield.
            if(!HRStringUtils.isEmpty(userContent)){
                data.getData().getJSONObject(ENTITY_NAME).put("largetextfield", userContent);
            }
        });
    }

    /**
     * 校验数据依赖
     * @param args 参数
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {

        //注册自定义校验器及必录校验器
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ControlFieldMustInputValidatorHandler());
        // One must-fill handler and two custom handlers are registered here, the two custom ones
        // under the same validator kind.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ControlCusFieldMustInputValidatorHandler());
        args.setValidator(ValidatorEnum.MUST_FILL_IN_VALIDATOR, new DoubleMustInputValidateHandler());

    }

    /**
     * 数据校验完成后逻辑处理
     */
    private List<ImportBillData> validateColumnA(List<ImportBillData> dataList, ImportLog importLog) {
        return null;
    }

    /**
     * 支持自身唯一性校验插件 id
     * @param args
     */
    public void doDataUnique(BeforeLoadEntityEventArgs args) {
        List<ImportBillData> billDataList = args.getBillDatas();
        List<QFilter> qFilterList = args.getqFilters();
        //校验
        if (billDataList == null || qFilterList == null || billDataList.size() != qFilterList.size()) {
            return;
        }
        //此处仅作样例，实际并不做真实dql年龄唯一性校验
        for (int i = 0; i < qFilterList.size(); i++) {
            QFilter qFilter = qFilterList.get(i);
            ImportBillData billData = billDataList.get(i);
            //此处作为举例，使用entity.age作为唯一性校验字段
            qFilter.and(
                    new QFilter("age", "=", billData.getData().getJSONObject(ENTITY_NAME).get("agenumber")));
        }
        return;
    }

    /**
     * 支持新增插件刷新页面数据
     * @param args 完整的执行后返回信息
     */
    public void beforeDispatchData(AfterValidateEventArgs args) {
        args.getExtParams();
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {

    }
}
