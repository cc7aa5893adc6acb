/*
 * Import plugin for the jnc_course entity that adds two extra header columns, excludes them from
 * template checks, and registers extra validators. It suffixes the parsed number field and adds an
 * age condition to uniqueness filters. It also widens reference-data lookups: beforeQueryRefBd
 * turns the first current-version filter it finds into a constant condition and sets the hasHis
 * field. afterQueryRefBd acts only when hasHis is set, reducing the returned rows to one. This
 * means the two hooks must run in that order on the same plugin instance.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.formplugin.sittest.ControlCusFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.ControlFieldMustInputValidatorHandler;
import kd.hr.impt.formplugin.sittest.DoubleMustInputValidateHandler;

/**
 * @Description : 导入功能测试新插件
 */
public class DemoImportIgnoreFieldPlugin extends HRDataBaseList implements HRImportPlugin {


    /**
     * 是否命中了当前版本过滤条件（改为查询历史版本）
     */
    private boolean hasHis = false;

    /**
     * 实体名称
     */
    public final static String ENTITY_NAME = "jnc_course";

    /**
     * 实体字段 文本字段
     */
    public final static String ENTITY_FIELD = "textfield";

    /**
     * 自定义字段
     */
    public final static String CUS_FIELD = "cusfield";

    /**
     * Key of the added flag column; beforeTemplateValidate uses the same key so this column is
     * not checked against the template.
     */
    public final static String CONTROL_FLAG = "controlFlag";

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        // For each header format of this entity, two columns are appended after its existing
        // fields, each with its own property map.
        headerWriterFormats.forEach(x->{
            // This return only skips the current format inside the lambda, so formats of other
            // entities are left untouched.
            if (!ENTITY_NAME.equals(x.getEnityName())) {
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
                    // Both new columns push every following format two columns to the right, for
                    // example a format starting at column 5 moves to 7.
                    n.setStartColNumber(n.getStartColNumber() + 2);
                });
            }
        });
    }

    /**
     * 模板校验插件 忽略校验列值
     * @param args 校验参数
     */
    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        Map<String, List<String>> ignoreValidateMap = new HashMap<>();
        List<String> list = new LinkedList<>();
        //是否是必填字段
        list.add(CONTROL_FLAG);
        //新增的自定义字段
        list.add(CUS_FIELD);
        // The ignore map is keyed by entity name, and its two entries match CONTROL_FLAG and
        // CUS_FIELD.
        ignoreValidateMap.put(ENTITY_NAME,list);
        args.setIgnoreValidateMap(ignoreValidateMap);
    }

    /**
     * 模板校验插件 业务校验
     * @param args 校验参数
     */
    @Override
    public void afterTemplateValidate(AfterTemplateValidateEventArgs args){
        Map<String, Collection<String>> entityFields= args.getEntityFields();
        // Reads the column names the template holds for this entity and looks for the CUS_FIELD
        // column among them; without it the plug-in's message is added to the check's message.
        Collection<String> collection =  entityFields.get(ENTITY_NAME);
        if(!collection.contains(CUS_FIELD)){
            args.setErrorMsg(args.getErrorMsg().concat(ResManager.loadKDString("模板不符合规范，请确认是否包含cusfield列","DemoImportPlugin_0","hrmp-hies-import",new Object[0])));
        }
    }

    /**
     * 准备数据依赖插件
     * @param args 参数
     */
    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        JSONObject obj = args.getData().getData();
        if(obj!=null){
            // Requires the parsed data to contain an object under the entity name; a number "A01"
            // becomes "A01_777".
            String number = obj.getJSONObject(ENTITY_NAME).getString("number");
            obj.getJSONObject(ENTITY_NAME).put("number", number+"_777");
        }
    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        // Every bill in the batch gets the same suffix applied to its number before validation.
        args.getBillDatas().forEach(data-> {
            JSONObject obj = data.getData();
            String number = obj.getJSONObject(ENTITY_NAME).getString("number");
            obj.getJSONObject(ENTITY_NAME).put("number", number+"_777");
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
        // Two handlers are registered under the custom validator kind and one under the must-fill
        // kind.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ControlCusFieldMustInputValidatorHandler());
        args.setValidator(ValidatorEnum.MUST_FILL_IN_VALIDATOR, new DoubleMustInputValidateHandler());

    }

    /**
     * 数据校验完成后逻辑处理
     */
    private List<ImportBillData> validateColumnA(List<ImportBillData> dataList,ImportLog importLog) {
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
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        hasHis = false;
        QFilter[] filters = args.getFilters();
        // With no filters there is nothing to rewrite, and hasHis stays false.
        if (ArrayUtils.isEmpty(filters)) {
            return;
        }
        //找到第一个当前版本过滤条件（含嵌套条件）后改为恒真条件并停止查找
        outer:
        for (QFilter qf : filters) {
            if ("iscurrentversion".equals(qf.getProperty())) {
                // Rewriting property and value in place changes the matched condition itself, so
                // the filter array passed back below carries the change.
                qf.__setProperty("1");
                qf.__setValue(1);
                hasHis = true;
                // A plain break is enough here because this is the outer loop's own body.
                break;
            }
            // Only one level of nesting under each top-level filter is searched; a current-version
            // condition nested deeper is not found.
            List<QFilter.QFilterNest> nests = qf.getNests(false);
            for (QFilter.QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                if ("iscurrentversion".equals(filter.getProperty())) {
                    filter.__setProperty("1");
                    filter.__setValue(1);
                    hasHis = true;
                    break outer;
                }
            }
        }
        args.setFilters(filters);
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // Without a rewritten current-version filter the query results pass through as they are.
        if (!hasHis) {
            return;
        }
        DynamicObject[] datas = args.getDatas();
        if (ArrayUtils.isEmpty(datas)) {
            return;
        }
        // The TreeSet compares by number and name joined with ";", so rows sharing both collapse
        // into the first one seen and the rest are sorted; rows (A,x),(A,x),(B,y) become [A;x,
        // B;y].
        List<DynamicObject> collect = Arrays.stream(datas)
                .collect(Collectors.collectingAndThen(Collectors.toCollection(() ->
                                new TreeSet<DynamicObject>(Comparator.comparing(item -> item.getString("number") + ";" + item.getString("name")))),
                        ArrayList::new));
        // Only the first row after sorting is returned, so from the example above just A;x
        // remains.
        DynamicObject[] dynamicObjects = {collect.get(0)};
        args.setDatas(dynamicObjects);
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {

    }


    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // Turns off the repeat-data validator for this import context.
        args.setDisableRepeatDataValidator(true);
    }
}
