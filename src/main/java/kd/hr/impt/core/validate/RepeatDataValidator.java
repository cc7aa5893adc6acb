/*
 * Finds bills of the file that repeat the unique key of an earlier bill (the template's unique
 * fields of the main entity, or its number when none are set). The repeats get a row error and
 * are removed from the batch; the first bill with a key is kept. Keys are remembered across
 * batches of one import. DataValidateManager runs it on each batch before the batch is handed
 * to a task, unless the run's disableRepeatDataValidator option is set.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;

import org.apache.commons.lang3.StringUtils;

public class RepeatDataValidator {
    private final ImportStart importStart;
    /** key text -> user row number of the first bill with it. */
    private final Map<String, Integer> seenKeys = new ConcurrentHashMap<>();

    public RepeatDataValidator(ImportStart importStart) {
        this.importStart = importStart;
    }

    public void validate(List<ImportBillData> batchData, ImportLog importLog) {
        Iterator<ImportBillData> iterator = batchData.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            List<String> keyFields = getKeyFields(billData.getMainEntityId());
            JSONObject main = billData.getMainData();
            if (keyFields.isEmpty() || main == null) {
                continue;
            }
            List<Object> values = new ArrayList<>(keyFields.size());
            boolean allEmpty = true;
            for (String field : keyFields) {
                Object value = ImportUtil.getBillDataValue(field, main);
                if (value instanceof JSONObject) {
                    JSONObject copy = new JSONObject();
                    ((JSONObject) value).forEach((k, v) -> {
                        if (!k.startsWith("$")) {
                            copy.put(k, v);
                        }
                    });
                    value = copy;
                }
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    allEmpty = false;
                }
                values.add(value);
            }
            if (allEmpty) {
                continue;
            }
            String key = billData.getMainEntityId() + '|' + JSON.toJSONString(values);
            Integer first = seenKeys.putIfAbsent(key, billData.getStartIndex() + 1);
            if (first != null) {
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        String.format(ResManager.loadKDString("与第%1$s行数据重复（%2$s）。", "RepeatDataValidator_0", "hrmp-hies-import"),
                                first, String.join(",", keyFields)));
                iterator.remove();
            }
        }
    }

    private List<String> getKeyFields(String entityNumber) {
        String uniqueVal = importStart.getImportContext().getEntityIdToUniqueValMap().get(entityNumber);
        if (StringUtils.isNotBlank(uniqueVal)) {
            return Arrays.asList(StringUtils.split(uniqueVal, ","));
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        if (type.getProperties().containsKey("number")) {
            return Arrays.asList("number");
        }
        return new ArrayList<>();
    }
}
