/*
 * Backs the edit form for an import/export template: it keeps one tab page and a set of field-tree
 * rows in "tpltreeentryentity" for each entity in sync with the main entity, template type, entity
 * type, import type and unique-value fields. Lifecycle hooks fill defaults and rebuild tabs and
 * the tree when a record is created, copied or loaded, and propertyChanged keeps them current as
 * the user edits. beforeDoOperation validates saves. Modal dialogs for preview, style config,
 * custom plugins and organisation selection return through closedCallBack. The page cache carries
 * the active tab key and the template type captured before the organisation F7 opens.
 */
package kd.hr.impt.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.EnumApplyScopeType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;
import kd.hr.impt.mservice.api.ITemplateService;

/**
 * 导入导出通用模板配置页面
 */
public class TemplateConfPlugin extends HRBaseDataCommonEdit implements UploadListener, RowClickEventListener, TabSelectListener, BeforeF7SelectListener, ClickListener {

    /**
     * Shared logger, written to before the preview service call and on every non-null dialog
     * result.
     */
    private static final Log log = LogFactory.getLog(TemplateConfPlugin.class);
    /**
     * 自定义逻辑处理插件选择框-绑定该回调
     */
    public static final String ACTION_SELECT_SERVICE_PLUGINS = "closeCallBack_selectServicePlugins";

    /**
     * 自定义关联字段选择框-绑定该回调
     */
    public static final String ACTION_CLOSECALLBACK_CONDFIELD = "closeCallBack_condField";

    /**
     * 组织选择框-绑定该回调
     */
    public static final String ACTION_CLOSECALLBACK_ORGFIELD = "closeCallBack_orgField";

    /**
     * 模板样式配置界面-绑定该回调
     */
    public static final String ACTION_CLOSECALLBACK_CONFIGCSS = "closeCallBack_configcss";


    /**
     * 控件key-对象标签页
     */
    public static final String KEY_OBJECT_TAB = "objtabap";

    /**
     * 控件key-样式配置按钮
     */
    public static final String BTN_CONFIGCSS = "btn_configcss";

    /**
     * 控件key-确定按钮
     */
    public static final String KEY_BTNOK = "btnok";

    /**
     * 控件key-取消按钮
     */
    public static final String KEY_BTNCANCEL = "btncancel";

    /**
     * pageCache-当前激活标签页
     */
    private static final String TPL_CURRENT_TAB = "tpl_current_tab";


    /**
     * 字段key-模板类型选择框
     */
    private static final String FIELD_TEMPLATETYPE = "tmpltype";


    /**
     * Key of the main-entity base data field; its id, name and number drive tab creation, the
     * preview service routing and several save checks.
     */
    private static final String FIELD_BIZOBJ = "entity";

    /**
     * 字段key-组织
     */
    private static final String FIELD_ORG = "orgfield";

    /**
     * url参数名称：实体id
     */
    private static final String PARAM_BINDENTITYID = "bindEntityId";

    /**
     * 控件key-预览按钮
     */
    public static final String BTN_PREVIEW = "btn_preview";

    /**
     * Wires every control this plugin reacts to. The organisation F7 listener lets beforeF7Select
     * attach a close callback. Toolbar item clicks go to itemClick, and tab selection goes to
     * tabSelected.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners("plugin", "configfieldcond",
            BTN_PREVIEW, BTN_CONFIGCSS, KEY_BTNOK);

        // The cast assumes "orgfield" is a base data editor; any other control type would fail
        // here during listener registration.
        BasedataEdit orgField = this.getView().getControl(FIELD_ORG);
        orgField.addBeforeF7SelectListener(this);

        addClickListeners("advcontoolbarap3", "bdpropkey", "pagepanel");
        // Items of the field toolbar, including the preview and style buttons, arrive through
        // itemClick rather than click.
        Toolbar fieldToolbar = getControl("toobar_field");
        fieldToolbar.addItemClickListener(this);

        // Selecting a tab on the object tab control records its key in the page cache via
        // tabSelected.
        Tab tab = this.getControl(KEY_OBJECT_TAB);
        tab.addTabSelectListener(this);
    }


    /**
     * Handles the preview and style-config toolbar items. Both need a main entity, so the isMissingMainEntity
     * guard runs before the switch.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        DynamicObject bizobject = (DynamicObject) this.getModel().getValue(FIELD_BIZOBJ);

        // isMissingMainEntity returns true when the action is blocked. For example, pressing BTN_PREVIEW with
        // no entity chosen shows the "select an entity first" tip and returns.
        if (isMissingMainEntity(itemKey, bizobject)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择实体", "TemplateConfPlugin_5", "hrmp-hies-import", new Object[0]));
            return;
        }
        switch (itemKey) {

            case BTN_PREVIEW:
                //导入类型为 导入 时校验编码名称不能为空
                String tmpltype = (String) this.getModelVal(FIELD_TEMPLATETYPE);
                // Only import templates need a name and number before previewing; export templates
                // skip this check. This return runs before the button is disabled, so the button
                // stays usable.
                if ("IMPT".equalsIgnoreCase(tmpltype)) {
                    if (ObjectUtils.isEmpty(((OrmLocaleValue) this.getModelVal("name")).getLocaleValue()) || ObjectUtils.isEmpty(this.getModelVal("number"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请填写完整编码或名称。", "TemplateConfPlugin_4", "hrmp-hies-import", new Object[0]));
                        return;
                    }
                }
                this.getView().setEnable(false, BTN_PREVIEW);
                this.getView().updateView(BTN_PREVIEW);
                // The full data entity of the form is sent to the preview service together with
                // the option map built below.
                DynamicObject dataEntity = this.getModel().getDataEntity(true);

                try {
                    // Preview options for the service: the form id, a fixed app id, a source
                    // marker and the current style and merge JSON strings.
                    Map<String, Object> map = Maps.newHashMapWithExpectedSize(5);
                    map.put("formId", this.getView().getFormShowParameter().getFormId());
                    map.put("appId", "hrcs");
                    map.put("source", "preView");
                    map.put("fieldstyle", this.getModelVal("fieldstyle"));
                    map.put("fieldmerge", this.getModelVal("fieldmerge"));


                    // The app id in the bound entity's metadata decides the route app id, so
                    // genPreView is dispatched to the app that owns the entity.
                    String mainEnittyId = dataEntity.getString(FIELD_BIZOBJ + ".id");
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(mainEnittyId);
                    String appId = dataEntityType.getAppId();

                    log.info("genPreView_appId=" + appId);
                    String routeAppId = MethodUtil.getRouteAppId(appId);

                    // On success the Result data is a file reference handed to view.download. On
                    // failure the Result message is shown. A null or empty Result produces no
                    // notification.
                    Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.impt.servicehelper", routeAppId,
                            ITemplateService.class.getSimpleName(), "genPreView", new Object[]{dataEntity, map});
                    if (!ObjectUtils.isEmpty(result)) {
                        if (result.isSuccess()) {
                            this.getView().download((String) result.getData());
                        } else {
                            this.getView().showErrorNotification(result.getMsg());
                        }
                    }
                } catch (Exception e) {
                    // Any exception from metadata lookup or dispatch is reported through its
                    // message. Execution then falls through to re-enable the button.
                    this.getView().showErrorNotification(e.getMessage());
                }
                this.getView().setEnable(true, BTN_PREVIEW);
                this.getView().updateView(BTN_PREVIEW);
                break;
            case BTN_CONFIGCSS:
                // Opens the modal style-config form with the current type, style, merge and a JSON
                // map of each entity's style fields. Its result returns under
                // ACTION_CLOSECALLBACK_CONFIGCSS, where style and merge are written back and the
                // field tree is rebuilt.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hies_tplfieldstyleconf");
                showParameter.setCustomParam("tmpltype", this.getModel().getValue(FIELD_TEMPLATETYPE));
                showParameter.setCustomParam("fieldstyle", this.getModel().getValue("fieldstyle"));
                showParameter.setCustomParam("fieldmerge", this.getModel().getValue("fieldmerge"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("entityFieldMap", JSON.toJSONString(TemplateEntityFieldUtil.getEntityCssMap(this.getModel(), TemplateFormCommonUtil.getAllEntity(this.getView()))));
                showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_CLOSECALLBACK_CONFIGCSS));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when no main entity is selected and the key is one of the three
     * entity-dependent actions. Every other key, or any key once an entity exists, yields false.
     */
    private static boolean isMissingMainEntity(String itemKey, DynamicObject bizobject) {
        return Objects.isNull(bizobject) && (BTN_CONFIGCSS.equals(itemKey)
                || "configfieldcond".equals(itemKey) || BTN_PREVIEW.equals(itemKey));
    }


