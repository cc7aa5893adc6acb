/*
 * Opens the hies_taskinfo list in a new main tab when a task is clicked, filtered to records the
 * current user created and tagged with the import operation type, showing it from the parent page
 * when one can be found and otherwise from the main view.
 */
package kd.hr.impt.business;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hies.common.enu.OprType;

/**
 * 点击任务后打开当前用户创建的导入任务列表
 */
public class ImportTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hies_taskinfo");
        ListFilterParameter filterParameter = new ListFilterParameter();
        // Only rows whose creator equals the request context's current user id are listed.
        filterParameter.setFilter(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
        showParameter.setListFilterParameter(filterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("oprtype", OprType.IMPORT.getValue());
        showParameter.setCustomParam("checkRightAppId", "15NPDX/GJFOO");
        IFormView parentView = this.getParentView();
        // With no resolvable parent page the list opens from the main view; otherwise the parent
        // view shows it and its form action is then sent through the main view.
        if (parentView == null) {
            getMainView().showForm(showParameter);
            return;
        }
        parentView.showForm(showParameter);
        getMainView().sendFormAction(parentView);

    }

    public IFormView getParentView() {
        // Returns null when there is no job form info or its parent page id is blank; otherwise
        // the view is fetched from the current session without plugins.
        if (this.getJobFormInfo() != null && !StringUtils.isBlank(this.getJobFormInfo().getParentPageId())) {
            return SessionManager.getCurrent().getViewNoPlugin(this.getJobFormInfo().getParentPageId());
        }
        return null;
    }
}
