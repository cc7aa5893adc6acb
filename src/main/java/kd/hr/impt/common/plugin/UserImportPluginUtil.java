/*
 * Creates the import plug-ins of a run: first those of the page's importPlugin text, then those of
 * the template's "plugin" field. Either text is a JSON array of hies_plugins rows
 * ([{"className": "...", "enabled": true}], rows with enabled false skipped) or comma-separated
 * class names. Plug-ins are created by class name with their no-argument constructor. The default
 * plug-ins of the template's entities (DefaultImportPluginService) follow.
 */
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.impt.business.DefaultImportPluginService;

public class UserImportPluginUtil {

    public static List<HRImportPlugin> getHRImportPlugin(String importPlugin, String templatePlugins, String pageId,
                                                         String extParam, Map<String, Object> customParams,
                                                         List<String> tplAllEntitys) {
        List<HRImportPlugin> plugins = new ArrayList<>();
        for (String className : getClassNames(importPlugin)) {
            plugins.add(create(className));
        }
        for (String className : getClassNames(templatePlugins)) {
            plugins.add(create(className));
        }
        List<String> defaultPlugins = DefaultImportPluginService.getDefaultPlugins(tplAllEntitys);
        for (String className : defaultPlugins == null ? new ArrayList<String>() : defaultPlugins) {
            plugins.add(create(className));
        }
        return plugins;
    }

    private static List<String> getClassNames(String plugins) {
        List<String> names = new ArrayList<>();
        if (StringUtils.isBlank(plugins)) {
            return names;
        }
        if (plugins.trim().startsWith("[")) {
            for (Object row : JSON.parseArray(plugins)) {
                JSONObject plugin = (JSONObject) row;
                if (!Boolean.FALSE.equals(plugin.getBoolean("enabled"))) {
                    names.add(plugin.getString("className"));
                }
            }
        } else {
            for (String name : plugins.split(",")) {
                if (StringUtils.isNotBlank(name)) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    private static HRImportPlugin create(String className) {
        try {
            return (HRImportPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(new ErrorCode("999", "Cannot create import plug-in " + className + ": " + e));
        }
    }
}