    /**
     * The active tab key is kept in the page cache so it survives across the requests of this
     * page.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        this.getPageCache().put(TPL_CURRENT_TAB, tabKey);
    }

    /**
     * New records first get defaults and base visibility. Then, if the caller passed bindEntityId,
     * the main entity is preset and its tab page and field-tree rows are built straight away.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        IDataModel model = getModel();
        IFormView view = getView();

        this.setDefaultValue();

        this.setDefaultVisible();

        String entityId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);
        // These editability flags are read after setDefaultValue, so they reflect the default
        // import type "new".
        boolean canEdit = TemplateEntityFieldUtil.mustInputCanEdit(model);
        boolean baseCanEdit = TemplateEntityFieldUtil.baseCanEdit(model);


        // 验证entityId是否存在
        if (StringUtils.isNotBlank(entityId)) {
            // The id from the URL is written to the entity field and read back as a DynamicObject
            // to obtain the name and number for the tab page.
            this.getModel().setValue(FIELD_BIZOBJ, entityId);
            DynamicObject bizobject = (DynamicObject) model.getValue(FIELD_BIZOBJ);
            String entityName = bizobject.getString("name");
            String entityNumber = bizobject.getString("number");
            // 初始化标签页
            TemplateFormCommonUtil.addTabPage(view, new CustomTabPage(entityId, entityName), entityNumber, true, true, true, true,
                    canEdit, baseCanEdit, "", null, OperationStatus.EDIT);
            // Adds the bound entity's field-tree rows using the same editability flags as its tab
            // page.
            TemplateEntityFieldUtil.newInstance().addTreeEntryRow(new EntityFieldContext(model, view, entityNumber
                    , "tpltreeentryentity", true, true, canEdit, baseCanEdit,
                    "", null));
        }
    }

    /**
     * Defaults for a new template: import type, download conditions on, single-entity mode, import
     * type "new", the required-field instruction text, standard scope and allocation policy "0".
     * Policy "0" keeps the apply scope hidden and empty in activeApplyScopeTab.
     */
    private void setDefaultValue() {
        this.getModel().setValue(FIELD_TEMPLATETYPE, "IMPT");
        this.getModel().setValue("enabledowncond", "1");
        this.getModel().setValue("entitytype", "SE");
        this.getModel().setValue("importtype", "new");
        this.getModel().setValue("instruction", ResManager.loadKDString("带星号（*）的字段为必录字段。", "TemplateConfPlugin_1", "hrmp-hies-import", new Object[0]));
        this.getModel().setValue("tplscope", "standard");
        this.getModel().setValue("allocationpolicy", "0");

    }


    /**
     * Hides the scope panels, the create time and the OK/Cancel buttons for a new record. It then
     * applies import-only visibility and rebuilds the import-type combo for the current entity
     * type.
     */
    private void setDefaultVisible() {
        this.getView().setVisible(false, "flexpanelap1");
        this.getView().setVisible(false, "advconap7", "applyscope", "tabap");
        this.getView().setVisible(false, EnumApplyScopeType.USER.getValue(),
                EnumApplyScopeType.ROLE.getValue(), EnumApplyScopeType.ORG.getValue()
                , EnumApplyScopeType.USER_ORG.getValue());

        this.getView().setVisible(false, "createtime");

        this.getView().setVisible(false, KEY_BTNOK, KEY_BTNCANCEL);

        String templateType = (String) this.getModel().getValue(FIELD_TEMPLATETYPE);
        boolean isImport = "IMPT".equals(templateType);
        String entityType = (String) this.getModel().getValue("entitytype");

        // 这里去初始化基础资料字段字段的显示隐藏
        this.setControlVisible(isImport);

        // The entity type is read after the visibility changes so the combo matches the value now
        // in the model.
        String newEntityType = (String) this.getModel().getValue("entitytype");

        updateImportType(newEntityType);
        // updateImportType writes the importtype field, so "new" is set again afterwards to
        // restore the default.
        this.getModel().setValue("importtype", "new");

    }


