/*
 * Turns validated bills into entity objects of the blank object's type: a bill whose key matched a
 * stored record (its pkId) updates a copy of that record, any other bill gives a new object with a
 * new id. Record values are set by field key; base data values carry the id the exists check
 * found, entries become entry rows. The bill keeps the object's id as its pkId.
 */
package kd.hr.impt.core.save;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.datamanager.MemoryDataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportStart;

public class DataConvertDynamicObject {
    private final ImportStart importStart;
    private final SaveOpDispatcher dispatcher;

    public DataConvertDynamicObject(ImportStart importStart, SaveOpDispatcher dispatcher) {
        this.importStart = importStart;
        this.dispatcher = dispatcher;
    }

    public DynamicObject[] toDynamicObject(List<ImportBillData> billDatas, Map<String, Object> option, DynamicObject blank) {
        DynamicObjectType type = blank.getDynamicObjectType();
        DynamicObject[] result = new DynamicObject[billDatas.size()];
        for (int i = 0; i < result.length; i++) {
            ImportBillData billData = billDatas.get(i);
            // A bill with a pkId is loaded as an entity of the blank's type; if nothing is found,
            // the null result makes it fall through to a new object, just as a bill without a pkId
            // does.
            DynamicObject obj = billData.getPkId() == null ? null : BusinessDataServiceHelper.loadSingle(billData.getPkId(), type.getName());
            if (obj == null) {
                obj = (DynamicObject) type.createInstance();
                // The id comes from MemoryDataStore before saving, so a new object already has its
                // primary key when setPkId copies it back.
                obj.set("id", MemoryDataStore.nextId());
            }
            // Only the bill's main data is copied in.
            fill(obj, billData.getMainData());
            // The bill gets the id of the object that was used, either the loaded one's or the new
            // one, so later stages can match bill and object.
            billData.setPkId(obj.getPkValue());
            result[i] = obj;
        }
        return result;
    }

    private void fill(DynamicObject obj, JSONObject record) {
        if (record == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Keys starting with "$", such as $excelIndex, and keys that are not properties of the
            // type are skipped.
            if (key.startsWith("$") || !obj.getDynamicObjectType().getProperties().containsKey(key)) {
                continue;
            }
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperties().get(key);
            // Each entry row becomes a new item with a new id, is filled by the same rules through
            // recursion and is appended to the collection.
            if (prop instanceof EntryProp && value instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                DynamicObjectType rowType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                for (Object row : (JSONArray) value) {
                    DynamicObject item = (DynamicObject) rowType.createInstance();
                    item.set("id", MemoryDataStore.nextId());
                    fill(item, (JSONObject) row);
                    rows.add(item);
                }
            } else if (prop instanceof BasedataProp) {
                // A base data value must be a JSON object with an id; a plain value or a missing
                // id sets the field to null.
                Object id = value instanceof JSONObject ? ((JSONObject) value).get("id") : null;
                obj.set(key, id == null ? null : BusinessDataServiceHelper.loadSingle(id, ((BasedataProp) prop).getBaseEntityId()));
            } else if (prop instanceof DynamicProperty && ((DynamicProperty) prop).getPropertyType() == Date.class) {
                // The pattern is chosen by length: texts longer than 10 characters are read with
                // time of day, and texts of 10 characters or fewer as a date only.
                obj.set(key, toDate(String.valueOf(value)));
            } else if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                // Nested JSON that is neither an entry nor base data is left unset.
                obj.set(key, value);
            }
        }
    }

    private static Date toDate(String text) {
        try {
            return HRDateTimeUtils.parseDate(text, text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        } catch (ParseException e) {
            // Parse failures become unchecked exceptions that carry the text that could not be
            // read.
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
