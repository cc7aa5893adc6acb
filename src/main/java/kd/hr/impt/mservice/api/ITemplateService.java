/* Template service of the module, reached by other apps through DispatchServiceHelper. */
package kd.hr.impt.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.Result;

public interface ITemplateService {

    /**
     * Called in the tests with a map holding tplId, the template's primary key, and a null
     * condition map; the returned Result carries the path of the generated template workbook as
     * its data.
     */
    Result genStandardTpl(Map<String, Object> map, Map<String, Map<String, DynamicObject[]>> conditionDataMap);

    Result genPreView(DynamicObject templateData, Map<String, Object> mapParam);

    Result templateValidate(String serverPath, String pageMainEntityNum, String importPlugin, String extParam);

    Result beforeShowTemplateSelectListEvent(Map<String, Object> params);

    Result afterLoadStartPageEvent(Map<String, Object> params);
}
