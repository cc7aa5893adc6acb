/*
 * Builds the column layout of import and export spreadsheet templates from a template
 * configuration record. build groups the template's tree rows into one field set per entity. It
 * then walks the main entity and each related entity, and calls parse to turn every selected
 * property into entries of an ExportHeaderWriterFormat: column keys, titles, notes, input types
 * and dropdown values. parse recurses into entry properties, giving each its own nested writer,
 * and returns the next free column so the caller can keep counting. Basedata fields get their
 * dropdown or side-sheet values through getBaseDataFromDB, which combines enable, status, version,
 * initialization and org-permission filters and lets user plugins act before and after the query.
 * A shared mapParam carries the template type, app id and plugin list from build down to those
 * queries, so build must fill it before parse runs.
 */
package kd.hr.impt.business.template;

import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * <br>
 * 功能描述： 导入模板生成工具-建造表头
 * <br>
 */
public class ExportWriterBuilder {
    /**
     * Used both as the basedata number attribute name and as the map key under which number lists
     * are stored and read back.
     */
    private static final String NUMBER = "number";
    public static final String BIZOBJECT = "bizobject";
    private static final Log log = LogFactory.getLog(ExportWriterBuilder.class);
    /**
     * Keys of the result map that getBaseDataFromDB fills and that getSheetBaseData and
     * getTopBaseData read back; the four keys must stay the same across those methods.
     */
    private static final String BASEDATA_KEY_IS_HR_PERSON = "isHRPerson";

    private static final String BASEDATA_KEY_NUMBER_FIELD = "numberField";

    private static final String BASEDATA_KEY_NAME_FIELD = "nameField";
    private static final String BASEDATA_KEY_RESULT_DY_OBJS = "resultDyObjs";
    /**
     * Bill parameter key read by getFlexPropGroups.
     */
    private static final String FLEX_PROP_GROUPS = "flexpropgroups";
    /**
     * Column labels for name, code and internal id, resolved once when the builder is created;
     * codeToName, getDisplayName and defaultFieldNameMap all reuse them.
     */
    private String kdName = ResManager.loadKDString("名称", "ExportWriterBuilder_0", "hrmp-hies-import", new Object[0]);
    private String kdCode = ResManager.loadKDString("编码", "ExportWriterBuilder_1", "hrmp-hies-import", new Object[0]);
    private String kdId = ResManager.loadKDString("内码", "ExportWriterBuilder_2", "hrmp-hies-import", new Object[0]);
    /**
     * Must stay below the three label fields: instance initializers run in source order, so moving
     * it above them would fill the map with null labels.
     */
    private Map<String, String> defaultFieldNameMap = getDefaultFieldNameMap();

