/*
 * Turns the records of an export template's main entity and its child collections into spreadsheet
 * cell maps and prepares the column and query filters for that export. convert walks each record's
 * column definitions and formats every value through formatValue into a map of val, style and col
 * keyed by column sequence. It then recurses into each child format, sharing one list of rows and
 * one index-to-row map, so child records can fill their parent's row or copy its leading cells.
 * filterFillField trims columns against the template's tree entries, and getQFilters builds "in"
 * filters per entity for batch queries.
 */
package kd.hr.impt.business.template;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;

import org.apache.poi.ss.usermodel.CellStyle;

// 导出模板行数据转换
public class ExportTplDataConverter {
    /**
     * Only getHrPersonFieldKey writes to this logger, when a person query key does not have
     * exactly two segments.
     */
    private static Log log = LogFactory.getLog(ExportTplDataConverter.class);

    /**
     * 行数据转换
     *
     * @param convertParam 转换参数
     * @param tempDatas 当前实体行的数据
     */
    public static void convert(ExportTplDataConvertParam convertParam, List<Map<Integer, Map<String,Object>>> tempDatas) {
        // Each record becomes one row, or is merged into an existing row; the format's field count
        // only sizes new row maps.
        DynamicObject[] datas = convertParam.getDatas();
        ExportDataWriterFormat dataWriterFormat = convertParam.getDataWriterFormat();
        int colSize = dataWriterFormat.getFields().size();
        String mainEntityName = dataWriterFormat.getMainEntityName();
        ExportSheetStyle styles = convertParam.getStyles();
        DynamicObject templateData = convertParam.getTemplateData();
        String tmpltype = convertParam.getTemplateData().getString("tmpltype");
        // Caches combo value-to-label maps per field key for the records of this call only; each
        // recursive call starts with an empty cache.
        Map<String, Map<String, String>> dropdownList = Maps.newHashMapWithExpectedSize(10);
        // 获取主组织值
        long mainOrgId = 0L;
        for (DynamicObject data : datas) {
            DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();
            // Top-level records offset their index by the rows already produced, while child
            // records (parent row present) keep consecutive indices.
            int newBillStartIndex = 0;
            if (convertParam.getParentRowData() == null) {
                newBillStartIndex = tempDatas.size();
            }
            // Index trace for a child: the parent passes its own index minus one, and
            // newBillStartIndex is 0, so the first child record gets the parent's index. It
            // therefore reuses the parent's row; the next child record gets parent index plus one
            // and a new row.
            convertParam.setCurrentIndex(newBillStartIndex + convertParam.getCurrentIndex() + 1);
            // Returns the row already stored at the current index if there is one, so that values
            // are merged into it instead of starting a new row.
            Map<Integer, Map<String, Object>> rowData = dealChildOrEntryCopy(convertParam, colSize);
            // containsMainOrg confirms the property exists and holds a value before getPkValue is
            // read; otherwise that call would throw on a null object.
            if (StringUtils.isNotEmpty(convertParam.getMainOrg()) && containsMainOrg(convertParam.getMainOrg(),data)) {
                mainOrgId = (Long) data.getDynamicObject(convertParam.getMainOrg()).getPkValue();
            }
            // Looks up the field control rule for the record's main org, which decides whether a
            // sensitive value may be exported unmasked.
            FieldControlRule fieldControlRule = SensitiveFiledUtil.getFieldControlRule(mainOrgId, convertParam.getFieldControlRules());
            Iterator<Map.Entry<String, Map<String, Object>>> iterator = dataWriterFormat.getFields().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = iterator.next();
                Map<String, Object> value = next.getValue();
                Object prop = value.get("Prop");
                String propType = (String)value.get("PropType");
                String inputType = (String)value.get("InputType");
                // Import templates take the basedata display format from the "imptattr" entry and
                // other templates from "baseDataFormat".
                String baseinfoformat = (String)value.get(TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype) ? "imptattr" : "baseDataFormat");
                String key = next.getKey();
                // A multi-basedata column such as "tags.name" is read from the base property
                // "tags". For import templates, the suffix also picks the display format ("name"
                // or "number").
                if ("MulBasedataProp".equalsIgnoreCase(propType) && key.contains(".")) {
                    String[] split = StringUtils.split(key, ".");
                    key = split[0];
                    if(TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
                        if ("name".equalsIgnoreCase(split[1])) {
                            baseinfoformat = "name";
                        } else if ("number".equalsIgnoreCase(split[1])) {
                            baseinfoformat = "number";
                        }
                    }
                }
                // In an entry format, the column whose input type is "id" always reads the entry
                // row's own "id" value.
                if (dataWriterFormat.isEntryentity() && "id".equalsIgnoreCase(inputType)) {
                    key = "id";
                }

                if (prop instanceof IQueryProp) {
                    // 员工/雇员信息F7特殊处理，字段key修改为person.name/person.number
                    key = getHrPersonFieldKey(key, prop);
                }
                Map<String, Object> map = null;
                String[] split = key.split("\\.");
                // Only the first segment is checked against the record's properties, because get
                // follows dotted paths. Columns whose property is absent still get a cell,
                // formatted from null as an empty value.
                if (properties.containsKey(split[0])) {
                    Object dataObj = data.get(key);
                    // Combo labels are read once per key from the first record that has the
                    // property and reused for later records.
                    if ("dropdownList".equalsIgnoreCase(inputType) && !dropdownList.containsKey(key)) {
                        dropdownList.put(key, parseDropdownListVal(data, key));
                    }
                    map = formatValue(mainEntityName, key, dataObj, inputType, (Integer) value.get("ColumnSeq"), next.getKey(), styles, dropdownList.get(key), baseinfoformat, tmpltype);
                    String val = (String) map.get("val");
                    // Masking is applied only to non-blank values and only when sensitive-field
                    // arguments were supplied. The formatted value is then replaced by the one
                    // returned from tryDeSensitiveValue.
                    if(!StringUtils.isBlank(val) && convertParam.getSensitiveArgs() != null){
                        boolean canExport = SensitiveFiledUtil.isCanExport(fieldControlRule, key);
                        ListField listField = new ListField(key);
                        listField.setSrcFieldProp((IDataEntityProperty) value.get("Prop"));
                        KeyValue kv = new KeyValue(key, dataObj);
                        val = (String) SensitiveFiledUtil.tryDeSensitiveValue(data, kv, listField, val, canExport,convertParam.getSensitiveArgs(),dataWriterFormat.getEnityName());
                        map.put("val", val);
                    }

                } else {
                    map = formatValue(mainEntityName, key, null, inputType, (Integer) value.get("ColumnSeq"), next.getKey(), styles, dropdownList.get(key), baseinfoformat,tmpltype);
                }
                // Cells are keyed by ColumnSeq, so a child record's cells land in their own
                // columns of a row shared with the parent.
                rowData.put((Integer) value.get("ColumnSeq"), map);
            }
            // A row already in the index map was added to tempDatas earlier (for example the
            // parent's row a first child merged into), so it is not appended twice.
            if (!convertParam.getExistRowDataMap().containsKey(convertParam.getCurrentIndex())) {
                tempDatas.add(rowData);
                convertParam.getExistRowDataMap().put(convertParam.getCurrentIndex(), rowData);
            }
            // Each child format is converted with its own parameter object, but the same tempDatas
            // list and index map. The child sees this record's row as its parent row and inherits
            // the parent column count used for copying.
            for (ExportDataWriterFormat format : dataWriterFormat.getNext()) {
                DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection(format.getEnityName());
                format.setMainEntityName(mainEntityName);
                ExportTplDataConvertParam param = new ExportTplDataConvertParam(dynamicObjectCollection.toArray(new DynamicObject[0]), format, styles, templateData, convertParam.getFieldControlRules(),convertParam.getMainOrg(),convertParam.isFillParentDta());
                // For an empty child collection the index is left at the new parameter's default,
                // and the recursive call has no records to place.
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    param.setCurrentIndex(convertParam.getCurrentIndex() - 1);
                }
                param.setParentRowData(rowData);
                param.setExistRowDataMap(convertParam.getExistRowDataMap());
                param.setParentBillColSize(convertParam.getParentBillColSize());
                convert(param, tempDatas);
            }
        }
    }

    /**
     * 过滤掉未选择的字段列
     */
    public static List<ExportDataWriterFormat>  filterFillField(List<ExportDataWriterFormat> dataWriterFormats, DynamicObject templateData) {
        // Each tree entry row belongs to a child entity. A row with pid 0 names the entity itself,
        // and rows with another pid are its fields.
        DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");
        //获取模板分录可填字段：子实体 -(一对多)-> 子实体指定字段合集
        Map<String, List<DynamicObject>> rowsByChildEntity = templateEntry.stream().collect(Collectors.groupingBy(item -> item.getString("childentity"),Collectors.toList()));
        String entityNumber = "";
        Map<String,Map<String,Object>> needFillFields = Maps.newHashMapWithExpectedSize(rowsByChildEntity.size());
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = rowsByChildEntity.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            Map<String,Object> fields = Maps.newHashMapWithExpectedSize(next.getValue().size());
            for (DynamicObject row : next.getValue()) {
                String attr = row.getString("fieldnumber");
                // A field counts as needed only when it is marked both for import and for
                // conditional data fetch; it is stored as a key with a null value.
                if (row.get("pid") != null && row.getLong("pid") != 0) {
                    if(row.getBoolean("isimport") && row.getBoolean("iscondgetdata")){
                        fields.put(attr,null);
                    }
                } else if (row.get("pid") != null && row.getLong("pid") == 0) {
                    // The shared fields map is registered under the entity number. Later field
                    // rows in the same group still reach it, because the same map object is
                    // filled.
                    entityNumber = attr;
                    needFillFields.put(entityNumber,fields);
                }
            }
        }
        for (ExportDataWriterFormat format : dataWriterFormats) {
            // Formats are matched to needed fields by entity name; child formats below are
            // filtered with this same map.
            Map<String, Object> needFields = needFillFields.get(format.getEnityName());
            Iterator<Map.Entry<String, Map<String, Object>>> iterator1 = format.getFields().entrySet().iterator();
            while (iterator1.hasNext()){
                Map.Entry<String, Map<String, Object>> next = iterator1.next();
                // If the entity has no needed fields, every column and every child format is
                // dropped. An entity whose fields are already empty skips this loop entirely.
                if(needFields.size() == 0){
                    format.getFields().clear();
                    format.getNext().clear();
                    break;
                }else {
                    // An unselected field is not removed by default. Only a multilang subcolumn
                    // whose base field is unselected, or a large text "_tag" column whose base
                    // field is unselected, is removed.
                    if(!needFields.containsKey(next.getKey())){
                        boolean canRemove = false;
                        String type = (String)next.getValue().get("InputType");
                        if("multilang".equalsIgnoreCase(type)){
                            // A multilang subcolumn such as "desc.en" follows its base key "desc";
                            // a key with no dot is kept.
                            String[] split = next.getKey().split("\\.");
                            if(split.length > 1 && !needFields.containsKey(split[0])){
                                canRemove = true;
                            }
                        }else if("largetext".equalsIgnoreCase(type) && next.getKey().endsWith("_tag")){
                            // For "remark_tag" the base property is "remark", so the tag column
                            // stays or goes with that field.
                            String prop = StringUtils.substringBeforeLast(next.getKey(), "_tag");
                            //跟随主属性
                            if(!needFields.containsKey(prop)){
                                canRemove = true;
                            }
                        }
                        if(canRemove){
                            iterator1.remove();
                        }
                    }
                }
            }
            filterNextFillField(format.getNext(),needFields);
        }
        return dataWriterFormats;
    }

    private static Map<String, String> parseDropdownListVal(DynamicObject data, String fieldKey) {
        // Casts the property to ComboProp, so the field must be a combo type on the record's
        // entity. The map goes from stored value to display name.
        ComboProp comboProp = (ComboProp) data.getDynamicObjectType().getProperty(fieldKey);
        Map<String, String> map = Maps.newHashMapWithExpectedSize(comboProp.getComboItems().size());
        for (ValueMapItem item : comboProp.getComboItems()) {
            map.put(item.getValue(),item.getName().toString());
        }
        return map;
    }

    /**
     * Child columns are filtered more strictly than top-level ones. Any column is removed unless
     * either its full key or its first dotted segment is among the needed fields, and deeper child
     * formats are filtered recursively with the same map.
     */
    private static void filterNextFillField(List<ExportDataWriterFormat> nextFormats, Map<String,Object> needFields) {
        for (ExportDataWriterFormat format : nextFormats) {
            Iterator<Map.Entry<String, Map<String, Object>>> iterator1 = format.getFields().entrySet().iterator();
            while (iterator1.hasNext()){
                Map.Entry<String, Map<String, Object>> next = iterator1.next();
                if(!needFields.containsKey(next.getKey())){
                    String[] split = next.getKey().split("\\.");
                    if(split.length > 0 && !needFields.containsKey(split[0])){
                        iterator1.remove();
                    }
                }
            }
            filterNextFillField(format.getNext(),needFields);
        }
    }

    /**
     * 批量查询过滤数据条件
     */
    public static Map<String, List<QFilter>> getQFilters(Map<String, Map<String, List<Object>>> param) {
        Map<String, List<QFilter>> map = Maps.newHashMapWithExpectedSize(param.size());
        Iterator<Map.Entry<String, Map<String, List<Object>>>> iterator = param.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Map<String, List<Object>>> next = iterator.next();
            // The map key is an entity number whose metadata is used to look up each filter
            // field's property type.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(next.getKey());
            Map<String, List<Object>> filterFields = next.getValue();
            List<QFilter> qFilters = new ArrayList<>(next.getValue().size());
            Iterator<Map.Entry<String, List<Object>>> iterator1 = filterFields.entrySet().iterator();
            while (iterator1.hasNext()){
                Map.Entry<String, List<Object>> next1 = iterator1.next();
                // Fields with empty value lists add no filter, so an entity whose lists are all
                // empty maps to an empty filter list.
                if(next1.getValue().size() > 0){
                    String fieldkey = next1.getKey();
                    DynamicProperty property = dataEntityType.getProperty(next1.getKey());
                    // Multi-basedata values are matched on the referenced id column, so a field
                    // "tags" is filtered as "tags.fbasedataid".
                    if(property instanceof MulBasedataProp){
                        fieldkey = fieldkey + ".fbasedataid";
                    }
                    qFilters.add(new QFilter(fieldkey, "in", next1.getValue()));
                }
            }
            map.put(next.getKey(),qFilters);
        }
        return map;
    }

    /**
     * Returns a map with "val" (the cell text), "style" (the cell style) and "col" (the column
     * sequence). Unhandled combinations produce an empty text with the default text style.
     */
    private static Map<String, Object> formatValue(String mainEntityName, String fieldName, Object dataObj, String inputType, int col, String key, ExportSheetStyle styles, Map<String,String> dropdownList, String baseinfoformat,String tmpltype) {
        String val = "";
        int index = fieldName.indexOf(".");
        // Style lookup uses only the base field, so "dept.name" takes the style of "dept".
        if (index > 0) {
            fieldName = fieldName.substring(0, index);
        }
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        CellStyle style = styles.getContentTextStyle(mainEntityName, fieldName);
        if (dataObj == null) {
            val = "";
        } else if (dataObj instanceof Boolean) {
            // Booleans become the localised yes/no words loaded from the resource bundle.
            val = Boolean.TRUE.equals(dataObj) ? ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import", new Object[0]) : ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import", new Object[0]);
        } else if (dataObj instanceof Integer || dataObj instanceof Long) {
            if ("time".equals(inputType)) {
                // Time values are cast to Integer and shown as seconds since midnight.
                val = formatTimeStr((Integer) dataObj);
            } else {
                String tempval =  String.valueOf(dataObj);
                // Zero integers and longs are left blank instead of printed as "0".
                if(!"0".equals(tempval)){
                    val =tempval;
                }
            }
        } else if (dataObj instanceof BigDecimal) {
            BigDecimal dataval = (BigDecimal) dataObj;
            // A zero at scale 10 prints as "0E-10" and is left blank; other values use
            // toPlainString to avoid exponent notation.
            if(!"0E-10".equalsIgnoreCase(dataval.toString())){
                val = dataval.toPlainString();
            }
        } else if (dataObj instanceof Timestamp) {
            long timestamp = ((Timestamp) dataObj).getTime();
            if ("date".equals(inputType)) {
                val = HRDateTimeUtils.format(new Date(timestamp), "yyyy-MM-dd");
                style = styles.getContentDateStyle(mainEntityName, fieldName);
            } else if ("datetime".equals(inputType)) {
                val = HRDateTimeUtils.format(new Date(timestamp), "yyyy-MM-dd HH:mm:ss");
                style = styles.getContentDatetimeStyle(mainEntityName, fieldName);
            }
        } else if (dataObj instanceof Date) {
            val = HRDateTimeUtils.format((Date) dataObj, "yyyy-MM-dd");
            style = styles.getContentDateStyle(mainEntityName, fieldName);
        } else if (dataObj instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) dataObj;
            // A single referenced object is written only for the "basedata" input type; otherwise
            // the cell is empty.
            if ("basedata".equals(inputType)) {
                val = assembleBasedataDisplayName(dy, baseinfoformat);
            }
        } else if (dataObj instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) dataObj;
            List<String> temp = new ArrayList<>(dynamicObjects.size());
            for (DynamicObject dy : dynamicObjects) {
                // Each element of a multi-basedata collection is a link row whose property at
                // index 1 holds the referenced basedata object.
                DynamicObject dynamicObject = (DynamicObject) dy.get(1);
                if(TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
                    temp.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat));
                }else{
                    String[] split = StringUtils.split(key, ".");
                    // With no display format and a subfield key such as "tags.number", that
                    // subfield is read from each referenced object and formatted recursively. The
                    // style of the last element becomes the cell style.
                    if (StringUtils.isEmpty(baseinfoformat) && split.length > 1) {
                        String datakey = null;
                        String entityId = dynamicObject.getDataEntityType().getName();
                        // Person query entities store names and numbers under "person", so
                        // "emp.name" reads "person.name" on each element. Other subfields than
                        // name or number leave the key null there.
                        if("hrpi_depempf7query".equalsIgnoreCase(entityId) || "hrpi_employeef7query".equalsIgnoreCase(entityId)){
                            if ("name".equalsIgnoreCase(split[1])) {
                                datakey = "person.name";
                            } else if ("number".equalsIgnoreCase(split[1])) {
                                datakey = "person.number";
                            }
                        }else{
                            datakey = split[1];
                        }
                        Object dataObj2 = dynamicObject.get(datakey);
                        Map<String,Object> resutl = formatValue(mainEntityName, fieldName, dataObj2, inputType, col, key, styles, dropdownList, baseinfoformat,tmpltype);
                        temp.add((String) resutl.get("val"));
                        style = (CellStyle) resutl.get("style");
                    }else{
                        temp.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat));
                    }
                }
            }
            // Values are joined with commas, e.g. "D01,D02" for two selected references.
            val = String.join(",", temp);
        } else if (dataObj instanceof String) {
            String strv = (String) dataObj;
            if ("dropdownList".equalsIgnoreCase(inputType)) {
                // Multi-select combo values are stored comma-separated. Each is mapped to its
                // label, and values with no label are dropped, so "1,9" with only "1" labelled
                // "Yes" gives "Yes".
                String[] split = strv.split(",");
                List<String> buildList = new ArrayList<>(split.length);
                for (String va : split) {
                    String vv = dropdownList.get(va);
                    if(StringUtils.isNotBlank(vv)) {
                        buildList.add(vv);
                    }
                }
                val = String.join(",", buildList);
            } else {
                val = dataObj.toString();
            }
        } else {
            val = dataObj.toString();
        }
        map.put("style", style);
        map.put("val", val);
        map.put("col", col);
        return map;
    }


    /**
     * 根据基础资料的不同格式拼装基础资料的name或者number值
     *
     * @param dynamicObject 基础资料动态对象
     * @param baseinfoformat 编码名称类型
     */
    private static String assembleBasedataDisplayName(DynamicObject dynamicObject, String baseinfoformat) {
        String valtemp = "";
        String nameField = null, numberField = null;
        // For person query entities only the field needed by the chosen format is set. Other
        // basedata take their main name and number properties from the entity's metadata.
        String entityId = dynamicObject.getDataEntityType().getName();
        // 拼装员工/雇员基础资料字段名
        if("hrpi_depempf7query".equalsIgnoreCase(entityId) || "hrpi_employeef7query".equalsIgnoreCase(entityId)){
            if ("name".equalsIgnoreCase(baseinfoformat)) {
                nameField = "person.name";
            } else if ("number".equalsIgnoreCase(baseinfoformat)){
                numberField = "person.number";
            } else if("number_name".equalsIgnoreCase(baseinfoformat)) {
                nameField = "person.name";
                numberField = "person.number";
            }
        }
        else {
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityId);
            nameField = (String) bdMainProp.get("name");
            numberField = (String) bdMainProp.get("number");
        }

        // 未配置格式时不拼装
        switch(baseinfoformat == null ? "" : baseinfoformat){
            case "name":
                valtemp = dynamicObject.getString(nameField);
                break;
            case "number":
                valtemp = dynamicObject.getString(numberField);
                break;
            case "number_name":
                valtemp = dynamicObject.getString(numberField) + "##" + dynamicObject.getString(nameField);
                break;
            default:
                break;
        }
        return valtemp;
    }

    /**
     * Converts seconds since midnight to HH:mm:ss. For example 3725 gives 5 seconds, 62 % 60 = 2
     * minutes and 1 hour, so "01:02:05". Hours wrap at 24, and negative input returns null, which
     * leaves the cell value null.
     */
    private static String formatTimeStr(int time) {
        if (time < 0) {
            return null;
        } else {
            int second = time % 60;
            int minute = (time /= 60) % 60;
            int hour = (time /= 60) % 24;
            return String.format("%02d:%02d:%02d", hour, minute, second);
        }
    }

    /**
     * 是否包含主组织
     */
    private static boolean containsMainOrg(String mainOrg, DynamicObject row) {
        IDataEntityType dataEntityType = row.getDataEntityType();
        // True only when the entity declares the property and the record holds a non-null object
        // for it.
        return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
    }

    /**
     * 处理子分录数据 拷贝父实体数据
     */
    private static Map<Integer, Map<String, Object>> dealChildOrEntryCopy(ExportTplDataConvertParam convertParam, int colSize) {
        Map<Integer, Map<String, Object>> rowData = null;
        // An existing row at the current index means this record shares a row with an earlier one
        // (a first child record and its parent). New rows are presized to the column count.
        Map<Integer, Map<String, Object>> mainEntityRow = convertParam.getExistRowDataMap().get(convertParam.getCurrentIndex());
        if (mainEntityRow != null) {
            rowData = mainEntityRow;
        } else {
            rowData = Maps.newHashMapWithExpectedSize(colSize);
        }
        // When copying is enabled, the first parentBillColSize entries of the parent row, in the
        // parent map's iteration order, are put into this row. The cell maps are shared with the
        // parent row, not copied.
        if (convertParam.isFillParentDta() && convertParam.getParentRowData() != null) {
            Iterator<Map.Entry<Integer, Map<String, Object>>> iterator = convertParam.getParentRowData().entrySet().iterator();
            int index = 0;
            while (iterator.hasNext()) {
                Map.Entry<Integer, Map<String, Object>> next = iterator.next();
                if (index < convertParam.getParentBillColSize()) {
                    rowData.put(next.getKey(), next.getValue());
                }
                index++;
            }
        }

        return rowData;
    }

    /**
     * For person query props, "emp.name" becomes "emp.person.name" and "emp.number" becomes
     * "emp.person.number". Other suffixes and other base entities return the key unchanged.
     */
    private static String getHrPersonFieldKey(String key, Object prop) {
        String baseEntityId = ((IQueryProp) prop).getBaseEntityId();
        if ("hrpi_depempf7query".equalsIgnoreCase(baseEntityId) || "hrpi_employeef7query".equalsIgnoreCase(baseEntityId)) {
            String[] split = key.split("\\.");
            // 如果F7为空，长度为1，不需处理
            if (split.length != 2) {
                log.error("getHrPersonFieldKey_key=" + key);
                return key;
            }
            if ("name".equalsIgnoreCase(split[1])) {
                key = split[0] + ".person.name";
            } else if ("number".equalsIgnoreCase(split[1])) {
                key = split[0] + ".person.number";
            }
        }
        return key;
    }
}