    /**
     * A copy keeps the source's field configuration but gets a new name. The source record is
     * loaded by the pk in the show parameter from "hies_diaetplconf".
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IFormView view = getView();
        IDataModel model = getModel();
        BillShowParameter param = (BillShowParameter) getView().getFormShowParameter();
        DynamicObject copyFrom = BusinessDataServiceHelper.loadSingle(param.getPkId(), "hies_diaetplconf");

        String templateName = copyFrom.getString("name");
        // The localized pattern holds one %s. A source named "Staff" becomes "Staff" followed by
        // the copy suffix, for example "Staff-复制".
        String copyName = String.format(ResManager.loadKDString("%s-复制", "TemplateConfPlugin_0", "hrmp-hies-import", new Object[0]), templateName);
        model.setValue("name", copyName);

        this.getView().setVisible(false, "createtime");

        // resetView runs before the field tree is rebuilt so that visibility and import type match
        // the copied data.
        this.resetView(model);

        TemplateEntityFieldUtil.buildAndRestoreFieldTree(view, model, TemplateFormCommonUtil.getAllEntity(view),  OperationStatus.EDIT);
    }

    /**
     * 界面数据加载后调用。
     *
     * @param e 事件对象。
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Loaded records follow one of two paths. The "assign" path shows only the apply-scope
        // area. The normal path resets the view and rebuilds tabs and the field tree.
        super.afterLoadData(e);

        String btn = (String) this.getView().getFormShowParameter().getCustomParam("btn");

        // In assign mode the scope panels show only when allocation policy is "1". The method
        // returns early, so no field tree is built.
        if ("assign".equals(btn)) {
            initAssignPage(this.getView());

            this.getView().setVisible("1".equals(this.getModel().getValue("allocationpolicy")),
                    "applyscope", "tabap");

            return;
        }

        this.getView().setVisible(false, KEY_BTNOK, KEY_BTNCANCEL);

        // The form's operation status is passed into the tree rebuild, so the tree is built for
        // the mode the form was opened in.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        IDataModel model = getModel();
        IFormView view = getView();
        this.resetView(model);
        LinkedHashMap<String, String> allEntity = TemplateFormCommonUtil.getAllEntity(view);

        TemplateEntityFieldUtil.buildAndRestoreFieldTree(view, model, allEntity, status);
    }

    /**
     * A system-preset record hides the modify button. Only a stored Boolean.TRUE hides it; null or
     * false leave it visible.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object issyspreset = getModelVal("issyspreset");
        if(Boolean.TRUE.equals(issyspreset)){
            this.getView().setVisible(false, "bar_modify");
        }
    }

    /**
     * Reapplies every visibility rule from the loaded values. importtype is captured first because
     * updateImportType writes that field and would otherwise lose the saved value.
     */
    private void resetView(IDataModel model) {


        String newEntityType = (String) this.getModel().getValue("entitytype");
        String importType = (String) this.getModel().getValue("importtype");
        this.getView().setVisible(false, "flexpanelap1");
        this.getView().setVisible(false,EnumApplyScopeType.USER.getValue(),
                EnumApplyScopeType.ROLE.getValue(), EnumApplyScopeType.ORG.getValue()
                , EnumApplyScopeType.USER_ORG.getValue());

        // 切换到第一个页签
        this.activeApplyScopeTab();
        this.getView().setVisible("1".equals(this.getModel().getValue("allocationpolicy")),
                "applyscope", "tabap");

        String templateType = (String) model.getValue(FIELD_TEMPLATETYPE);
        boolean isImport = "IMPT".equals(templateType);
        String entityType = (String) this.getModel().getValue("entitytype");

        // 这里去初始化基础资料字段字段的显示隐藏
        this.setControlVisible(isImport);
        // The entity-relation area shows only for multi-entity types, that is, any entity type
        // other than "SE".
        this.getView().setVisible(!"SE".equals(model.getValue("entitytype")),
                "advconap7");

        updateImportType(newEntityType);
        this.getModel().setValue("importtype", importType);

        // The field-condition button shows only for import templates whose import type is not
        // "update" (compared ignoring case).
        this.getView().setVisible(!"update".equalsIgnoreCase(importType)
                        && isImport, "configfieldcond");
    }

    /**
     * Called only in assign mode. It hides the base-info and title panels, hides the tab
     * navigation and paints the scope containers white through control metadata updates.
     */
    private void initAssignPage(IFormView view) {
        String btn = (String) this.getView().getFormShowParameter().getCustomParam("btn");

        if ("assign".equals(btn)) {
            view.setVisible(false, "baseinfoap");
            view.setVisible(false, "titleapanel");
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put("hideNav", true);
            Map<String, Object> scopeCssMap = Maps.newHashMapWithExpectedSize(1);
            scopeCssMap.put("bc", "white");
            this.getView().updateControlMetadata("tpltabap", map);
            this.getView().updateControlMetadata("flexpanelap3", scopeCssMap);
            this.getView().updateControlMetadata("hies_diaetplconf", scopeCssMap);
            this.getView().updateControlMetadata("tabpageap2", scopeCssMap);

        } else {
            // 隐藏确定取消按钮
            this.getView().setVisible(Boolean.FALSE, KEY_BTNOK, KEY_BTNCANCEL);
        }
    }


