/* Stand-in for the host platform's close call-back: the plug-in to notify and the action id when a shown form closes. */
package kd.bos.form;

public class CloseCallBack {
    private final Object controller;
    private final String actionId;

    public CloseCallBack(Object controller, String actionId) {
        this.controller = controller;
        this.actionId = actionId;
    }

    public Object getController() {
        return controller;
    }

    public String getActionId() {
        return actionId;
    }
}
