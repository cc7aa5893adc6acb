/* Stand-in for the host platform's form view: holds the show parameter, a data model of the form's entity, the controls and the plug-ins, raises the form events and records what it was asked to show. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final FormRoot root;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final List<String> downloadUrls = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<IFormView> sentFormActions = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private Object returnData;
    private boolean closed;

    /** A view of the form: page ids are assigned when missing; the form's definition gives the data model, the field and layout controls and the plug-ins. */
    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (showParameter.getRootPageId() == null) {
            showParameter.setRootPageId(showParameter.getPageId());
        }
        JSONObject definition = showParameter.getFormId() == null ? null : EntityMetadataCache.getFormMetadata(showParameter.getFormId());
        this.root = new FormRoot(showParameter.getFormId());
        if (definition != null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(showParameter.getFormId());
            this.model = new FormModel(type, this);
            root.addControls(createControls(type));
            root.addControls(createLayout(definition.getJSONArray("controls")));
        } else {
            this.model = null;
        }
        root.setView(this);
        SessionManager.getCurrent().register(this);
        JSONArray pluginClasses = definition == null ? null : definition.getJSONArray("plugins");
        for (int i = 0; pluginClasses != null && i < pluginClasses.size(); i++) {
            try {
                addPlugin((AbstractFormPlugin) Class.forName(pluginClasses.getString(i)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + pluginClasses.getString(i), e);
            }
        }
    }

    /**
     * Opens the form as the host does: a view of its definition (a report view for "formType": "report"), its
     * plug-ins' listeners, then new data or, for a bill parameter with a primary key, the stored record.
     */
    public static FormView open(FormShowParameter parameter) {
        JSONObject definition = EntityMetadataCache.getFormMetadata(parameter.getFormId());
        FormView view = definition != null && "report".equals(definition.getString("formType")) ? new ReportView(parameter) : new FormView(parameter);
        view.registerListener();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null) {
            view.createNewData();
        } else {
            view.loadData(pk);
        }
        return view;
    }

    /** The layout controls of a definition: {"key", "type": tab, toolbar, button (with its "operationKey") or a panel}. */
    private static List<Control> createLayout(JSONArray controls) {
        List<Control> list = new ArrayList<>();
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            String key = control.getString("key");
            switch (String.valueOf(control.getString("type"))) {
                case "tab":
                    list.add(new Tab(key));
                    break;
                case "toolbar":
                    list.add(new Toolbar(key));
                    break;
                case "button":
                    list.add(new Button(key, control.getString("operationKey")));
                    break;
                default:
                    list.add(new Container(key));
                    break;
            }
        }
        return list;
    }

    private static List<Control> createControls(DynamicObjectType type) {
        List<Control> controls = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            if ("id".equals(name)) {
                continue;
            }
            if (prop instanceof EntryProp) {
                EntryGrid grid = new EntryGrid(name);
                grid.addControls(createControls(((EntryProp) prop).getDynamicCollectionItemPropertyType()));
                controls.add(grid);
                continue;
            }
            FieldEdit edit;
            if (prop instanceof BasedataProp) {
                edit = new BasedataEdit(name);
            } else if (prop instanceof ComboProp) {
                edit = new ComboEdit(name);
            } else {
                edit = new FieldEdit(name);
            }
            edit.setProperty(prop);
            controls.add(edit);
        }
        return controls;
    }

    // ---- plug-ins and form events ----

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void registerListener() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.registerListener(e);
        }
    }

    /** New data of the entity; afterCreateNewData runs while the model is initialising (no property-changed events), then afterBindData. */
    public void createNewData() {
        model.setDataEntity(model.newDataEntity());
        EventObject e = new EventObject(this);
        model.beginInit();
        try {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.afterCreateNewData(e);
            }
        } finally {
            model.endInit();
        }
        bindData();
    }

    /** Loads the stored row of the form's entity; afterLoadData runs while the model is initialising, then afterBindData. */
    public void loadData(Object pk) {
        model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, showParameter.getFormId()));
        EventObject e = new EventObject(this);
        model.beginInit();
        try {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.afterLoadData(e);
            }
        } finally {
            model.endInit();
        }
        bindData();
    }

    /** New data copied from the stored row (without its id); afterCopyData runs while the model is initialising, then afterBindData. */
    public void copyData(Object pk) {
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(pk, showParameter.getFormId());
        copy.set("id", 0L);
        model.setDataEntity(copy);
        EventObject e = new EventObject(this);
        model.beginInit();
        try {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                p.afterCopyData(e);
            }
        } finally {
            model.endInit();
        }
        bindData();
    }

    private void bindData() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterBindData(e);
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(args);
        }
    }

    void fireBeforeDeleteRow(BeforeDeleteRowEventArgs args) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDeleteRow(args);
        }
    }

    /**
     * Records the key and raises beforeDoOperation; unless cancelled, an operation of the form's definition runs on the
     * model's data through the operation service (its errors are shown and end it), then afterDoOperation; returns
     * false when cancelled or refused.
     */
    @Override
    public boolean invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        FormOperate op = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return false;
        }
        if (model != null && model.getDataEntityType().hasOperation(operateKey)) {
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, showParameter.getFormId(),
                    new DynamicObject[]{model.getDataEntity()}, OperateOption.create());
            if (!result.isSuccess()) {
                showErrorNotification(result.getMessage());
                return false;
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return true;
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        if (key.equalsIgnoreCase(root.getKey())) {
            return (T) root;
        }
        return (T) root.findControl(key);
    }

    @Override
    public Control getRootControl() {
        return root;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(showParameter.getParentPageId());
    }

    /** Records the parameter; it gets a page id, this page as parent and this page's root page id. A form (not a list) with a definition is opened. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        parameter.setParentPageId(getPageId());
        if (parameter.getRootPageId() == null) {
            parameter.setRootPageId(showParameter.getRootPageId());
        }
        shownForms.add(parameter);
        if (!(parameter instanceof ListShowParameter) && EntityMetadataCache.getFormMetadata(parameter.getFormId()) != null) {
            open(parameter);
        }
    }

    @Override
    public void showMessage(String msg) {
        // The message is only added to the list that getMessages returns, whereas the platform
        // shows it to the user on the page.
        messages.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        // This only records the text for getErrorNotifications and shows nothing, unlike the
        // platform, which pops the notification up on the page.
        errorNotifications.add(msg);
    }

    @Override
    public void showTipNotification(String msg) {
        tipNotifications.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        successNotifications.add(msg);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void download(String url) {
        // The URL is only recorded for getDownloadUrls, whereas the platform has the user's
        // browser fetch it.
        downloadUrls.add(url);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            // Visibility is only stored for getVisible and no control changes, whereas the
            // platform hides or shows the controls on the page.
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            // The enabled state is only stored for getEnable and no control changes, whereas the
            // platform locks or unlocks the controls on the page.
            enable.put(key, value);
        }
    }

    @Override
    public void updateView() {
        // Only an empty key is recorded in getUpdatedViews, whereas the platform sends the whole
        // form's current data to the page again.
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the page; with a close call-back, the parent view's plug-ins get closedCallBack with the returned data. */
    @Override
    public void close() {
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        IFormView parent = getParentView();
        if (showParameter.getCloseCallBack() != null && parent instanceof FormView) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(this, showParameter.getCloseCallBack().getActionId(), returnData);
            Object controller = showParameter.getCloseCallBack().getController();
            for (AbstractFormPlugin p : new ArrayList<>(((FormView) parent).plugins)) {
                if (controller == null || controller == p || !(controller instanceof AbstractFormPlugin)) {
                    p.closedCallBack(evt);
                }
            }
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        // The view is only recorded in getSentFormActions, whereas the platform sends that view's
        // pending actions to its page.
        sentFormActions.add(view);
    }

    // ---- what was recorded ----

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    public List<String> getDownloadUrls() {
        return downloadUrls;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    public List<IFormView> getSentFormActions() {
        return sentFormActions;
    }

    /** The last visibility set for the key, or null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** The last enabled state set for the key, or null when never set. */
    public Boolean getEnable(String key) {
        return enable.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
