/*
 * Event arguments for after the import start page loads: form and page ids, the extension
 * parameter string and two switches for model view and model item selection. They are built from
 * the extension string alone, with no import context.
 */
package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPublic;

/**
 * 导入引导起始页加载完成后事件参数
 *
 * */
@SdkPublic(scriptName = "导入引导起始页加载完成后事件参数")
public class AfterLoadStartPageEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 8418257698272259499L;
    private String formId;

    private String pageId;

    private String extParams;

    /**
     * Both switches read false until their setters run.
     */
    private boolean enableSelectModelView;

    private boolean enableSelectModelItem;

    public AfterLoadStartPageEventArgs(String extParams) {
        super(extParams);
        // Keeps its own copy because getExtParams below is overridden to read this field, so
        // setExtParams changes what callers see without altering the value passed to the base
        // constructor.
        this.extParams = extParams;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    public boolean isEnableSelectModelView() {
        return enableSelectModelView;
    }

    public void setEnableSelectModelView(boolean enableSelectModelView) {
        this.enableSelectModelView = enableSelectModelView;
    }

    public boolean isEnableSelectModelItem() {
        return enableSelectModelItem;
    }

    public void setEnableSelectModelItem(boolean enableSelectModelItem) {
        this.enableSelectModelItem = enableSelectModelItem;
    }
}
