/*
 * Backs the field style report of one entity (hies_tplfieldstyle), shown by FieldStyleFormPlugin
 * in the entity's tab. It leaves what the dialog reads on OK: its page id in the local cache under
 * the root page id plus the entity number, the entity's style JSON in its page cache under the
 * entity number, and the entity's merge setting among its report query's custom parameters.
 */
package kd.hr.impt.formplugin.fieldstyle;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.hr.impt.common.LocalCacheHelper;

import org.apache.commons.lang3.StringUtils;

public class FieldStyleReportPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entityNumber = showParameter.getCustomParam("entityNumber");
        LocalCacheHelper.getLocalCache().put(showParameter.getRootPageId() + entityNumber, this.getView().getPageId());
        // fieldstyle is the template's whole style JSON, keyed by entity number
        Object fieldStyle = showParameter.getCustomParam("fieldstyle");
        if (fieldStyle != null && StringUtils.isNotBlank(fieldStyle.toString())) {
            JSONObject entityStyle = JSONObject.parseObject(fieldStyle.toString()).getJSONObject(entityNumber);
            if (entityStyle != null) {
                this.getPageCache().put(entityNumber, entityStyle.toJSONString());
            }
        }
        ((ReportView) this.getView()).getQueryParam().getCustomParam().put("fieldmerge", showParameter.getCustomParam("fieldmerge"));
    }
}
