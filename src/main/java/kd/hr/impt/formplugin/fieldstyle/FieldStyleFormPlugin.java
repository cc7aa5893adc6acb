/*
 * Builds a tabbed dialog with one embedded field-style form per entity, then gathers each tab's
 * column settings and returns them to the parent view. afterCreateNewData parses the
 * entityFieldMap custom parameter, adds a tab page per entry to the tabap container, and shows the
 * hies_tplfieldstyle form inside it. When the btnok button is clicked, beforeClick parses the same
 * parameter again and finds each child view through a page id cached under the root page id plus
 * the tab key. From each child that is a report view it reads style, column order and merge
 * settings. All three results are keyed by tabPageKey, so both methods depend on the same map
 * shape.
 */
package kd.hr.impt.formplugin.fieldstyle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.hr.impt.common.LocalCacheHelper;

import org.apache.commons.lang3.StringUtils;

public class FieldStyleFormPlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log LOGGER = LogFactory.getLog(FieldStyleFormPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the btnok control gets a click listener, and beforeClick also requires the clicked
        // button's operation key to be btnok before it returns any data.
        this.addClickListeners(new String[]{"btnok"});
    }

    public void beforeClick(BeforeClickEvent evt) {
        String operationKey = ((Button)evt.getSource()).getOperationKey();
        if (operationKey != null && operationKey.equals("btnok")) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Each key of entityFieldMap is itself a JSON object carrying tabPageKey and
            // tabPageName, and each value is that tab's field map; afterCreateNewData reads the
            // same structure.
            JSONObject fields = (JSONObject)JSON.parse(customParams.get("entityFieldMap").toString());
            JSONObject returnData = new JSONObject(); //传递表格列样式
            JSONObject fieldStyle = new JSONObject(); //表格列样式
            JSONObject fieldOrder = new JSONObject(); //表格列顺序
            JSONObject fieldMerge = new JSONObject(); //列合并
            if (fields != null) {
                for (Iterator iterator = fields.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    String tabPageKey = ((JSONObject)entry.getKey()).getString("tabPageKey");
                    // The child page id is read from the local cache under root page id
                    // concatenated with the tab key, for example root "R1" and key "emp" give
                    // cache key "R1emp".
                    String pageId = (String) LocalCacheHelper.getLocalCache().get(this.getView().getFormShowParameter().getRootPageId() + tabPageKey);
                    FormView tabView = (FormView) SessionManager.getCurrent().getViewNoPlugin(pageId);
                    // Only report views contribute, so a tab whose view is of any other type gets
                    // no entry in any of the three result maps.
                    if (tabView instanceof ReportView) {
                        LOGGER.info("FieldStyleFormPlugin.returnDataToParent(),customParams:{}", tabView.getPageCache().get("customParams"));
                        // The child keeps its style JSON in its own page cache under the bare tab
                        // key and its order under the tab key plus "#order".
                        fieldStyle.put(tabPageKey, JSONObject.parseObject(tabView.getPageCache().get(tabPageKey)));
                        String fieldOrderString = tabView.getPageCache().get(tabPageKey + "#order");
                        LOGGER.info("FieldStyleFormPlugin.returnDataToParent(),tabPageKey:{},fieldOrderString:{}", tabPageKey, fieldOrderString);
                        // When the child recorded no order, the order falls back to the field keys
                        // of its "fields" custom parameter sorted by seq, serialised as a JSON
                        // array string.
                        if (StringUtils.isBlank(fieldOrderString)) {
                            fieldOrder.put(tabPageKey, JSONObject.toJSONString(getStoredFields((JSONObject) tabView.getFormShowParameter().getCustomParams().get("fields"))));
                        } else {
                            fieldOrder.put(tabPageKey, fieldOrderString);
                        }
                        Object merge = ((ReportView) tabView).getQueryParam().getCustomParam().get("fieldmerge");
                        // A JSON object merge setting is stored as its JSON text, and any other
                        // value, null included, is stored unchanged.
                        if (merge instanceof JSONObject) {
                            fieldMerge.put(tabPageKey, merge.toString());
                        }else {
                            fieldMerge.put(tabPageKey, merge);
                        }
                    }
                }
            }
            returnData.put("fieldstyle", fieldStyle);
            returnData.put("fieldorder", fieldOrder);
            returnData.put("fieldmerge", fieldMerge);
            LOGGER.info("FieldStyleFormPlugin.returnDataToParent(),returnData:{}", returnData);
            // The parent receives one object with fieldstyle, fieldorder and fieldmerge maps, each
            // keyed by tabPageKey.
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * Sorts the field entries by the integer seq of each value and keeps the keys;
     * {"a":{"seq":2},"b":{"seq":1}} gives ["b","a"], and because the sort is stable, equal seq
     * values keep the map's order.
     */
    private List<String> getStoredFields(JSONObject fields) {
        return fields.entrySet().stream().sorted(Comparator.comparingInt((entry) -> {
            return ((JSONObject)entry.getValue()).getIntValue("seq");
        })).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("FieldStyleFormPlugin.afterCreateNewData(),customParams:{}", customParams);
        // Parsing into a LinkedHashMap keeps the entries in JSON order, so the tabs are created in
        // the order they are listed.
        Map<String, Object> fields = JSONObject.parseObject(customParams.get("entityFieldMap").toString(), LinkedHashMap.class);
        Container container = (Container)this.getView().getControl("tabap");
        if (fields != null) {
            for (Iterator iterator = fields.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String tabPageKey = ((JSONObject)entry.getKey()).getString("tabPageKey");
                String tabPageName = ((JSONObject)entry.getKey()).getString("tabPageName");
                TabPageAp tabPageAp = new TabPageAp();
                // The tab's id and key are both "tab_" plus the tab key, and the same string is
                // used below as the target key for the embedded form.
                tabPageAp.setId("tab_" + tabPageKey);
                tabPageAp.setKey("tab_" + tabPageKey);
                tabPageAp.setName(new LocaleString(tabPageName));
                container.addControls(Collections.singletonList(tabPageAp.createControl()));
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("formId", "hies_tplfieldstyle");
                param.put("entityNumber", tabPageKey);
                param.put("entityName", tabPageName);
                // The tab's field map is passed on as "fields", which is the custom parameter
                // getStoredFields reads back from the child when no order was cached.
                param.put("fields", entry.getValue());
                param.put("tmpltype", customParams.get("tmpltype"));
                param.put("fieldstyle", customParams.get("fieldstyle"));
                // fieldmerge is expected to be a JSON object keyed by tab key, and only this tab's
                // value is forwarded; when it is absent or blank, no fieldmerge parameter is sent
                // at all.
                if (customParams.get("fieldmerge") != null && StringUtils.isNotBlank(customParams.get("fieldmerge").toString())) {
                    param.put("fieldmerge", JSONObject.parseObject(customParams.get("fieldmerge").toString()).getString(tabPageKey));
                }
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                // Showing the form in-container, targeted at the new tab page, makes each child
                // form render inside its own tab.
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("tab_" + tabPageKey);
                this.getView().showForm(showParameter);
            }

        }
    }
}
