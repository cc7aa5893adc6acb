/*
 * Event arguments for before the template download list page opens, built from the extension
 * parameter string only; formId and billFormId stay null until their setters run.
 */
package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPublic;

/**
 * 打开模板下载列表页面前事件类
 *
 */
@SdkPublic(scriptName = "打开模板下载列表页面前事件参数")
public class BeforeShowTemplateSelectListEventArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = 6443298767843295738L;
    private String formId;
    /**
     * Both ids are plain strings, with no check for empty or null values.
     */
    private String billFormId;

    public BeforeShowTemplateSelectListEventArgs(String extParams) {
        super(extParams);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