    /**
     * Only the organisation field is handled. Its list gets a close callback so the pick comes
     * back to closedCallBack. The current template type is cached so that callback can restore it
     * when no main entity is set.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        if (StringUtils.equals(fieldKey, FIELD_ORG)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_CLOSECALLBACK_ORGFIELD));
            this.getPageCache().put(FIELD_TEMPLATETYPE, (String) this.getModel().getValue(FIELD_TEMPLATETYPE));
        }
    }

    /**
     * 操作提交前事件
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Navigation and modify operations tear down the tab pages of the current record. Save
        // variants run the required-field, scope, multi-entity, number and export-field checks in
        // that order.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();

        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "modify":
            case "next":
            case "previous":
            case "first":
            case "last":
                // Removes only the tab pages, not the tree rows, of every entity currently shown
                // before the form moves to another record or into edit mode.
                removeAllTabpage(TemplateFormCommonUtil.getAllEntity(this.getView()));

                break;
            case "save":
            case "save_btnok":
            case "saveandnew": {
                // checkTemplate already cancels the operation and shows its own message. Returning
                // here keeps the later checks from running on incomplete data.
                if (checkTemplate(args)) return;
                IDataModel model = this.getModel();
                String allocationPolicy = (String) model.getValue("allocationpolicy");
                // Policy "1" needs at least one non-empty user, org, role or org-role list. When
                // all are empty the save is cancelled, but the checks below still run and may add
                // further notifications.
                if ("1".equals(allocationPolicy)) {
                    String applyScopeStr = getApplyScopeStr(model);
                    if (StringUtils.isBlank(applyScopeStr)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("模板使用范围不能为空", "TemplateConfPlugin_6", "hrmp-hies-import", new Object[0]));
                        args.setCancel(true);
                    }
                    model.setValue("applyscope", applyScopeStr);
                }

                // 多实体情况进行子实体的校验
                String entitytype = (String) model.getValue("entitytype");
                // Multi-entity templates need at least one row in "entityrelation". Without one
                // the save is cancelled and no later check runs.
                if (!"SE".equals(entitytype)) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entityrelation");
                    if (CollectionUtils.isEmpty(entryEntity)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("多实体模板需至少关联一个子实体", "TemplateConfPlugin_7", "hrmp-hies-import", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

                // 校验实体编码是否重复
                String number = (String) model.getValue("number");
                // checkTemplate has already rejected an empty entity, so bizobject is non-null
                // here.
                DynamicObject bizobject = (DynamicObject) model.getValue(FIELD_BIZOBJ);
                String mainEntityNumber = bizobject.getString("number");
                // The template number may not equal the main entity's number. For example, number
                // "hr_person" with main entity "hr_person" cancels the save with a "value already
                // exists" tip.
                if (HRStringUtils.equals(number, mainEntityNumber)) {
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString(
                                            "“编码” 值 “%s” 已存在，请输入其他值。",
                                            "TemplateConfPlugin_12",
                                            "hrmp-hies-import",
                                            new Object[0]
                                    ),
                                    mainEntityNumber
                            )
                    );
                    args.setCancel(true);
                }

                // 导出模版 主表必须有一个字段参与导出
                boolean isImport = "IMPT".equals(this.getModel().getValue(FIELD_TEMPLATETYPE));
                boolean exptShowTip = true;
                if (!isImport) {
                    DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
                    for (DynamicObject dyn : dynColl) {
                        String childEntity = dyn.getString("childentity");
                        if (!HRStringUtils.equals(childEntity, mainEntityNumber)) {
                            continue;
                        }
                        boolean isExpt = dyn.getBoolean("isimport");
                        if (Boolean.TRUE.equals(isExpt)) {
                            exptShowTip = false;
                            break;
                        }
                    }
                    if (exptShowTip) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString(
                                        "主实体单据头至少需要一个字段进行导出。",
                                        "TemplateConfPlugin_13",
                                        "hrmp-hies-import",
                                        new Object[0]
                                )
                        );
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Collects a label for each missing required value: number, name, entity and, for import
     * templates only, the unique value. Each missing field also gets its own not-null tip. For
     * example, missing number and entity yields the prefix, then “编码”、“实体”, then the closing full
     * stop. It returns true after cancelling.
     */
    private boolean checkTemplate(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        List<String> msgList = Lists.newArrayListWithExpectedSize(4);

        boolean isImport = "IMPT".equals(this.getModel().getValue(FIELD_TEMPLATETYPE));

        if (HRStringUtils.isEmpty(dataEntity.getString("number"))){
            msgList.add(ResManager.loadKDString("“编码”","TemplateConfPlugin_22","hrmp-hies-import",new Object[0]));
            FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, "number", ResManager.loadKDString("值不能为空", "TemplateConfPlugin_15", "hrmp-hies-import", new Object[0]));
            this.getView().showFieldTip(fieldTip);
        }

