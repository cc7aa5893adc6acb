/* Stand-in for the HR library's base of base-data edit form plug-ins: a form plug-in with model value shortcuts. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRBaseDataCommonEdit extends AbstractFormPlugin {
    protected Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    protected void setModelNullVal(String key) {
        getModel().setValue(key, null);
    }
}
