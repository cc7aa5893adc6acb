/*
 * Service entry points for import templates. Each method wraps one call (standard template
 * generation, preview, template validation, or firing a plugin event) in a Result. The Result
 * starts as success and, on any Throwable, switches to failure with code "999" and the exception
 * message. Generation and preview return the URL string from ExcelTemplateGenerate as data.
 * Validation first downloads the template from the server path, then runs
 * TemplateUtils.checkTemplate on the local copy. The two event methods build event args from the
 * params map, load the import plugins for the given plugin key, fire the named event through
 * HRImpPluginEngine, and return the same args object.
 */
package kd.hr.impt.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.validate.util.TemplateUtils;
import kd.hr.impt.mservice.api.ITemplateService;

public class TemplateService implements ITemplateService {

    private static Log log = LogFactory.getLog(TemplateService.class);


   /**
    * Both maps go straight to the generator. Data holds the returned URL and stays unset on
    * failure.
    */
   @Override
    public Result genStandardTpl(Map<String, Object> map, Map<String, Map<String, DynamicObject[]>> conditionDataMap) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            String url = ExcelTemplateGenerate.genStandardTpl(map, conditionDataMap);
            result.setData(url);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            // The code "999" marks every failure in this class, including a rejected template in
            // templateValidate, so only msg tells them apart.
            result.setCode("999");
            // getMessage can return null, which leaves msg null on failure.
            result.setMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 模板预览
     *
     * @param templateData 用模板对象
     */
    @Override
    public Result genPreView(DynamicObject templateData, Map<String, Object> mapParam) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            // The preview URL from the generator becomes the data. Any exception is handled the
            // same way as in genStandardTpl.
            String url = ExcelTemplateGenerate.genPreView(templateData, mapParam);
            result.setData(url);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 模板校验（模板新增、修改时使用校验模板合法性使用）
     *
     * @param serverPath 模板文件的服务器路径
     */
    @Override
    public Result templateValidate(String serverPath, String pageMainEntityNum, String importPlugin, String extParam) {

        Result result = new Result();
        result.setSuccess(true);
        try {
            log.info("templateValidate_param:pageMainEntityNum=" + pageMainEntityNum);
            // checkTemplate works on the local path returned here. A failed download ends up in
            // the catch block.
            String localPath = ImportFileUtil.downloadFile(serverPath);
            //调模板校验的方法
            Map<String, Object> ret = TemplateUtils.checkTemplate(localPath, pageMainEntityNum, importPlugin, extParam);
            // Data is set before the msg check, so a rejected template still returns the full
            // check result to the caller.
            result.setData(ret);
            // A result without "msg", or with an empty one, counts as a valid template. A null ret
            // or a non-String msg throws and is reported through the catch.
            String msg = (String) ret.get("msg");
            // 模板合法性校验不通过
            if (StringUtils.isNotEmpty(msg)) {
                result.setCode("999");
                result.setSuccess(false);
                result.setMsg(msg);
            }

        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }


    @Override
    public Result beforeShowTemplateSelectListEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {


            //组装BeforeShowTemplateSelectListEventArgs的数据结构
            String extParam = (String) params.get("extParam");
            // If extParam is absent from params, null is passed to the args as is.
            BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs(extParam);

            //根据导入插件标识获取插件
            Object importPlugin = params.get("importPlugin");
            args.setFormId((String) params.get("formId"));
            args.setBillFormId((String) params.get("billformid"));
            // The plugin lookup is narrowed to the single entityId from params, and the other
            // lookup arguments stay null. Note that the form id keys are "formId" and lower-case
            // "billformid".
            List<HRImportPlugin> hrImportPlugin = UserImportPluginUtil.getHRImportPlugin((String) importPlugin, null,
                    null, extParam, null, Collections.singletonList((String) params.get("entityId")));
            //执行显示模板选择列表前事件插件
            HRImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "beforeShowTemplateSelectList",args);
            // Data is the args object after the plugins have run.
            result.setData(args);

        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;

    }

    @Override
    public Result afterLoadStartPageEvent(Map<String, Object> params) {

        Result result = new Result();
        result.setSuccess(true);

        try {
            // The whole params map, including extParam, is written to the info log as JSON.
            log.info("afterLoadStartPageEvent_params:" + JSONObject.toJSONString(params));

            //通过单标识的方式获取插件
            //组装AfterLoadStartPageEventArgs的数据结构
            String extParam = (String) params.get("extParam");
            String formId = (String) params.get("formId");
            String pageId = (String) params.get("pageId");
            AfterLoadStartPageEventArgs args = new AfterLoadStartPageEventArgs(extParam);
            args.setFormId(formId);
            args.setPageId(pageId);

            //根据导入插件标识获取插件
            String importPlugin = (String)params.get("importPlugin");
            // Unlike beforeShowTemplateSelectListEvent, this lookup is keyed by formId rather than
            // by an entityId param.
            List<HRImportPlugin> hrImportPlugin = UserImportPluginUtil.getHRImportPlugin(importPlugin, null,
                    null, extParam, null, Collections.singletonList(formId));
            //执行起始页加载后事件插件
            HRImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "afterLoadStartPage",args);

            result.setData(args);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }
}