    /**
     * Returns one header writer per entity: the main entity first, then the related entities in
     * entityrelation order. Throws KDBizException when any of them has no selected field. It
     * writes tmpltype and, for each entity, entityRightAppPkId into mapParam, and
     * getBaseDataFromDB reads them later. mapParam may also carry source, appId, extParam and
     * userPlugins.
     */
    public List<ExportHeaderWriterFormat> build(DynamicObject templateData, DynamicObject sysparam, Map<String, Object> mapParam) {
        String entitytype = templateData.getString("entitytype");
        String mainEntityName = templateData.getString("entity.id");
        // 定义一个数据结构来存储实体字段，这个结构包含实体名称和字段设置
        Map<String, Map<String, DynamicObject>> fieldSetMapping = new HashMap<>();
        Map<String, Boolean> entityHasFieldimportdesc = Maps.newHashMapWithExpectedSize(4);
        // acrossProps stays null and isQueryEntity stays false here, so parse skips its
        // across-entity handling for every entity built through this method.
        Map<String, Map<String, IDataEntityProperty>> acrossProps = null;
        boolean isQueryEntity = false;
        //模板类型：IMPT-导入，EXPT-导出
        String tmpltype = templateData.getString("tmpltype");
        mapParam.put("tmpltype", tmpltype);
        // 正式模板
        boolean isForImport = "IMPT".equalsIgnoreCase(tmpltype);
        String importtype = templateData.getString("importtype");
        // 获取实体集合
        List<MainEntityType> entityTypes = new ArrayList<>();
        // The main entity is added first, so its writer is first in the returned list.
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(mainEntityName);
        entityTypes.add(mianEntityType);
        // 将模板中的子实体也获取出来
        DynamicObjectCollection entityrelation = templateData.getDynamicObjectCollection("entityrelation");
        for (DynamicObject child : entityrelation) {
            MainEntityType childEntityType = EntityMetadataCache.getDataEntityType(child.getString("rentity.id"));
            entityTypes.add(childEntityType);
        }

        DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");

        //获取字段id
        Map<Long, DynamicObject> entryentityField = templateEntry.stream().filter(item -> item.getString("fieldnumber").endsWith(".id")).collect(Collectors.toMap(dy -> dy.getLong("pid"), dy -> dy));
        // Groups every tree row by its childentity value. Within a group, the row with pid 0 is
        // the entity root, whose fieldnumber names the entity, and the other rows are its fields.
        // groupingBy gives no fixed group order.
        Map<String, List<DynamicObject>> rowsByChildEntity = templateEntry.stream().collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));
        String entityNumber = "";
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = rowsByChildEntity.entrySet().iterator();
        while (iterator.hasNext()) {
			// A new insertion-ordered field set for each group. It is registered in
			// fieldSetMapping by reference when the root row is met, so fields added before or
			// after that row all end up in the mapping.
			Map<String, DynamicObject> fieldSet = new LinkedHashMap<>();
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            boolean hasFieldimportdesc = false;
            for (DynamicObject row : next.getValue()) {
                String attr = row.getString("fieldnumber");
                long pid = row.getLong("pid");
                // Only non-root rows flagged isimport are kept, keyed by fieldnumber; a later row
                // with the same fieldnumber replaces an earlier one.
                if (pid != 0 && row.getBoolean("isimport")) {
                    fieldSet.put(attr, row);
                    // 标识当前实体模板中是否有备注，控制模板中是否展示标注列
                    if (!hasFieldimportdesc && StringUtils.isNotEmpty(row.getString("fieldimportdesc"))) {
                        hasFieldimportdesc = true;
                    }
                    //更新导入，带出id备注为提示信息
                    if ("update".equalsIgnoreCase(importtype) || "updateandnew".equalsIgnoreCase(importtype)) {
                        DynamicObject idRow = entryentityField.get(pid);
                        if (idRow != null) {
                            hasFieldimportdesc = true;
                            idRow.set("fieldimportdesc", ResManager.loadKDString("系统自动带出数据，用于更新分录数据，请勿修改或删除该列", "ExportWriterBuilder_3", "hrmp-hies-import", new Object[0]));
                            fieldSet.put(idRow.getString("fieldnumber"), idRow);
                            entryentityField.remove(pid);
                        }
                    }
                } else if (pid == 0) {
                    entityNumber = attr;
                    fieldSetMapping.put(entityNumber, fieldSet);
                }
            }
            if (hasFieldimportdesc) {
                entityHasFieldimportdesc.put(entityNumber, Boolean.TRUE);
            }
        }


        // Enabled languages are fetched once and reused by every parse call to lay out one column
        // per language for multilingual text.
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();

        List<ExportHeaderWriterFormat> formatlist = new ArrayList(10);
        // 遍历实体，调用处理器生成数据
        for (MainEntityType entityType : entityTypes) {
            String enitytName = entityType.getName();
            // Every entity writer starts at column 0 and belongs to itself; entry writers created
            // in parse inherit that owning entity name.
            ExportHeaderWriterFormat writer = new ExportHeaderWriterFormat(enitytName, entityType.getDisplayName().toString(), 0);
            writer.setBelongEntityName(enitytName);
            // The main entity's rows start at index 0. A related entity starts at 1 only for the
            // MESS entity type and otherwise keeps the writer's default. Entry writers in parse
            // take their row start from this value.
            if (enitytName.equals(mainEntityName)) {
                writer.setMainEntity(true);
                writer.setRowStartIndex(0);
            } else if ("MESS".equals(entitytype)) {
                writer.setRowStartIndex(1);
            }
            writer.setHasFieldimportdesc(entityHasFieldimportdesc.containsKey(enitytName));
            //当前组件弹性域属性扩展最大组数
            int flexGroups = getFlexPropGroups(enitytName);
            // entityRightAppPkId is shared through mapParam with getBaseDataFromDB, which passes
            // it to the basedata data-rule lookup. For the main entity, outside preview, it is
            // replaced by the id of the app named by appId in mapParam. The log and hasPermOrg
            // still use the entity's own app id.
            String entityRightAppPkId = DataValidateServiceHelper.getBizAppId(enitytName);
            mapParam.put("entityRightAppPkId", entityRightAppPkId);
            // A source of preView, in any letter case, marks a preview.
            boolean isPreView = "preView".equalsIgnoreCase((String) mapParam.get("source"));
            if(!isPreView && enitytName.equalsIgnoreCase(mainEntityName)) {
                //主子实体的区分开来,只关联主实体
                mapParam.put("entityRightAppPkId", AppMetadataCache.getAppInfo((String) mapParam.get("appId")).getId());
            }
            log.info("ExportWriterBuilder_build,enitytName:{},entityRightAppPkId:{}", enitytName, entityRightAppPkId);
            HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(enitytName, entityRightAppPkId);
            Map<String, DynamicObject> fieldSet = fieldSetMapping.get(enitytName);
            // Each entity needs at least one selected field. An empty or missing set stops the
            // whole build, so a partial list is never returned.
            if (fieldSet == null || fieldSet.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("每个实体都必须至少配置一个引入/引出字段。", "ExportWriterBuilder_29", "hrmp-hies-import", new Object[0]));
            }
            // Side-sheet names are kept unique only within one entity, because the set is created
            // anew for each entity.
            Set<String> f7BDSheetNameSet = new HashSet<>(16);
            parse(enitytName, templateData, sysparam, entityType, fieldSet, writer, multiLangEnabledLang, isForImport, flexGroups, acrossProps, isQueryEntity, mapParam, hasPermOrg, f7BDSheetNameSet);
            // ready receives this entity's configured field numbers. The getOrDefault fallback is
            // not reached, because an empty or missing set has already thrown above.
            formatlist.add(writer.ready(fieldSetMapping.getOrDefault(enitytName, new HashMap<>()).keySet()));
        }
        return formatlist;
    }

    /**
     * 获取当前组件弹性域属性扩展最大组数
     *
     * @param formId 实体id
     */
    private int getFlexPropGroups(String formId) {
        // Returns the bill parameter's flex group count when it lies in 1..50, otherwise 16: 8
        // stays 8, while 0, 60 or a missing parameter give 16. parse lays out three columns per
        // group, so 16 groups mean 48 flex columns.
        int groups = 16;
        // 根据formid获取弹性域组数
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        if (null != billParameter) {
            groups = billParameter.getInt(FLEX_PROP_GROUPS);
            if (groups < 1 || groups > 50) {
                groups = 16;
            }
        }
        return groups;
    }

    /**
     * 获取系统参数-导入数据信息部分-是否提供内码选项
     */
    private boolean isSysParamExportId() {
        // Reads the public parameter importtrmplatehasid. An empty parameter map or a missing key
        // means no id column is offered; a present value is cast to Boolean and unboxed.
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();

        if (CollectionUtils.isEmpty(map)) {
            return false;
        }

        if (map.containsKey("importtrmplatehasid")) {
            return (Boolean) map.get("importtrmplatehasid");
        }

        return false;
    }

    /**
     * 获取基础资料所在sheet名称
     *
     * @param sheetName       基础资料名称
     * @param sheetNumber     基础资料字段编码
     * @param f7BDSheetNameSet sheet名称set集合
     */
    private String getF7bdSheetName(String sheetName, String sheetNumber, Set<String> f7BDSheetNameSet) {
        // The first name is used as given, and so is any name not yet in the set. A name already
        // taken gets the field name appended: two fields both shown as Department, the second
        // named dept2, give sheets Department and Departmentdept2. The suffixed name is added
        // without being checked against the set.
        if (f7BDSheetNameSet.isEmpty()) {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        } else if (f7BDSheetNameSet.contains(sheetName)) {
            f7BDSheetNameSet.add(sheetName + sheetNumber);
            return sheetName + sheetNumber;
        } else {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }
    }

    private int parse(String entityName, DynamicObject templateData, DynamicObject sysparam, DynamicObjectType entityType, Map<String, DynamicObject> fieldSet, ExportHeaderWriterFormat writer, List<EnabledLang> enableLangs, boolean isForImport, int flexGroups, Map<String, Map<String, IDataEntityProperty>> acrossProps, boolean isQueryEntity, Map<String, Object> mapParam, HasPermOrgResult hasPermOrg, Set<String> f7BDSheetNameSet) {
        // 生成表头
        int col = writer.getStartColNumber();
        DataEntityPropertyCollection properties = entityType.getProperties();
        String entityTypeName = entityType.getName();


        // Only for the import of a query entity with across-entity properties. A new property
        // collection is built from the entity's, and handleAcrossProperties adds or removes
        // properties on that new collection.
        if(isQueryEntity && isForImport && acrossProps != null){
            properties = new DataEntityPropertyCollection(properties,entityType, false);
            handleAcrossProperties(properties,entityTypeName, acrossProps);
        }

        // Properties are visited in metadata order, which sets the column order of the sheet.
        for (IDataEntityProperty prop : properties) {
            // Internal id and parent id are matched by name, ignoring case, and get special
            // columns and labels below.
            boolean isID = "id".equalsIgnoreCase(prop.getName());
            boolean isPID = "pid".equalsIgnoreCase(prop.getName());

            /*
             * 跨实体查询,处理要引入的字段
             */
            Set<String> acrossPropNames = null;

            // acrossPropNames lists the across-entity property names registered for this entity
            // type. It stays null when there are none, which makes isQueryEntityAcrossField false.
            if (acrossProps != null && acrossProps.containsKey(entityTypeName)) {
                acrossPropNames = acrossProps.get(entityType.getName()).keySet();
            }

            // Java precedence reads this as (fields configured and id or pid) OR (system field ?
            // checkToExportId : the chain). With a non-empty field set, id and pid pass at once,
            // and other system fields pass only through checkToExportId. Ordinary fields must not
            // be long, attachment or locale properties, and must be importable or exportable for
            // the template kind. Flex and item-class fields also need their control field to be
            // exportable, or they must be across-entity fields.
            if (!fieldSet.isEmpty() && (isID || isPID) || // 内码、上级内码
                    (prop instanceof FieldProp && ((FieldProp) prop).isSysField() ?
                            checkToExportId(fieldSet, prop, isID, isPID) :
                                    !(prop instanceof LongProp) && // 长整型不导出
                                    !(prop instanceof AttachmentProp) && // 附件不导出
                                    !(prop instanceof DynamicLocaleProperty) && // 多语言列不导出
                                    (!(prop instanceof IFieldHandle) || // 字段是否能导入导出
                                            isFieldExportable(prop, isForImport)) &&
                                    (!(prop instanceof FlexProp) ||
                                            isControlFieldExportable(entityType, ((FlexProp) prop).getBasePropertyKey(), isForImport) ||
                                            isQueryEntityAcrossField(acrossPropNames, isQueryEntity, isForImport, prop.getName())) &&
                                    (!(prop instanceof ItemClassProp) ||
                                            isControlFieldExportable(entityType, ((ItemClassProp) prop).getTypePropName(), isForImport) ||
                                            isQueryEntityAcrossField(acrossPropNames, isQueryEntity, isForImport, prop.getName()))

                    )) {
                String propName = prop.getName();
                // On an entry type, id and pid are prefixed with the entry name, as in
                // entryentity.id, to match the template's fieldnumber for entry id rows; on a main
                // entity they stay plain.
                if (((isID || isPID) && !(entityType instanceof MainEntityType))) {
                    propName = prop.getParent().getName() + "." + propName;
                }

                // Tested before EntryProp, so a linked entry is never drilled into and takes no
                // columns.
                if (prop instanceof LinkEntryProp) {
                    continue;
                } else if (prop instanceof EntryProp) { // 分录属性下钻
                    // The nested writer's header starts one column right of the current column.
                    // Its title gets a leading asterisk when the entry must be filled.
                    ExportHeaderWriterFormat subWriter = new ExportHeaderWriterFormat(propName, ((EntryProp) prop).isEntryMustInput() ? "*" + prop.getDisplayName().toString() : prop.getDisplayName().toString(), col + 1);
                    subWriter.setBelongEntityName(writer.getBelongEntityName());
                    subWriter.setMainEntity(writer.isMainEntity());
                    subWriter.setEntryentity(true);
                    // In the main entity, an ordinary entry's rows start one below the parent's,
                    // while a sub-entry shares the parent's row start. In related entities every
                    // entry shares the parent's row start.
                    if (subWriter.isMainEntity()) {
                        if (prop instanceof SubEntryProp) {
                            subWriter.setRowStartIndex(writer.getRowStartIndex());
                        } else {
                            subWriter.setRowStartIndex(writer.getRowStartIndex() + 1);
                        }
                    } else {
                        subWriter.setRowStartIndex(writer.getRowStartIndex());
                    }

                    subWriter.setHasFieldimportdesc(writer.isHasFieldimportdesc());
                    // The recursion into the entry's item type uses the same field set, sheet-name
                    // set and permission result. It passes no across-entity properties, so that
                    // handling applies only at the top level.
                    int subCol = parse(entityName, templateData, sysparam, ((EntryProp) prop).getDynamicCollectionItemPropertyType(), fieldSet, subWriter, enableLangs, isForImport, flexGroups, null, false, mapParam, hasPermOrg, f7BDSheetNameSet);
                    // The entry is kept only if it took at least one column and kept at least one
                    // field; otherwise two blank columns are skipped. From col 5, an entry
                    // returning 9 with three fields moves col to 9, and an entry returning 5 moves
                    // col to 7.
                    if (subCol - col >= 1 && subWriter.getFields().size() > 0) {
                        writer.getNext().add(subWriter);
                        col = subCol;
                    } else {
                        col += 2; // 分录没有可导入项，留空
                    }
                    continue;
                }

                // 添加属性
                if (!(prop instanceof IFieldHandle)) {
                    continue;
                }
                // 可导入/可导出的属性
                if ((isID || isPID) && isForImport || // 导入模板需要内码
                        ((IFieldHandle) prop).isImportable() || // 可导入导出
                        ((IFieldHandle) prop).isExportable()) { // 可导入导出

                    // With a non-empty field set only configured fields are laid out, and
                    // templateRow is then that field's configuration row.
                    if (fieldSet.isEmpty() || fieldSet.containsKey(propName)) {
                        // The current language name is the sub-key for multilingual text and for
                        // multilingual basedata names.
                        String currLang = RequestContext.getOrCreate().getLang().name();
                        DynamicObject templateRow = fieldSet.get(propName);
                        // props holds basedata attribute names used for column keys, dataKeyProps
                        // the keys that values are read by, and propDisplayNames the column
                        // titles. The prepare methods keep the three lists index-aligned.
                        List<String> props = new LinkedList<>();
                        List<String> dataKeyProps = new LinkedList<>();
                        List<String> propDisplayNames = new LinkedList<>();
                        Map<String, IDataEntityProperty> f7ReferAttrsProp = null;

                        boolean isBasedata = prop instanceof IBasedataField;
                        boolean isMultiLang = prop instanceof MuliLangTextProp;
                        boolean isLargeText = prop instanceof LargeTextProp;
                        // Basedata columns come from the template row: import templates use
                        // imptattr, export templates use exptattr plus the field's reference
                        // attributes.
                        if (isBasedata && templateRow != null) {
                            if(isForImport){
                                prepareImptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop, currLang);
                                String isSheet = templateRow.getString("issheet");
                                // When issheet is 1, the basedata values are also written to a
                                // side sheet named after the field. The sheet is filled with the
                                // number and name lists from getSheetBaseData, which does not
                                // check the display limit.
                                if("1".equals(isSheet)){
                                    IBasedataField baseProp = (IBasedataField) prop;
                                    F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                                    String sheetName = getF7bdSheetName(baseProp.getDisplayName().getLocaleValue(), baseProp.getName(), f7BDSheetNameSet);
                                    f7BdWriteFormat.setSheetName(sheetName);
                                    f7BdWriteFormat.setNumber(baseProp.getName());
                                    f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
                                    Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(prop);
                                    f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                                    f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get(NUMBER));
                                    Map<String, List<String>> predata = getSheetBaseData(entityName, f7BdWriteFormat.getBaseEntityId(), prop, mapParam, writer, prop.getName(), hasPermOrg);
                                    f7BdWriteFormat.setNameValList(predata.get("name"));
                                    f7BdWriteFormat.setNumberValList(predata.get(NUMBER));
                                    writer.getF7BdWriteFormats().add(f7BdWriteFormat);
                                }
                            } else {
                                f7ReferAttrsProp = TemplateExportAttrUtil.getF7ReferAttrsProp(prop);
                                prepareExptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop, f7ReferAttrsProp);
                            }


                        } else if (isLargeText) {
                            prepareLargeTextProps(props, propDisplayNames, prop, propName);
                        }

                        // Column description map, stored on the writer under propName at the end
                        // of this block together with the field's place in the field list.
                        Map<String, Object> property = new HashMap<>(16);
                        property.put("Prop", prop);
                        property.put("propName", propName);
                        LocaleString displayName = null;
                        // Id and pid get fixed labels. Other properties use their metadata display
                        // name, and a property matching none of these types gets an empty title.
                        if (isID) {
                            displayName = new LocaleString(ResManager.loadKDString("内码", "ExportWriterBuilder_2", "hrmp-hies-import", new Object[0]));
                        } else if (isPID) {
                            displayName = new LocaleString(ResManager.loadKDString("上级内码", "ExportWriterBuilder_4", "hrmp-hies-import", new Object[0]));
                        } else if (prop instanceof FieldProp) {
                            displayName = ((FieldProp) prop).getDisplayName();
                        } else if (prop instanceof BasedataProp) {
                            displayName = ((BasedataProp) prop).getDisplayName();
                        } else if (prop instanceof MulBasedataProp) {
                            displayName = ((MulBasedataProp) prop).getDisplayName();
                        }
                        property.put("DisplayName", displayName == null ? "" : displayName.toString());
                        // The first matching branch wins, so the order of these instanceof tests
                        // decides the InputType and note a property gets.
                        if (isID) {
							property.put("InputType", "id");
                            property.put("InputDesc", ResManager.loadKDString("内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性", "ExportWriterBuilder_5", "hrmp-hies-import", new Object[0]));
                        } else if (isPID) {
							property.put("InputType", "pid");
                            property.put("InputDesc", ResManager.loadKDString("上级内码是树形单据体上级行的唯一标识，用于确定数据的上下级关系", "ExportWriterBuilder_6", "hrmp-hies-import", new Object[0]));
						} else if (isLargeText) { //大文本
                            property.put("InputType", "largetext");
                        } else if (isMultiLang) { //多语言文本
                            property.put("InputType", "multilang");
                        } else if (prop instanceof TextProp || prop instanceof VarcharProp) {
							property.put("InputType", "varchar");
                            property.put("InputDesc", ResManager.loadKDString("文本", "ExportWriterBuilder_7", "hrmp-hies-import", new Object[0]));
                        } else if (prop instanceof AdminDivisionProp) {
                            property.put("InputType", "varchar");
                            property.put("InputDesc", ResManager.loadKDString("文本，示例：中国/广东/深圳/南山/科技园", "ExportWriterBuilder_8", "hrmp-hies-import", new Object[0]));
                        } else if (prop instanceof DecimalProp) {
                            property.put("InputType", "decimal");
                            Map<String, Object> decimalformat = new HashMap<>();
                            decimalformat.put("precision", ((DecimalProp) prop).getScale());
                            property.put("DecimalFormat", decimalformat);
                            property.put("InputDesc", ResManager.loadKDString("数字", "ExportWriterBuilder_9", "hrmp-hies-import", new Object[0]));
                        } else if (isBasedata) { //基础资料类型
                            // For basedata, the propName entry is overwritten with the list of
                            // column titles, and propKey holds the attribute names. Flex fields
                            // are basedata too but are marked flex.
                            property.put("InputType", prop instanceof FlexProp ? "flex" : "basedata");
                            property.put("PropType", prop instanceof MulBasedataProp ? "MulBasedataProp" : "basedata");
                            property.put("propKey", props);
                            property.put("propName", propDisplayNames);
                            property.put("f7Prop", f7ReferAttrsProp);
                            String bdEntityName = null;
                            // Only single basedata on import templates gets dropdown values. The
                            // count is limited by the system parameters maxshownum and
                            // importdisable, and imptattr decides their shape; a null result means
                            // no dropdown.
                            if (prop instanceof BasedataProp && isForImport) {
                                bdEntityName = ((BasedataProp) prop).getComplexType().getName();
                                int maxshownum = sysparam.getInt("maxshownum");
                                boolean importdisable = sysparam.getBoolean("importdisable");
                                String baseinfoformat = templateRow.getString("imptattr");
                                Map<String, List<String>> predata = getTopBaseData(entityName, bdEntityName, prop, baseinfoformat, importdisable, maxshownum, mapParam, writer, prop.getName(), hasPermOrg);
                                property.put("DropdownValues", predata);
                            } else if (prop instanceof MulBasedataProp) {
                                bdEntityName = ((MulBasedataProp) prop).getBaseEntityId();
                            }
                            property.put("BdEntityName", bdEntityName);
                            property.put("imptattr", templateRow.getString("imptattr"));
                            property.put("exptattr", templateRow.getString("exptattr"));
                        } else if (prop instanceof TimeProp) {
                            property.put("InputType", "time");
                            property.put("InputDesc", ResManager.loadKDString("时间，示例：12:00:00", "ExportWriterBuilder_10", "hrmp-hies-import", new Object[0]));
                        } else if (prop instanceof DateProp) {
                            property.put("InputType", "date");
                            property.put("InputDesc", ResManager.loadKDString("日期，示例：2018-05-01", "ExportWriterBuilder_11", "hrmp-hies-import", new Object[0]));
                        } else if (prop instanceof DateTimeProp) {
                            property.put("InputType", "datetime");
                            property.put("InputDesc", ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00", "ExportWriterBuilder_12", "hrmp-hies-import", new Object[0]));
                        } else if (prop instanceof BooleanProp) {
                            property.put("InputType", "boolean");
                            List<String> predata = new ArrayList<String>(2);
                            predata.add(ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import", new Object[0]));
                            predata.add(ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import", new Object[0]));
                            property.put("DropdownValues", predata);

                            property.put("InputDesc", ResManager.loadKDString("选项，是/否", "ExportWriterBuilder_15", "hrmp-hies-import", new Object[0]));
                        } else if (prop instanceof ComboProp) {
                            // 对下拉类型,设置预上传值
                            try {
                                // Works on a new list, so dropping invisible items does not touch
                                // the property's own item list.
                                List<ValueMapItem> itemList = new ArrayList(((ComboProp) prop).getComboItems());
                                Iterator<ValueMapItem> iterator = itemList.iterator();

                                while (iterator.hasNext()) {
                                    ValueMapItem next = iterator.next();
                                    if (!next.isItemVisible()) {
                                        iterator.remove();
                                    }
                                }

                                // The visible item names become the dropdown values. For
                                // multi-select combos they also form the input note: joined with
                                // the ideographic comma, with the comma-separator hint after them.
                                List<String> items = new ArrayList(itemList.size());
                                String[] itemDesc = new String[itemList.size()];

                                for (int index = 0; index < itemList.size(); ++index) {
                                    String name = itemList.get(index).getName().toString();
                                    items.add(name);
                                    itemDesc[index] = name;
                                }

                                property.put("DropdownValues", items);
                                property.put("InputType", "dropdownList");
                                if (prop instanceof MulComboProp) {
                                    property.put("PropType", "MulComboProp");
                                    property.put("InputDesc", ResManager.loadKDString("可选项：", "ExportWriterBuilder_16", "hrmp-hies-import", new Object[0]).concat(String.join("、", itemDesc)).concat(ResManager.loadKDString("，多个选项以‘,’分隔", "ExportWriterBuilder_17", "hrmp-hies-import", new Object[0])));
                                }
                            } catch (Throwable e) {
                                log.error(e);
                                throw new KDBizException("get combo item list ".concat(prop.getDisplayName().getLocaleValue()).concat("'s failed'：key=").concat(prop.getName()));
                            }
                        }

                        // DataKey tells which sub-value each column reads: the current language
                        // for multilingual text, fixed keys for large text and flex, and the
                        // attribute keys for basedata. For multi-basedata each key gets the
                        // fbasedataid. prefix, so number becomes fbasedataid.number.
                        if (isMultiLang) {
                            property.put("DataKey", currLang);
                        } else if(isLargeText){
                            property.put("DataKey", "largetext");
						} else if (prop instanceof FlexProp) {
							property.put("DataKey", "value");
						} else if (prop instanceof IBasedataField) {
                            List<String> mulDataKey = null;
                            if (prop instanceof MulBasedataProp) {
                                mulDataKey = new ArrayList<>(props.size());
                                for (String p : props) {
                                    mulDataKey.add("fbasedataid." + p);
                                }
                            }
                            property.put("DataKey", mulDataKey == null ? dataKeyProps : mulDataKey);
                        }

                        // A configured field takes MustInput, the entity description and the
                        // import note from its template row; otherwise MustInput comes from the
                        // metadata.
                        if (fieldSet.containsKey(propName)) {
                            DynamicObject tprop = fieldSet.get(propName);
                            property.put("MustInput", tprop.getBoolean("ismustinput"));
                            property.put("EntityDescription", tprop.getString("EntityDescription"));
                            property.put("fieldimportdesc", tprop.getString("fieldimportdesc"));
                        } else if (prop instanceof FieldProp) {
                            property.put("MustInput", ((FieldProp) prop).isMustInput());
                        } else if (prop instanceof BasedataProp) {
                            property.put("MustInput", ((BasedataProp) prop).isMustInput());
                        } else if (prop instanceof MulBasedataProp) {
                            property.put("MustInput", ((MulBasedataProp) prop).isMustInput());
                        }

                        // Plain fields take one column. Basedata, multilingual and large text
                        // fields spread over several columns, recorded in the writer's flex maps.
                        if (!(isBasedata) && !isMultiLang && !isLargeText) {
                            col++;
                        } else {
                            List<String> items = new ArrayList<>();
                            List<String> display = new ArrayList<>();
                            List<String> desc = new ArrayList<>();
                            if (prop instanceof FlexProp) {
                                // Each of the flexGroups groups adds three columns: the value, its
                                // number and its name, with the hint only on the number column. 16
                                // groups give 48 columns that repeat the same three keys.
                                for (int i = 0; i < flexGroups; i++) {
                                    items.add(propName);  //第一列，弹性域值列
                                    display.add(prop.getDisplayName().getLocaleValue()); //第一行
                                    desc.add(""); // 第二行

                                    items.add(propName + "." + NUMBER);  //第二列，用于存储弹性域属性值对应的数据包中的number属性
                                    display.add(codeToName(NUMBER));//第一行
                                    desc.add(ResManager.loadKDString("如果弹性域类型为文本或数值类型，不需要维护该列数据", "ExportWriterBuilder_18", "hrmp-hies-import", new Object[0]));//第二行

                                    items.add(propName + ".name");  //第三列，用于存储弹性域属性值对应的数据包中的name属性
                                    display.add(codeToName("name"));//第一行
                                    desc.add("");                   //第二行
                                }
                            } else {
                                // 基础资料，引入number,displayName,以及多个F7捆绑字段
                                if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                                    boolean isMulBasedata = prop instanceof MulBasedataProp;
                                    String basedataColumnKey = propName;
                                    String basedataColumnName = prop.getDisplayName().getLocaleValue();
                                    // With no attributes from the prepare step, item-class fields
                                    // get fixed number and name columns, and other basedata gets
                                    // its entity's number and name columns.
                                    if (props.isEmpty()) {
                                        if (prop instanceof ItemClassProp) {
                                            setItemClassProps(propName, basedataColumnName, items, display, desc);
                                        } else {
                                            setDefaultBasedataProps(propName, prop, items, display, desc);
                                        }
                                    } else {
                                        // An empty attribute, produced for the number_name format,
                                        // maps to the bare field key, and desc gets only one
                                        // entry, for the first column. A field dept with
                                        // attributes number and name gives keys dept.number and
                                        // dept.name.
                                        for (String p : props) {
                                            if (StringUtils.isNotEmpty(p)) {
                                                items.add(basedataColumnKey + "." + p);
                                            } else {
                                                items.add(basedataColumnKey);
                                            }

                                            if (desc.isEmpty()) {
                                                desc.add(isMulBasedata ? ResManager.loadKDString("多个基础资料用英文逗号分隔", "ExportWriterBuilder_20", "hrmp-hies-import", new Object[0]) : ResManager.loadKDString("基础资料", "ExportWriterBuilder_21", "hrmp-hies-import", new Object[0]));
                                            }
                                        }
                                        // Each title joins the field's display name with an
                                        // attribute title, or is the field name alone when that
                                        // title is empty.
                                        for (int i = 0; i < propDisplayNames.size(); i++) {
                                            String disname = propDisplayNames.get(i);
                                            if (StringUtils.isNotEmpty(disname)) {
                                                display.add(basedataColumnName + disname);
                                            } else {
                                                display.add(basedataColumnName);
                                            }
                                        }
                                    }
                                } else {
                                    if (isMultiLang) {
                                        String comment = ResManager.loadKDString("文本", "ExportWriterBuilder_7", "hrmp-hies-import", new Object[0]);
                                        // The current language's column is inserted first, and the
                                        // others follow in enabled order. With zh_CN and en_US
                                        // enabled and en_US current, a field called name gives
                                        // name.en_US and then name.zh_CN.
                                        for (EnabledLang lang : enableLangs) {
                                            if (lang.number.equals(currLang)) {
                                                items.add(0, propName + "." + lang.number);
                                                display.add(0, getDisplayName(prop) + "(" + lang.name + ")");
                                                desc.add(0, comment);
                                            } else {
                                                items.add(propName + "." + lang.number);
                                                display.add(getDisplayName(prop) + "(" + lang.name + ")");
                                                desc.add(comment);
                                            }
                                        }
                                    } else if(isLargeText) {
                                        // Large text uses the two keys from prepareLargeTextProps:
                                        // the text field and its _tag companion.
                                        for (String p : props) {
                                            items.add(p);
                                        }
                                        for (int i=0; i< propDisplayNames.size(); i++) {
                                            display.add(propDisplayNames.get(i));
                                        }
                                    }
                                }
                            }
                            // Multi-column fields record their keys, titles and notes under
                            // propName, and col moves past all of their columns.
                            writer.getFlexColumn().put(propName, items);
                            writer.getFlexColumnDisplay().put(propName, display);
                            writer.getFlexColumnDesc().put(propName, desc);
                            col += items.size();
                        }
                        writer.getFields().add(propName);
                        writer.getProperties().put(propName, property);
                    }
                }
            }
        }

        return col;
    }

    private boolean checkToExportId(Map<String, DynamicObject> fieldSet, IDataEntityProperty prop, boolean isID, boolean isPID) {
        // True only for a primary-key id or pid when no fields are configured and the public
        // parameter offers the id column.
        return  fieldSet.isEmpty() && prop instanceof PKFieldProp && (isID || isPID) && isSysParamExportId();
    }

    /**
     * Each entity in acrossProps other than entityTypeNum has its properties removed from the
     * collection, while the properties listed under entityTypeNum are added. If one property
     * appears under two entities, the map's iteration order decides whether it ends up present.
     */
    private void handleAcrossProperties(DataEntityPropertyCollection properties,String entityTypeNum, Map<String, Map<String, IDataEntityProperty>> acrossProps){

        if(acrossProps == null){
            return;
        }


        for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : acrossProps.entrySet()) {
            String mainEntityNum = entry.getKey();
            Map<String, IDataEntityProperty> iDataEntityPropertyMap = entry.getValue();
            if (!StringUtils.equals(mainEntityNum, entityTypeNum)) {
                for (IDataEntityProperty property : iDataEntityPropertyMap.values()) {
                    properties.remove(property);
                }
            } else {
                properties.addAll(iDataEntityPropertyMap.values());
            }

        }
    }

    private boolean isQueryEntityAcrossField(Set<String> acrossPropNames, boolean isQueryEntity, boolean isForImport, String propName){
        // True only on the import of a query entity whose across-entity names include this
        // property.
        return acrossPropNames != null && isQueryEntity && isForImport && acrossPropNames.contains(propName);
    }


    /**
     * Two columns, number then name, from the referenced entity's number and name attributes.
     * Titles join the field title with the attribute title, or with .attribute when the entity
     * lacks that attribute.
     */
    private void setDefaultBasedataProps(String propName, IDataEntityProperty prop, List<String> items, List<String> display, List<String> desc) {
        boolean isMulBasedata = prop instanceof MulBasedataProp;
        String basedataColumnName = prop.getDisplayName().getLocaleValue();

        String bdNumProp = getBasedataNumberProp((IBasedataField) prop);
        String bdNameProp = getBasedataNameProp((IBasedataField) prop);
        String disPlayNumber = basedataColumnName + appendName((IBasedataField) prop, bdNumProp);
        String disPlayName = basedataColumnName + appendName((IBasedataField) prop, bdNameProp);
        // 编码
        items.add(propName + "." + bdNumProp);
        display.add(disPlayNumber);
        desc.add(isMulBasedata ? ResManager.loadKDString("多个基础资料用英文逗号分隔", "ExportWriterBuilder_23", "hrmp-hies-import", new Object[0]) : ResManager.loadKDString("基础资料", "ExportWriterBuilder_21", "hrmp-hies-import", new Object[0]));
        // 名称
        items.add(propName + "." + bdNameProp);
        display.add(disPlayName);
        desc.add(isMulBasedata ? ResManager.loadKDString("多个基础资料用英文逗号分隔", "ExportWriterBuilder_20", "hrmp-hies-import", new Object[0]) : ResManager.loadKDString("基础资料", "ExportWriterBuilder_21", "hrmp-hies-import", new Object[0]));

    }

    private void setItemClassProps(String propName, String basedataColumnName, List<String> items, List<String> display, List<String> desc) {
        // Item-class fields use fixed number and name attributes; a field titled Type gets the
        // titles Type.<code label> and Type.<name label> from codeToName.
        String bdNumProp = NUMBER;
        String bdNameProp = "name";
        String disPlayNumber = basedataColumnName.concat(".").concat(codeToName(bdNumProp));
        String disPlayName = basedataColumnName + ".".concat(codeToName(bdNameProp));

        // 编码
        items.add(propName + "." + bdNumProp);
        display.add(disPlayNumber);
        desc.add(ResManager.loadKDString("多类别基础资料，支持录入编码", "ExportWriterBuilder_25", "hrmp-hies-import", new Object[0]));
        // 名称
        items.add(propName + "." + bdNameProp);
        display.add(disPlayName);
        desc.add(ResManager.loadKDString("多类别基础资料，支持录入名称", "ExportWriterBuilder_26", "hrmp-hies-import", new Object[0]));
    }

    /**
     * 大文本类型字段处理
     */
    private void prepareLargeTextProps(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop, String propName) {
        // The _tag companion is looked up among the siblings in the same parent; if that lookup
        // yields null, getDisplayName gives an empty title.
        props.add(propName);
        propDisplayNames.add(getDisplayName(prop));

        //大文本属性标记
        props.add(propName + "_tag");
        propDisplayNames.add(getDisplayName(prop.getParent().getProperties().get(propName + "_tag")));
    }

    /**
     * 构造导入模板基础资料列信息
     */
    private void prepareImptBasedataProps(DynamicObject templateRow, List<String> props, List<String> dataKeyProps, List<String> propDisplayNames, IDataEntityProperty prop, String currLang) {
        // Fills the three lists from imptattr. number gives the number column, plus the name
        // column when the name attribute differs; name gives the name column; number_name gives
        // one empty placeholder; id gives the id column; any other value adds nothing. A null
        // imptattr makes the string switch throw NullPointerException.
        String imptPropName = "";
        String imptPropNumber = "";
        String imptPropId = "";
        String imptProp = "";
        boolean isHrQueryBd = false;

        //1. 根据模板配置列【匹配属性】中的项【baseinfoformat】确定【映射idx】字段值
        String baseinfoformat = templateRow.getString("imptattr"); //获取基础资料属性映射

        //2. 获取相应基础资料的名称和编码属性字段
        BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
        DataEntityPropertyCollection properties = refPropType.getProperties();

        String nameField;
        String numberField;

        // Cross-entity query fields use the fixed attributes name and number, and fixed
        // employee-number and name titles.
        if (prop instanceof IQueryProp) { // 跨实体查询字段
            isHrQueryBd = true; // 此处定义兼容【工号、姓名】
            nameField = "name";
            numberField = NUMBER;
        } else {
            nameField = refPropType.getNameProperty();
            numberField = refPropType.getNumberProperty();
        }

        //3. 根据模板的匹配属性，返回要导入的字段
        switch (baseinfoformat) {
            case NUMBER: // 编码
				imptPropNumber = numberField;
                if (!numberField.equalsIgnoreCase(nameField)) {
					imptPropName = nameField;
                }
				break;
            case "name": //名称
				imptPropName = nameField;
				break;
            case "number_name"://编码##名称
				imptProp = "number_name";
				break;
            case "id": //内码
                imptPropId = "id";
				break;
			default:
				break;
		}

        // Item-class fields get only the name column here; a number-only format leaves
        // imptPropName empty and adds nothing.
        if (prop instanceof ItemClassProp) {
			prepareItemClassProps(props, dataKeyProps, propDisplayNames, imptPropName, "exptProp", currLang);
			return;
        }

        // Columns are added number, name, id, placeholder, in that order, which fixes their order
        // in the sheet.
        if (StringUtils.isNotEmpty(imptPropNumber)) {
			IDataEntityProperty refprop = properties.get(imptPropNumber);
			props.add(imptPropNumber);
			dataKeyProps.add(imptPropNumber);
            if (isHrQueryBd) {
                propDisplayNames.add(ResManager.loadKDString("工号", "ExportWriterBuilder_27", "hrmp-hies-import", new Object[0]));
            } else {
                propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropNumber);
            }
        }

        if (StringUtils.isNotEmpty(imptPropName)) {
			IDataEntityProperty refprop = properties.get(imptPropName);
			props.add(imptPropName);
			// A multilingual name is read by the current language, as in name.zh_CN.
			dataKeyProps.add(refprop instanceof MuliLangTextProp ? imptPropName + "." + currLang : imptPropName);
            if (isHrQueryBd) {
                propDisplayNames.add(ResManager.loadKDString("姓名", "ExportWriterBuilder_28", "hrmp-hies-import", new Object[0]));
            } else {
                propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropName);
            }
		}

        if (StringUtils.isNotEmpty(imptPropId)) {
            IDataEntityProperty refprop = properties.get("id");
            props.add("id");
            dataKeyProps.add(imptPropId);
            propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropId);
        }

        // The number_name format gets one empty entry, which parse turns into the bare field key.
        if (StringUtils.isNotEmpty(imptProp)) {
            props.add("");
            dataKeyProps.add("");
            propDisplayNames.add("");
        }
    }

    /**
     * Keeps only the exptattr entries that match, ignoring case, a reference attribute of the
     * field or id, in exptattr order. number_name gives an empty placeholder; other matches use
     * their caption, or their value when the caption is blank, as the title. Unmatched entries are
     * removed from f7ReferAttrsProp, which parse stores under f7Prop.
     */
    public void prepareExptBasedataProps(DynamicObject templateRow, List<String> props, List<String> dataKeyProps, List<String> propDisplayNames, IDataEntityProperty prop, Map<String, IDataEntityProperty> f7ReferAttrsProp) {

        String baseinfoformat = templateRow.getString("exptattr");

        String[] split = StringUtils.split(baseinfoformat, ",");
        List<ComboItem> f7ReferAttrs = TemplateExportAttrUtil.getF7ReferAttrs(prop);
        //添加内码，不然内码取不到值
        f7ReferAttrs.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码", "TemplateFieldUtil_4", "hrmp-hies-import", new Object[0])), "id"));
        //遍历模板中配置的数组，看当前基础资料属性配置的值是不是valueList里面的
        for (String field : split) {
            //模板配置的字段不在字典中，boolean类型为false
            boolean adapt = false;
            for (ComboItem item : f7ReferAttrs) {
                if (field.equalsIgnoreCase(item.getValue())) {
                    if (field.equalsIgnoreCase("number_name")) {
                        props.add("");
                        dataKeyProps.add("");
                        propDisplayNames.add("");
                    } else {
						props.add(field);
						dataKeyProps.add(field);
						LocaleString disp = item.getCaption();
						propDisplayNames.add(StringUtils.isNotBlank(disp) ? disp.toString() : item.getValue());
                    }
                    adapt = true;
                }
            }

            //该配置项不存在，看有没有，有就删掉
            if (!adapt) {
                f7ReferAttrsProp.remove(field);
            }
        }
    }

    private void prepareItemClassProps(List<String> props, List<String> dataKeyProps, List<String> propDisplayNames, String imptPropName, String imptPropNumber, String currLang) {
        if (StringUtils.isNotEmpty(imptPropName)) {
            props.add(imptPropName);
            // A name attribute is read by the current language; titles come from
            // defaultFieldNameMap and fall back to the attribute name itself.
            dataKeyProps.add("name".equals(imptPropName) ? imptPropName + "." + currLang : imptPropName);
            propDisplayNames.add(defaultFieldNameMap.getOrDefault(imptPropName, imptPropName));
        }
    }

    private String getBasedataNumberProp(IBasedataField prop) {
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        return entityType.getNumberProperty();
    }

    private String getBasedataNameProp(IBasedataField prop) {
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        return entityType.getNameProperty();
    }

    private boolean isFieldExportable(IDataEntityProperty prop, boolean isForImport) {
        return isForImport ? ((IFieldHandle) prop).isImportable() : ((IFieldHandle) prop).isExportable();
    }

    /**
     * An empty control name means there is no control field, so the field passes. Otherwise the
     * control is looked up on this type and then on each parent; reaching a null type excludes the
     * field. A flex field in an entry whose control lies on the header is checked on the header.
     */
    private boolean isControlFieldExportable(IDataEntityType entityType, String propName, boolean isForImport) {
        if (StringUtils.isNotEmpty(propName)) {
            if (entityType == null) {
                return false;
            }

            IFieldHandle prop = (IFieldHandle) entityType.getProperties().get(propName);
            if (prop == null) {
                return isControlFieldExportable(entityType.getParent(), propName, isForImport);
            }

            return isForImport ? prop.isImportable() : prop.isExportable();
        } else {
            return true;
        }
    }

    private String appendName(IBasedataField prop, String propName) {
        // Returns the attribute's display name when the referenced entity has it, else .attribute,
        // such as .number.
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        IDataEntityProperty bdProp = entityType.getProperty(propName);
        if (entityType.getProperty(propName) != null) {
            return bdProp.getDisplayName().toString();
        } else {
            return "." + propName;
        }
    }

    private String codeToName(String code) {
        // number maps to the code label and name to the name label; any other code is returned
        // unchanged.
        String columnName = code;
        if (NUMBER.equals(code)) {
            columnName = kdCode;
        } else if ("name".equals(code)) {
            columnName = kdName;
        }
        return columnName;
    }

    /**
     * 获取字段显示名
     * 注意：内码字段，需要特殊处理
     * @param prop 字段
     * @return 字段显示名
     */
    private String getDisplayName(IDataEntityProperty prop) {
        // Id properties always get the fixed internal-id label; a blank display name falls back to
        // the property name.
        if (prop == null) {
            return "";
        } else if ("id".equals(prop.getName())) {
            return kdId;
        }
        LocaleString displayName = prop.getDisplayName();
        if (StringUtils.isBlank(displayName)) {
            return prop.getName();
        } else {
            return displayName.toString();
        }
    }

    private Map<String, String> getDefaultFieldNameMap() {
        // Titles used by prepareItemClassProps for the id, name and number attributes.
        Map<String, String> map = new HashMap<>(10);
        map.put("id", kdId);
        map.put("name", kdName);
        map.put(NUMBER, kdCode);

        return map;
    }

    /**
     * 获取基础资料sheet数据
     * @param entityName 当前业务数据参数名称
     * @param bdEntityName 当前基础资料实体名称
     * @param prop 当前基础资料字段
     * @param mapParam 映射参数
     * @param writer ExportHeaderWriterFormat类型参数
     * @param fieldId 字段属性id
     * @param hasPermOrg 权限组织入参
     *
     */
    private Map<String, List<String>> getSheetBaseData(String entityName, String bdEntityName, IDataEntityProperty prop,
                                                       Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId, HasPermOrgResult hasPermOrg) {
        // Queries without disabled records and without the display limit. Returns number and name
        // lists in step, with empty strings where an attribute is unknown, so index i of both
        // lists is the same record. An empty result gives an empty map.
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        Map<String, Object> result = getBaseDataFromDB(entityName, bdEntityName, prop, false,0,mapParam,writer, fieldId, hasPermOrg, false);
        if (ObjectUtils.isEmpty(result)) {
            return new HashMap<>();
        }
        //获取基础资料名称属性标识
        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
        //获取基础资料编码属性标识
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);

        DynamicObject[] dynamicObjects = ((DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS));
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return new HashMap<>();
        }
        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject item : dynamicObjects) {
            String numberValue = "";
            String nameValue = "";
            if (StringUtils.isNotEmpty(numberField)) {
                numberValue = item.getString(numberField);
            }
            if (StringUtils.isNotEmpty(nameField)) {
                nameValue = item.getString(nameField);
            }
            numbers.add(numberValue);
            names.add(nameValue);
        }
        map.put(NUMBER, numbers);
        map.put("name", names);
        return map;

    }

    /**
     * 获取基础资料数据(含查询过滤、筛选逻辑、基础资料字段权限)
     * @param entityName 当前业务数据参数名称
     * @param bdEntityName 当前基础资料实体名称
     * @param prop 当前基础资料字段
     * @param useDisableData 是否展示已禁用数据
     * @param maxshownum 基础资料最大显示数
     * @param mapParam 映射参数
     * @param writer ExportHeaderWriterFormat类型参数
     * @param fieldId 字段属性id
     * @param hasPermOrg 权限组织入参
     * @param checkCount 是否校验最大展示数
     *
     */
    private Map<String, Object> getBaseDataFromDB(String entityName, String bdEntityName, IDataEntityProperty prop, boolean useDisableData,int maxshownum,
                                                  Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId, HasPermOrgResult hasPermOrg, boolean checkCount){
        // The filter is built in steps: enabled records (plus disabled ones when useDisableData is
        // set), status other than A, current version for historized entities, initialized data
        // only, and org permission when the user lacks rights on all orgs.
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdEntityName);
        String tmpltype = (String) mapParam.get("tmpltype");
        String nameField = null;
        String numberField;
        boolean isHrPersonField = false;
        if (prop instanceof IQueryProp) { // 跨实体查询字段
            isHrPersonField = true; // 使用布尔表达是否员工类型基础资料
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(bdEntityName);
            nameField = (String) hrPersonMainProp.get("name");
            numberField = (String) hrPersonMainProp.get(NUMBER);
        } else {
            nameField = (String) bdMainProp.get("name");
            numberField = (String) bdMainProp.get(NUMBER);
        }

        String enableProp = (String) bdMainProp.getOrDefault("enable", null);
        String statusProp = (String) bdMainProp.get("status");

        HRBaseServiceHelper helper = new HRBaseServiceHelper(bdEntityName);
        //可用已禁用数据
        QFilter filter = new QFilter("1", "=", 1);
        if (StringUtils.isNotEmpty(enableProp)) {
            filter = new QFilter(enableProp, "=", "1");
            if (useDisableData) {
                filter.or(new QFilter(enableProp, "=", "0"));
            }
        }
        if (StringUtils.isNotEmpty(statusProp)) {
            filter.and(new QFilter(statusProp, "!=", "A"));
        }
        boolean hasHis = ImportServiceHelper.hasHis(bdEntityName);
        if (hasHis) {
            filter.and(new QFilter("iscurrentversion", "=", "1"));

        }
        // 基础资料上为数据初始化-仅已初始化数据可见
        QFilter dataInitQFilter = MethodUtil.getDataInitQFilter(bdEntityName);
        if (dataInitQFilter != null) {
            filter.and(dataInitQFilter);
        }

        // Main-org fields are filtered by the permitted orgs; other fields by the field's data
        // rule under the app id that build put in mapParam.
        if (!hasPermOrg.hasAllOrgPerm()) { // 不是拥有全部权限
            //主组织特殊处理
            if (prop instanceof MainOrgProp) {
                QFilter mainOrgQfilter = ImportServiceHelper.getMainOrgQfilter(hasPermOrg);
                if(mainOrgQfilter!=null) {
                    filter.and(mainOrgQfilter);
                }
            } else {
                QFilter bdPermQfilter = ImportServiceHelper.getDataRuleForBdProp(entityName,(String)mapParam.get("entityRightAppPkId"),"47150e89000000ac",prop);
                if(bdPermQfilter != null) {
                    filter.and(bdPermQfilter);
                }
            }
        }

        // Only the name and number attributes are selected. With neither, no query runs and an
        // empty collection is used.
        Set<String> fields = new HashSet<>(16);
        if (StringUtils.isNotEmpty(nameField)) {
            fields.add(nameField);
        }
        if (StringUtils.isNotEmpty(numberField)) {
            fields.add(numberField);
        }
        QFilter[] qFilters = {filter};
        // 用户插件前后扩展
        List<?> userPlugins = (List<?>) mapParam.get("userPlugins");
        BaseBeforeQueryRefBdEventArgs args =null;
        //用户可通过beforeQueryRefBd插件事件添加过滤条件，获取哪些字段的值
        if("IMPT".equalsIgnoreCase(tmpltype)){
            if (OprType.EXPORT.getValue().equalsIgnoreCase((String) mapParam.get("source"))) {
                args = (BaseBeforeQueryRefBdEventArgs) getExportBeforeQueryRefBdEventArgs((String) mapParam.get("extParam"),null,writer.getBelongEntityName(),fieldId, bdEntityName, qFilters,fields);
                fireExportUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
            } else {
                args = new BeforeQueryRefBdEventArgs((String) mapParam.get("extParam"),null,writer.getBelongEntityName(),fieldId, bdEntityName, qFilters,fields);
                fireImportUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
            }
        }
        if (args != null) {
            qFilters = args.getFilters();
        }
        // With checkCount, more than maxshownum matching records returns null, so no dropdown is
        // built; maxshownum 100 with 150 records is such a case.
        if (checkCount) {
            int count = helper.count(bdEntityName, qFilters);
            log.info("getTopBaseData.count=" + count + ",bdEntityName=" + bdEntityName);
            if (count > maxshownum) {
                return null;
            }
        }
        // Selected attributes are joined in HashSet order.
        String selectFields = String.join(",", fields);
        log.info("getTopBaseData.selectFields=" + selectFields + ",bdEntityName=" + bdEntityName);
        DynamicObjectCollection collection = StringUtils.isNotEmpty(selectFields) ? helper.queryOriginalCollection(selectFields, qFilters): new DynamicObjectCollection();
        DynamicObject[] dynamicObjects = collection.toArray(new DynamicObject[0]);

        BaseAfterQueryRefBdEventArgs args2 = null;
        if("IMPT".equalsIgnoreCase(tmpltype)){
            if (OprType.EXPORT.getValue().equalsIgnoreCase((String) mapParam.get("source"))) {
                args2 =  (BaseAfterQueryRefBdEventArgs) getExportAfterQueryRefBdEventArgs((String) mapParam.get("extParam"), bdEntityName, dynamicObjects);
                fireExportUserPluginEvent(userPlugins, "AfterQueryRefBd", args2);
            } else {
                args2 = new AfterQueryRefBdEventArgs((String) mapParam.get("extParam"), bdEntityName, dynamicObjects);
                fireImportUserPluginEvent(userPlugins, "AfterQueryRefBd", args2);
            }
        }
        //if extParam is null or null is returned，anyway we need return some result ,to execute below logic
        if (ObjectUtils.isEmpty(args2)) {
            log.error("tmpltype is null, mapParam:{}", mapParam);
            return new HashMap<>();
        }
        // Read back by getSheetBaseData and getTopBaseData; the records are the ones held by the
        // after-event.
        Map<String, Object> result = new HashMap<>(4);
        result.put(BASEDATA_KEY_NAME_FIELD, nameField);
        result.put(BASEDATA_KEY_NUMBER_FIELD, numberField);
        result.put(BASEDATA_KEY_IS_HR_PERSON, isHrPersonField);
        result.put(BASEDATA_KEY_RESULT_DY_OBJS, args2 != null ? args2.getDatas() : null);
        return result;
    }

    /**
     * 获取顶行基础资料(导入下拉数据使用)
     * @param entityName 当前实体名
     * @param bdEntityName 当前基础资料实体名
     * @param prop 当前基础资料字段
     * @param baseinfoformat 基础资料属性映射
     * @param useDisableData 是否展示已禁用数据
     * @param maxshownum 基础资料最大显示数
     * @param mapParam 参数映射
     * @param writer ExportHeaderWriterFormat
     * @param fieldId 字段属性id
     * @param hasPermOrg 权限组织
     */
    private Map<String, List<String>> getTopBaseData(String entityName, String bdEntityName, IDataEntityProperty prop, String baseinfoformat, boolean useDisableData, int maxshownum, Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId, HasPermOrgResult hasPermOrg) {
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        //基础资料属性映射id情况，直接返回，表头/引出列无下拉数据
        if ("id".equalsIgnoreCase(baseinfoformat)) {
            return map;
        }
        Map<String, Object> result = getBaseDataFromDB(entityName, bdEntityName, prop, useDisableData, maxshownum, mapParam, writer, fieldId, hasPermOrg, true);
        if (ObjectUtils.isEmpty(result)) {
            return map;
        }
        //获取基础资料名称属性标识
        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);

        //获取基础资料编码属性标识
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);

        //是否是员工类型基础资料，兼容返回值
        boolean isHrPersonField = (boolean) result.get(BASEDATA_KEY_IS_HR_PERSON);
        DynamicObject[] dynamicObjects = ((DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS));
        // An empty record set here gives null, unlike the empty-map returns above; parse stores
        // whatever comes back as DropdownValues.
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            log.error("tmpltype is null, mapParam:{}", mapParam);
            return null;
        }
        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject item : dynamicObjects) {
            // number fills both lists, name fills only names, and number_name joins the two values
            // with ##, so D01 and Sales give D01##Sales. Other formats leave both lists empty.
            switch (baseinfoformat) {
                case NUMBER: //编码
                    if (StringUtils.isNotEmpty(numberField)) {
                        numbers.add(item.getString(numberField));
                    }
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "name": //名称
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "number_name": //编码##名称
                    if (StringUtils.isNotEmpty(numberField) && StringUtils.isNotEmpty(nameField)) {
                        numbers.add(item.getString(numberField).concat("##").concat(item.getString(nameField)));
                    }
                    break;
                default:
                    break;
            }
        }
        // Employee-type fields are keyed by the fixed keys number and name, other fields by their
        // attribute names.
        map.put(isHrPersonField ? NUMBER : numberField, numbers);
        map.put(isHrPersonField ? "name" : nameField, names);
        return map;
    }


    private void fireImportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
        if (CollectionUtils.isEmpty(userPlugins)) {
            return;
        }
        // Only the first plugin's type is checked. If it is an HRImportPlugin the whole list goes
        // to the import engine; otherwise nothing fires.
        Object o = userPlugins.get(0);
        if (o instanceof HRImportPlugin) {
            List<HRImportPlugin> hrTemplatePlugin = userPlugins;
            HRImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, evt, args);
            return;
        }

    }

    private AbstractEventArgs getExportBeforeQueryRefBdEventArgs(String extParams,
                                                                 ConcurrentHashMap<String, Object> customParams, String entityId, String fieldId,
                                                                 String baseDataName, QFilter[] filters,Set<String> selectFields) {
        try {
            // The export event class is loaded by name at run time. Any failure is logged and null
            // returned, which leaves the filters unchanged in getBaseDataFromDB.
            Class<?> eventArgsClass = Class.forName("kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs");
            Constructor<?> constructor = eventArgsClass.getConstructor(String.class, ConcurrentHashMap.class, String.class, String.class, String.class, QFilter[].class, Set.class);
            Object eventArgs = constructor.newInstance(extParams, customParams, entityId, fieldId, baseDataName, filters, selectFields);
            return (AbstractEventArgs) eventArgs;
        } catch (Throwable e) {
            log.error(e);
        }
        return null;
    }

    private AbstractEventArgs getExportAfterQueryRefBdEventArgs(String extParams,String baseDataName,DynamicObject[] datas) {
        try {
            // Loaded by name as well; a null return makes getBaseDataFromDB return an empty map.
            Class<?> eventArgsClass = Class.forName("kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs");
            Constructor<?> constructor = eventArgsClass.getConstructor(String.class, String.class, DynamicObject[].class);
            Object eventArgs = constructor.newInstance(extParams,baseDataName, datas);
            return (AbstractEventArgs) eventArgs;
        } catch (Throwable e) {
            log.error(e);
        }
        return null;
    }

    private void fireExportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
        if (CollectionUtils.isEmpty(userPlugins)) {
            return;
        }
        try {
            // Invokes the export engine's static fireUserPluginEvent. Any failure, including
            // plugin errors that invoke wraps in InvocationTargetException, is logged and not
            // rethrown, so the query goes on.
            Class<?> engineClass = Class.forName("kd.hr.expt.common.plugin.UserExportPluginEngine");
            Method fireMethod = engineClass.getMethod("fireUserPluginEvent", List.class, String.class, AbstractEventArgs.class);
            fireMethod.invoke(null, userPlugins, evt, args);
        } catch (Throwable e) {
            log.error(e);
        }
    }


}