        OrmLocaleValue templateName = (OrmLocaleValue) dataEntity.get("name");
        // The name is missing when the localized value object is absent or its value for the
        // current locale is empty.
        if (templateName == null || HRStringUtils.isEmpty(templateName.getLocaleValue())){
            msgList.add(ResManager.loadKDString("“模板名称”","TemplateConfPlugin_23","hrmp-hies-import",new Object[0]));
            FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, "name", ResManager.loadKDString("值不能为空", "TemplateConfPlugin_15", "hrmp-hies-import", new Object[0]));
            this.getView().showFieldTip(fieldTip);
        }

        if (ObjectUtils.isEmpty(dataEntity.get(FIELD_BIZOBJ))){
            msgList.add(ResManager.loadKDString("“实体”","TemplateConfPlugin_24","hrmp-hies-import",new Object[0]));
            FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, FIELD_BIZOBJ, ResManager.loadKDString("值不能为空", "TemplateConfPlugin_15", "hrmp-hies-import", new Object[0]));
            this.getView().showFieldTip(fieldTip);
        }

        // 是否导入模版
        if(isImport && ObjectUtils.isEmpty(dataEntity.get("mainentityuniqueval"))){
            msgList.add(ResManager.loadKDString("“实体数据替换唯一值”","TemplateConfPlugin_25","hrmp-hies-import",new Object[0]));
            FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.notNull, "mainentityuniqueval", ResManager.loadKDString("值不能为空", "TemplateConfPlugin_15", "hrmp-hies-import", new Object[0]));
            this.getView().showFieldTip(fieldTip);
        }

        if(!CollectionUtils.isEmpty(msgList)){
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("请按要求填写","TemplateConfPlugin_20","hrmp-hies-import",new Object[0]));
            msg.append(Joiner.on("、").join(msgList));
            msg.append(ResManager.loadKDString("。","TemplateConfPlugin_21","hrmp-hies-import",new Object[0]));
            this.getView().showTipNotification(msg.toString());
            args.setCancel(true);

            return true;
        }
        return false;
    }

    /**
     * Before entity-relation rows are deleted, each row's sub-entity id is used to remove that
     * entity's tab page and tree entries. The rows still exist at this point, so the indices
     * resolve against the current collection.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs rowEventArgs) {
        super.beforeDeleteRow(rowEventArgs);
        EntryProp entryProp = rowEventArgs.getEntryProp();

        if ("entityrelation".equals(entryProp.getName())) {
            int[] rowIndices = rowEventArgs.getRowIndexs();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryProp.getName());

            // 移除对应页签
            for (int rowIndex : rowIndices) {
                DynamicObject subEntity = entryEntity.get(rowIndex).getDynamicObject("rentity");
                String entityId = subEntity.getString("id");
                TemplateFormCommonUtil.removeTabPageAndEntry(this.getView(), entityId);
            }

            // The field-tree grid is refreshed once after all removals rather than once per row.
            this.getView().updateView("tpltreeentryentity");
        }
    }


    /**
     * Reacts to the fields that shape the tabs and tree. Flags shared by several cases are
     * computed once up front from the model's current values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataModel model = getModel();
        String propertyName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();

        String value = (String) model.getValue(FIELD_TEMPLATETYPE);

        // The template type is compared ignoring case here. Other checks in this class use exact
        // "IMPT".
        boolean isImport = "IMPT".equalsIgnoreCase(value);
        String downloadCond = (String) model.getValue("enabledowncond");
        boolean isDownloadCond = "1".equals(downloadCond);
        boolean isOpen = TemplateEntityFieldUtil.mustInputIsOpen(model);
        boolean canEdit = TemplateEntityFieldUtil.mustInputCanEdit(model);
        boolean baseCanEdit = TemplateEntityFieldUtil.baseCanEdit(model);
        String uniqueval = (String) getModel().getValue("mainentityuniqueval");

        LinkedHashMap<String, String> allEntity = TemplateFormCommonUtil.getAllEntity(this.getView());
        DynamicObject bizobject = (DynamicObject) model.getValue(FIELD_BIZOBJ);

        // When no main entity is set, an empty number is used so later comparisons never
        // dereference null.
        String mainEntityNumber = Objects.nonNull(bizobject) ? bizobject.getString("number") : "";

        switch (propertyName) {

            // Three transitions of the main entity: empty to set adds its tab and tree rows; set
            // to empty removes them; one entity to another removes the old one, rebuilds every
            // entity's entries, and activates the new tab. When both values are null nothing is
            // rebuilt. In every case style and merge are cleared afterwards.
            case FIELD_BIZOBJ:
                 DynamicObject oldMainValue  = (DynamicObject) changeSet[0].getOldValue();
                 DynamicObject newValue  = (DynamicObject)changeSet[0].getNewValue();

                if (Objects.isNull(oldMainValue) && Objects.nonNull(newValue)) {

                    String newId = newValue.getString("id");
                    String newName = newValue.getString("name");
                    String newNumber = newValue.getString("number");

                    TemplateFormCommonUtil.addTabPage(this.getView(),
                            new CustomTabPage(newId, newName), newNumber,
                            isImport, isDownloadCond, isOpen, true, canEdit,
                            baseCanEdit, uniqueval, null,OperationStatus.EDIT);
                    TemplateEntityFieldUtil.newInstance().addTreeEntryRow(new EntityFieldContext(this.getModel(), this.getView(),
                            newNumber, "tpltreeentryentity", isImport, isOpen, canEdit, baseCanEdit, uniqueval, null));
                } else if (Objects.isNull(newValue) && Objects.nonNull(oldMainValue)) {

                    String oldId = oldMainValue.getString("id");
                    TemplateFormCommonUtil.removeTabPageAndEntry(this.getView(), oldId);
                } else if (Objects.nonNull(oldMainValue) && Objects.nonNull(newValue)) {
                    String newId = newValue.getString("id");
                    String newName = newValue.getString("name");
                    String newNumber = newValue.getString("number");
                    String oldId = oldMainValue.getString("id");

                    TemplateFormCommonUtil.removeTabPageAndEntry(this.getView(), oldId);

                    TemplateFormCommonUtil.removeAllTabPageExEntity(this.getView());

                    TemplateEntityFieldUtil.newInstance().addTreeEntryRow(new EntityFieldContext(this.getModel(), this.getView(),
                            newNumber, "tpltreeentryentity", isImport, isOpen, canEdit, baseCanEdit, uniqueval, null));

                    // The rebuild receives no field order and an empty unique map, so entries
                    // start without any per-entity unique values.
                    TemplateEntityFieldUtil.rebuildEntryEntityAndInit(this.getView(), model, isImport,
                            isDownloadCond, isOpen, false, canEdit, baseCanEdit,
                            TemplateFormCommonUtil.getAllEntity(this.getView()), OperationStatus.EDIT, null,
                            new HashMap<String, Map<String, Object>>(16));

                    TemplateFormCommonUtil.activeTabPage(this.getView(), newId);

                }
                getModel().setValue("fieldstyle", "");
                getModel().setValue("fieldmerge", "");
                break;

            // Switching between import and export rebuilds everything when a main entity exists.
            // Keys in allEntity have the form "id:number" and are captured before the tabs are
            // removed. For example "1001:hr_person" gives id 1001 and number hr_person.
            case FIELD_TEMPLATETYPE:
                DynamicObject mainDyObj = (DynamicObject) model.getValue(FIELD_BIZOBJ);
                String entityType = (String) this.getModel().getValue("entitytype");
                boolean isSingleEntity = "SE".equals(entityType);

                boolean newIsImport = "IMPT".equals(args.getChangeSet()[0].getNewValue());

                if (Objects.nonNull(mainDyObj)) {
                    // The tree entries are deleted in init mode, between beginInit and endInit,
                    // before the tab pages are recreated.
                    model.beginInit();
                    model.deleteEntryData("tpltreeentryentity");
                    model.endInit();
                    removeAllTabpage(allEntity);
                    // 初始化所有标签页
                    for (Map.Entry<String, String> entityEntry : allEntity.entrySet()) {
                        String[] split = entityEntry.getKey().split(":");
                        String entityId = split[0];
                        String entityNumber = split[1];
                        String entityName = entityEntry.getValue();

                        TemplateFormCommonUtil.addTabPage(this.getView(),
                                new CustomTabPage(entityId, entityName), entityNumber,
                                newIsImport, isDownloadCond, isOpen, true, canEdit,
                                baseCanEdit, "", null, OperationStatus.EDIT);
                        TemplateEntityFieldUtil.newInstance().addTreeEntryRow(new EntityFieldContext(model, this.getView(),
                                entityNumber, "tpltreeentryentity", isImport, isOpen,
                                canEdit, baseCanEdit, "", null));
                    }

                    // Clears the unique value, style, merge and, for multi-entity templates with
                    // relations, the relation unique fields. Import templates also get their
                    // import type reset to "new".
                    this.setNullValue(newIsImport, isSingleEntity);
                    // control的可见性
                    this.setControlVisible(newIsImport);

                }
                break;
            // The download-condition flag needs no immediate rebuild here; its value is read into
            // isDownloadCond for the other cases.
            case "enabledowncond":

                break;
            // Changing the allocation policy shows or hides the scope tabs and clears applyscope
            // when the policy is "0".
            case "allocationpolicy":
                activeApplyScopeTab();
                break;
            // The import-type combo is rebuilt for the new entity type in init mode, and the
            // previous import type is written back. Without a main entity nothing else changes.
            case "entitytype":
                String importType = (String) model.getValue("importtype");

                String oldEntityType = (String) changeSet[0].getOldValue();
                String newEntityType = (String) changeSet[0].getNewValue();
                model.beginInit();
                updateImportType(newEntityType);
                this.getModel().setValue("importtype", importType);
                model.endInit();
                if (Objects.isNull(bizobject)) {
                    break;
                }
                // 由多实体切换为单实体时，清除实体关系
                if (isSwitchSe(oldEntityType, newEntityType)) {
                    model.beginInit();
                    model.deleteEntryData("entityrelation");
                    model.endInit();
                    // 移除除了主实体的其他所有
                    for (Map.Entry<String, String> entityEntry : allEntity.entrySet()) {
                        String[] split = entityEntry.getKey().split(":");
                        String entityNumber = split[1];
                        if (entityNumber.equals(mainEntityNumber)) {
                            continue;
                        }
                        TemplateFormCommonUtil.removeTabPageAndEntry(this.getView(), split[0]);
                    }
                }
                this.getView().updateView("entityrelation");

                break;
            // The import type controls whether must-input fields can be edited. "new" and
            // "updateandnew" give false; "update" or "delete" give true.
            case "importtype":

                String newImportType = (String) changeSet[0].getNewValue();

                // 更新必录与默认关联子实体的必录字段可编辑性
                boolean newCanEdit = !"new".equals(newImportType)
                        && !"updateandnew".equals(newImportType);

                this.getView().setVisible(!"update".equalsIgnoreCase(newImportType)
                        && isImport, "configfieldcond");

                if (Objects.isNull(bizobject)) {
                    break;
                }
                // 更新标签页主实体模板标签
                for (Map.Entry<String, String> entityEntry : allEntity.entrySet()) {
                    String[] split = entityEntry.getKey().split(":");
                    String entityId = split[0];
                    String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(model, entityId);
                    String metaMustInputField = TemplateFormCommonUtil.getEntityMetaMustInputField(model, entityId);
                    // 先刷新所有实体（已选为元数据必录）的第一页签
                    TemplateFormCommonUtil.refreshTabPage(this.getView(), entityId,
                            metaMustInputField, "", newCanEdit);
                    // 再刷新所有实体（已选为必录）的第一页签
                    TemplateFormCommonUtil.refreshTabPage(this.getView(), entityId,
                            mustInputField, "", false);
                }
                // 切换到主实体标签页
                TemplateFormCommonUtil.activeMainEntityTabPage(this.getView());

                break;
            // Computes which main-entity unique fields were just deselected so the main tab can
            // release them. For example, old "a,b,c" and new "b" give "a,c". If either value is
            // blank, the cancelled list is empty.
            case "mainentityuniqueval":
                // 更新单据唯一值的必录性
                String oldUnique = (String) changeSet[0].getOldValue();
                String newUnique = (String) changeSet[0].getNewValue();

                List<String> cancelUnique = new ArrayList<>(16);
                if (StringUtils.isNotBlank(oldUnique) && StringUtils.isNotBlank(newUnique)) {
                    // 移除取消选择的字段
                    List<String> oldUniqueList = Splitter.on(",").omitEmptyStrings()
                            .trimResults().splitToStream(oldUnique).collect(Collectors.toList());
                    List<String> newUniqueList = Splitter.on(",").omitEmptyStrings()
                            .trimResults().splitToStream(newUnique).collect(Collectors.toList());
                    oldUniqueList.removeAll(newUniqueList);
                    cancelUnique = oldUniqueList;
                }

                String cancelUniqueVal = Joiner.on(",").join(cancelUnique);

                // The main tab is refreshed with its current must-input fields plus the deselected
                // ones, and the main tab is then activated.
                String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(model, mainEntityNumber);
                // 刷新主实体
                TemplateFormCommonUtil.refreshTabPage(this.getView(), mainEntityNumber,
                        mustInputField, cancelUniqueVal, false);
                TemplateFormCommonUtil.activeMainEntityTabPage(this.getView());


                break;
            default:
                break;
        }
    }

    /**
     * True only when the new type is "SE" and the old one is "MESS" or "MEMS". A null or "SE" old
     * value gives false.
     */
    private static boolean isSwitchSe(String oldEntityType, String newEntityType) {
        return "SE".equals(newEntityType)
                && ("MESS".equals(oldEntityType)
                || "MEMS".equals(oldEntityType));
    }


    private boolean mustInputCanEdit() {
        String importtype = (String) this.getModel().getValue("importtype");
        return !"new".equals(importtype) && !"updateandnew".equals(importtype);
    }


    /**
     * 导入方式choice控件初始化
     */
    private void updateImportType(String newEntityType) {
        // Rebuilds the import-type choices. "SE" gets four items (new, update, update-and-new,
        // delete), sets importtype to "new" and hides "advconap7". Any other entity type gets the
        // first three and shows "advconap7". Callers restore importtype afterwards.
        ComboEdit comboEdit = this.getControl("importtype");
        List<ComboItem> comboItems = new ArrayList<>(4);
        if ("SE".equals(newEntityType)) {
            this.getView().setVisible(false, "advconap7");

            ComboItem newItem = new ComboItem();
            newItem.setCaption(new LocaleString(ResManager.loadKDString("新增", "TemplateConfPlugin_8", "hrmp-hies-import", new Object[0])));
            newItem.setValue("new");

            ComboItem updateItem = new ComboItem();
            updateItem.setCaption(new LocaleString(ResManager.loadKDString("更新", "TemplateConfPlugin_9", "hrmp-hies-import", new Object[0])));
            updateItem.setValue("update");

            ComboItem newAndUpdateItem = new ComboItem();
            newAndUpdateItem.setCaption(new LocaleString(ResManager.loadKDString("新增并更新", "TemplateConfPlugin_10", "hrmp-hies-import", new Object[0])));
            newAndUpdateItem.setValue("updateandnew");

            ComboItem deleteItem = new ComboItem();
            deleteItem.setCaption(new LocaleString(ResManager.loadKDString("删除", "TemplateConfPlugin_11", "hrmp-hies-import", new Object[0])));
            deleteItem.setValue("delete");

            comboItems.add(newItem);
            comboItems.add(updateItem);
            comboItems.add(newAndUpdateItem);
            comboItems.add(deleteItem);
            comboEdit.setComboItems(comboItems);
            this.getModel().setValue("importtype", newItem.getValue());
        } else {
            this.getView().setVisible(false, "advconap7");

            ComboItem newItem = new ComboItem();
            newItem.setCaption(new LocaleString(ResManager.loadKDString("新增", "TemplateConfPlugin_8", "hrmp-hies-import", new Object[0])));
            newItem.setValue("new");

            ComboItem updateItem = new ComboItem();
            updateItem.setCaption(new LocaleString(ResManager.loadKDString("更新", "TemplateConfPlugin_9", "hrmp-hies-import", new Object[0])));
            updateItem.setValue("update");

            ComboItem newAndUpdateItem = new ComboItem();
            newAndUpdateItem.setCaption(new LocaleString(ResManager.loadKDString("新增并更新", "TemplateConfPlugin_10", "hrmp-hies-import", new Object[0])));
            newAndUpdateItem.setValue("updateandnew");

            comboItems.add(newItem);
            comboItems.add(updateItem);
            comboItems.add(newAndUpdateItem);
            comboEdit.setComboItems(comboItems);
            this.getView().setVisible(true, "advconap7");

        }

    }

    /**
     * 移除所有实体标签页
     */
    private void removeAllTabpage(Map<String, String> allEntity) {
        // Only the id part of each "id:number" key is used. Tab pages are removed but tree entries
        // stay.
        for (Map.Entry<String, String> entityEntry : allEntity.entrySet()) {
            String[] split = entityEntry.getKey().split(":");
            String entityId = split[0];
            TemplateFormCommonUtil.removeTabPage(this.getView(), entityId);
        }
    }


    /**
     * 清空 实体唯一值，字段合并设置，实体关系
     */
    private void setNullValue(boolean isImport, boolean isSingleEntity) {
        // The unique value, merge and style are cleared in init mode. Each changed field is
        // refreshed with updateView after endInit.
        this.getModel().beginInit();
        setModelNullVal("mainentityuniqueval");

        setModelNullVal("fieldmerge");
        setModelNullVal("fieldstyle");
        // 多实体
        if (!isSingleEntity) {
            // The relation unique name and value are cleared only for multi-entity templates that
            // already have relation rows.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entityrelation");
            if (!ObjectUtils.isEmpty(entryEntity)) {
                this.getModel().setValue("entityuniquename", "");
                this.getModel().setValue("entityuniqueval", "");

            }
        }
        // 导入
        if (isImport) {
            // 导入方式 默认为新增
            this.getModel().setValue("importtype", "new");
        }
        this.getModel().endInit();
        this.getView().updateView("mainentityuniqueval");

        this.getView().updateView("fieldmerge");
        this.getView().updateView("fieldstyle");
        this.getView().updateView("entityrelation");
    }


    /**
     * Visibility for the template type is applied through changeVisible.
     */
    private void setControlVisible(boolean newIsImport) {

        changeVisible(newIsImport);
    }


    private void changeVisible(boolean newIsImport) {

        // The "isimport" column header switches between the import and export labels. The listed
        // import-only controls are shown for import templates and hidden for export ones.
        EntryGrid grid = (EntryGrid) this.getView().getControl("tpltreeentryentity");
        grid.setColumnProperty("isimport", "header", new LocaleString(newIsImport ? this.getResIfImportTip() : this.getResIfExportTip()));
        this.getView().setVisible(newIsImport, new String[]{"advconap4",
                "importtype",
                "enabledowncond",
                "mainentityuniqueval",
                "instruction",
                "configfieldcond",
                "ismustinput", "isdownloadcond",
                "iscondgetdata", "entitydescription",
                "displayname", "fieldimportdesc",
                "imptattr"});
    }

    /**
     * 切换到第一个有值的页签
     */
    private void activeApplyScopeTab() {
        // Allocation policy "0" clears applyscope and hides all scope tabs. Any other value shows
        // them.
        String allocationPolicy = (String) this.getModel().getValue("allocationpolicy");

        if ("0".equals(allocationPolicy)) {
            this.getModel().setValue("applyscope", null);
            this.getView().setVisible(false, "applyscope", "tabap");
            this.getView().setVisible(Boolean.FALSE, EnumApplyScopeType.USER.getValue(),
                    EnumApplyScopeType.ROLE.getValue(), EnumApplyScopeType.ORG.getValue()
                    , EnumApplyScopeType.USER_ORG.getValue());

        } else {
            this.getView().setVisible(true, "applyscope", "tabap");
            this.getView().setVisible(Boolean.TRUE, EnumApplyScopeType.USER.getValue(),
                    EnumApplyScopeType.ROLE.getValue(), EnumApplyScopeType.ORG.getValue()
                    , EnumApplyScopeType.USER_ORG.getValue());
        }


        // For a stored list, the scope's first entry picks the tab to activate through
        // EnumApplyScopeType. A blank value leaves the current tab unchanged.
        String applyScope = (String) this.getModel().getValue("applyscope");

        if (StringUtils.isNotBlank(applyScope)) {
            List<String> scopes = Arrays.asList(StringUtils.split(applyScope, ","));
            // 切换到第一个有值的页签
            if (!CollectionUtils.isEmpty(scopes)) {
                Tab tab = this.getControl("tabap");
                tab.activeTab(EnumApplyScopeType.getApplyScopeValue(scopes.get(0)));
            }

        }
    }

    /**
     * Builds the comma-joined scope list in the fixed order user, org, role, org-role, including
     * only non-empty lists. With none filled it returns an empty string, which the save check
     * treats as missing.
     */
    private String getApplyScopeStr(IDataModel model) {
        List<String> scopes = Lists.newArrayListWithCapacity(4);
        if (!CollectionUtils.isEmpty(model.getEntryEntity("userlist"))) {
            scopes.add(EnumApplyScopeType.getApplyScopeType("userlist"));
        }
        if (!CollectionUtils.isEmpty(model.getEntryEntity("orglist"))) {
            scopes.add(EnumApplyScopeType.getApplyScopeType("orglist"));
        }
        if (!CollectionUtils.isEmpty(model.getEntryEntity("rolelist"))) {
            scopes.add(EnumApplyScopeType.getApplyScopeType("rolelist"));
        }
        if (!CollectionUtils.isEmpty(model.getEntryEntity("orgrolelist"))) {
            scopes.add(EnumApplyScopeType.getApplyScopeType("orgrolelist"));
        }
        return String.join(",", scopes);
    }


    private void updateNodeLevel(Object nodeid, Map<Object, List<Object>> data,
                                 DynamicObjectCollection collection) {
        Iterator<DynamicObject> iterator = collection.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            boolean isEntityId = nodeid.equals(dynamicObject.getPkValue());
            if (isEntityId) {

                this.getModel().beginInit();
                iterator.remove();
                this.getModel().endInit();
            }
        }
    }

    private List<Object> findChildLevelsById(Object nodeid, Map<Object, List<Object>> data) {
        return data.get(nodeid);
    }


    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Only the custom-plugin button is handled here. The other registered click keys fall
        // through to default.
        switch (((Control) evt.getSource()).getKey()) {
            case "plugin":
                showPlugin();
                break;
            default:
                break;
        }
    }

    /**
     * After the dialog-style save from the OK button completes, the form closes itself. Other
     * operations leave it open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();

        switch (formOperate.getOperateKey()) {

            case "save_btnok":
                this.getView().close();
                break;
            default:
                break;
        }
    }


    /**
     * 显示自定义逻辑处理插件
     */
    private void showPlugin() {
        // The stored plugin JSON is parsed into a list and passed to the "hies_plugins" modal with
        // this form's id. The edited list returns under ACTION_SELECT_SERVICE_PLUGINS.
        Object value = getModel().getValue("plugin");
        String formId = getView().getFormShowParameter().getFormId();
        List<?> plugins = getPluginsArray(value);
        FormShowParameter formShowParameter = buildShowParams(formId, plugins,
                new CloseCallBack(this, ACTION_SELECT_SERVICE_PLUGINS));
        this.getView().showForm(formShowParameter);
    }

    /**
     * A null or empty stored value yields an empty list, so the dialog always receives a list.
     */
    private List<?> getPluginsArray(Object val) {
        List<?> plugins = new ArrayList<>();
        if (val != null && StringUtils.isNotEmpty(val.toString())) {
            plugins = SerializationUtils.fromJsonStringToList(val.toString(), Map.class);
        }
        return plugins;
    }


    /**
     * Shared builder for the plugin dialog's modal show parameter.
     */
    private FormShowParameter buildShowParams(final String formId, final List<?> plugins,
                                              final CloseCallBack closeCallBack) {
        final FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("hies_plugins");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("value", plugins);
        showParam.setCustomParam("formId", formId);
        showParam.setCloseCallBack(closeCallBack);
        return showParam;
    }


    /**
     * 弹窗关闭事件处理
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {

        // A null result means the dialog returned nothing, so no field changes. Each action id is
        // matched ignoring case.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        log.info("TemplateConfPlugin closedCallBack：returnData：{}", returnData);

        String actionId = evt.getActionId();
        if (ACTION_SELECT_SERVICE_PLUGINS.equalsIgnoreCase(actionId)) {
            // 自定义逻辑插件
            Map<String, Object> value = (Map<String, Object>) returnData;
            // Only a list under "value" is accepted. An empty list is stored as an empty string
            // rather than "[]".
            if (value.get("value") != null && value.get("value") instanceof List<?>) {
                List<Map<String, Object>> plugins = (List<Map<String, Object>>) value.get("value");
                String pluginString = "";
                if (!plugins.isEmpty()) {
                    pluginString = SerializationUtils.toJsonString(plugins);
                }
                getModel().setValue("plugin", pluginString);
            }
        } else if (ACTION_CLOSECALLBACK_CONFIGCSS.equalsIgnoreCase(actionId)) {
            // The style dialog returns a JSON object with "fieldstyle", "fieldmerge" and
            // "fieldorder". The first two are stored as JSON strings, and the whole object drives
            // the tree rebuild.
            getModel().setValue("fieldstyle", ((JSONObject) returnData).getJSONObject("fieldstyle").toJSONString());
            getModel().setValue("fieldmerge", ((JSONObject) returnData).getJSONObject("fieldmerge").toJSONString());
            rebuidTplField(returnData);
        }
        else if (ACTION_CLOSECALLBACK_ORGFIELD.equalsIgnoreCase(actionId)) {
            // Only the first selected row's primary key becomes the organisation value.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            getModel().setValue(FIELD_ORG, primaryKeyValue);

            Object value = this.getModel().getValue(FIELD_BIZOBJ);
            // 主实体为空时移除所有标签页，并恢复选择组织前的模板类型
            if (Objects.isNull(value)) {
                TemplateFormCommonUtil.removeAllTabPage(this.getView());
                String tplType = (String) this.getModel().getValue(FIELD_TEMPLATETYPE);
                String cacheTplType = this.getPageCache().get(FIELD_TEMPLATETYPE);
                if (!StringUtils.equals(tplType, cacheTplType)) {
                    this.getModel().setValue(FIELD_TEMPLATETYPE, cacheTplType);
                }
            }
        }
    }

    /**
     * Rebuilds the field tree in the order chosen in the style dialog, keeping each entity's
     * unique fields. It does nothing when no main entity is set.
     */
    private void rebuidTplField(Object returnData) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String templateType = (String) model.getValue(FIELD_TEMPLATETYPE);
        String downloadCond = (String) model.getValue("enabledowncond");
        boolean isImport = "IMPT".equals(templateType);
        boolean isDownloadCond = "1".equals(downloadCond);
        boolean isOpen = TemplateEntityFieldUtil.mustInputIsOpen(model);
        boolean canEdit = TemplateEntityFieldUtil.mustInputCanEdit(model);
        boolean baseCanEdit = TemplateEntityFieldUtil.baseCanEdit(model);
        DynamicObject bizobject = (DynamicObject) model.getValue(FIELD_BIZOBJ);

        if (Objects.nonNull(bizobject)) {
            Map<String, Map<String, Object>> entityUniqueMap = TemplateFormCommonUtil.getAllEntityUnique(model);
            Map<String, Map<String, Object>> entityRelationFieldMap = TemplateFormCommonUtil.getAllEntityRelationField(model);
            // Each entity's relation-field unique value is appended directly to its own. For
            // example "x" plus "y" gives "xy". Entities without relation data keep their value
            // unchanged.
            for (Map.Entry<String, Map<String, Object>> entityEntry : entityUniqueMap.entrySet()) {
                String entityNumber = entityEntry.getKey();
                Map<String, Object> uniqueDataMap = entityEntry.getValue();
                Map<String, Object> relationFieldDataMap = entityRelationFieldMap.get(entityNumber);
                String uniqueVal = (String) uniqueDataMap.get("uniqueVal");
                if (!ObjectUtils.isEmpty(relationFieldDataMap)) {
                    uniqueVal = uniqueVal + (String) relationFieldDataMap.get("uniqueVal");
                }
                uniqueDataMap.put("uniqueVal", uniqueVal);
            }

            JSONObject fieldOrder = ((JSONObject) returnData).getJSONObject("fieldorder");
            TemplateFormCommonUtil.removeAllTabPageExEntity(this.getView());
            TemplateEntityFieldUtil.rebuildEntryEntityAndInit(view, model, isImport,
                    isDownloadCond, isOpen, false, canEdit, baseCanEdit,
                    TemplateFormCommonUtil.getAllEntity(view), OperationStatus.EDIT, fieldOrder,
                    entityUniqueMap);
        }
    }


    /**
     * 设置默认组织
     */
    private void setDefaultOrg() {
        this.getModel().setValue(FIELD_ORG, RequestContext.get().getOrgId());
    }


    /**
     * Header text for the "isimport" column when the template is an import template.
     */
    private String getResIfImportTip() {
        return ResManager.loadKDString("是否引入", "TemplateFieldUtil_1", "hrmp-hies-import", new Object[0]);
    }

    /**
     * Header text for the same column when the template is an export template.
     */
    private String getResIfExportTip() {
        return ResManager.loadKDString("是否引出", "TemplateFieldUtil_2", "hrmp-hies-import", new Object[0]);
    }
}
