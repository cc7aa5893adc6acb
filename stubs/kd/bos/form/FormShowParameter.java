/* Stand-in for the host platform's form show parameter: form id, page ids, custom parameters, open style, status and close call-back. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Holds show settings in plain fields; status starts as ADDNEW, and createFormShowParameter casts
 * the formId entry to String and copies every other entry, in map order, as a custom parameter.
 */
public class FormShowParameter {
    private String formId;
    private String appId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;

    /** "formId" of the map is the form id, every other entry becomes a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> param) {
        FormShowParameter p = new FormShowParameter();
        for (Map.Entry<String, Object> e : param.entrySet()) {
            if ("formId".equals(e.getKey())) {
                p.setFormId((String) e.getValue());
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
