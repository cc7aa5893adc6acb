/* Stand-in for the host platform's form view interface: what plug-ins ask of the form they run in. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Declares the calls plug-ins make on their form: model, controls, page cache, navigation,
 * messages and visibility.
 */
public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    IPageCache getPageCache();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showFieldTip(FieldTip fieldTip);

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void returnDataToParent(Object returnData);

    void close();

    void sendFormAction(IFormView view);

    boolean invokeOperation(String operateKey);
}
