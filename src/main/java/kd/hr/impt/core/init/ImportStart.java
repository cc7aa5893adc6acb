/*
 * Owner of one import run: the import context, the parser queue, the named workers of the
 * pipeline, the stop flag and a small monitor of timings and counts. start() checks the uploaded
 * workbook against its template, fills the context, parses the data rows into bills on the
 * calling thread while DataValidateManager and SaveOpDispatcher validate and save them, stores
 * the run's hies_taskinfo record and returns the import log.
 */
package kd.hr.impt.core.init;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.task.ImportTaskService;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.parse.ExcelReader;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hr.impt.core.save.SaveOpDispatcher;
import kd.hr.impt.core.validate.DataValidateManager;
import kd.hr.impt.core.validate.util.TemplateUtils;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The context, parser queue and worker map are filled by start() and never reset, and the parser
 * queue stays finished after a run, so each run needs a new instance.
 */
public class ImportStart {
    private final ImportContext importContext = new ImportContext();
    /**
     * Parsed bills enter here through put in flush; start() finishes the queue once parsing ends
     * or fails, which is how readers learn that no more bills follow.
     */
    private final ImportQueue<ImportBillData> paserQueue = new ImportQueue<>("paserQueue");
    /**
     * Keyed by each worker's getName, so a second worker with the same name replaces the first.
     */
    private final Map<String, ImportWorker> workers = new ConcurrentHashMap<>();
    private final Monitor monitor = new Monitor();
    /**
     * volatile because stop() may be called from any thread, e.g. a worker's interruptMainThread,
     * while other threads read it through isStoped.
     */
    private volatile boolean stoped;
    private final String filePath;
    private final String importPlugin;
    /**
     * Passed to both stages as their child-task limit; ImportWorker raises any value below 1 to 1.
     */
    private final int maxThread = 2;

    /** filePath: the uploaded .xlsx; importPlugin and extParam as the import page passes them. */
    public ImportStart(String filePath, String importPlugin, String extParam) {
        this.filePath = filePath;
        this.importPlugin = importPlugin;
        // Stored under "extParam" in the ext options, the key ImportBaseEventArgs reads when event
        // args are built from the context.
        if (extParam != null) {
            importContext.getExtOption().put("extParam", extParam);
        }
    }

    /** Runs the whole import and returns its log; the template check's message ends it early. */
    public ImportLog start() throws Exception {
        ImportLog log = importContext.getImportLog();
        String extParam = importContext.getExtParam();
        // checkTemplate gets the downloaded workbook and returns a map read by key here and in
        // initContext: "msg", "tplpkid", "needRelationInStore" and "effectSheetNames".
        Map<String, Object> check = TemplateUtils.checkTemplate(ImportFileUtil.downloadFile(filePath), null, importPlugin, extParam);
        String msg = (String) check.get("msg");
        // A non-empty message ends the run before any context setup, worker or task record; the
        // log then holds only that message.
        if (msg != null && !msg.isEmpty()) {
            log.addError(msg);
            return log;
        }
        // Runs before the workers are built and before parsing fires afterParseBillData, since the
        // plug-ins those events go to are set here.
        initContext(check);
        // This one queue object is handed to both the save and the validation stage, linking them.
        ImportQueue<ImportBillData> validatedQueue = new ImportQueue<>("validatedQueue");
        SaveOpDispatcher saveOp = new SaveOpDispatcher(this, validatedQueue, maxThread);
        DataValidateManager validator = new DataValidateManager(this, validatedQueue, maxThread);
        workers.put(saveOp.getName(), saveOp);
        workers.put(validator.getName(), validator);
        // Two threads, one per stage, so both stages run while this thread parses.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<Object>> futures = new ArrayList<>();
            futures.add(pool.submit(saveOp));
            futures.add(pool.submit(validator));
            try {
                // Parsing runs on the calling thread; a failure is logged and stops the run, and
                // finally the parser queue is finished, so the stages can end instead of polling
                // for bills that will never come.
                parse(JSON.parseArray((String) check.get("effectSheetNames"), String.class));
            } catch (Throwable e) {
                writeErrorLog(e);
                stop();
            } finally {
                paserQueue.finish();
            }
            // get rethrows a stage's failure wrapped in ExecutionException, which leaves start()
            // before the counts, the task record and the last event.
            for (Future<Object> future : futures) {
                future.get();
            }
        } finally {
            // shutdownNow interrupts stage threads still running, e.g. when a get above threw.
            pool.shutdownNow();
        }
        // Counts are read only after both stages have returned, so they hold the totals of the
        // whole run.
        log.setTotalCount(importContext.getTotalBillCount());
        log.setSuccessCount(importContext.getSuccessedBillCount());
        AfterImportCompleteArgs args = new AfterImportCompleteArgs(importContext);
        // The task record is stored before the last event so that plug-ins receive its id.
        args.setTaskPkId(ImportTaskService.saveImportTask(importContext.getTpl(), filePath, log));
        args.setTotalRowCount(importContext.getTotalRowCount());
        args.setFinishedRowCount(importContext.getTotalRowCount());
        args.setTotalBillCount(importContext.getTotalBillCount());
        args.setFinishedBillCount(importContext.getFinishedBillCount());
        args.setSuccessedBillCount(importContext.getSuccessedBillCount());
        args.setFinishedValidateBillCount(importContext.getFinishedValidateBillCount());
        args.setSuccessedValidateBillCount(importContext.getSuccessedValidateBillCount());
        HRImpPluginEngine.fireImptPluginEvent(this, "afterImportComplete", args);
        return log;
    }

    /** Template, system parameters, plug-ins, unique keys and options of the run. */
    private void initContext(Map<String, Object> check) {
        // Template record picked by the check's tplpkid; the rest of setup reads it directly.
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(check.get("tplpkid"), "hies_diaetplconf");
        DynamicObject sysParam = BusinessDataServiceHelper.loadSingle(HIESConstant.SYS_PARAM_ENTITY, (QFilter[]) null);
        importContext.setTpl(tpl);
        // When no system parameter record is stored, a newly created record of that entity is set
        // instead, so getSysParam yields an object either way.
        importContext.setSysParam(sysParam == null ? BusinessDataServiceHelper.newDynamicObject(HIESConstant.SYS_PARAM_ENTITY) : sysParam);
        importContext.setMainFormId(tpl.getString("entity.number"));
        // parseBoolean gives false when the check has no such entry or holds any text other than
        // "true" ignoring case.
        importContext.setNeedRelationInStoreForMEMS(Boolean.parseBoolean((String) check.get("needRelationInStore")));
        // Plug-ins come from the page's text, then the template's plugin field, then the entity
        // defaults; that list order is the order in which every event reaches them.
        importContext.setPlugins(UserImportPluginUtil.getHRImportPlugin(importPlugin, tpl.getString("plugin"), null,
                importContext.getExtParam(), null, MethodUtil.getTplAllEntitys(tpl)));
        Map<String, Map<String, DynamicObject>> tplFieldConfig = new HashMap<>();
        // Only rows marked isfield are kept, grouped by childentity and then keyed by fieldnumber;
        // a later row with the same pair replaces an earlier one. E.g. rows (E, name) and (E,
        // number) give {E={name=row, number=row}}.
        for (DynamicObject field : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            if (field.getBoolean("isfield")) {
                tplFieldConfig.computeIfAbsent(field.getString("childentity"), k -> new HashMap<>())
                        .put(field.getString("fieldnumber"), field);
            }
        }
        importContext.setTplFieldConfig(tplFieldConfig);
        // One base data map per entity that has template fields, built from that entity's
        // metadata, entries included.
        for (String entity : tplFieldConfig.keySet()) {
            Map<String, Map<String, Object>> bdMainProp = new HashMap<>();
            putBdMainProp(EntityMetadataCache.getDataEntityType(entity).getProperties(), bdMainProp);
            importContext.getEntityBdFieldMainPropName().put(entity, bdMainProp);
        }
        // The main entity's unique-key fields first, then each related entity's; blank field text
        // is skipped, and an entity given twice keeps the later value.
        putUniqueVal(tpl.getString("entity.number"), tpl.getString("mainentityuniqueval"));
        for (DynamicObject relation : tpl.getDynamicObjectCollection("entityrelation")) {
            putUniqueVal(relation.getString("rentity.number"), relation.getString("entityuniqueval"));
        }
        // Delete templates submit "delete" and every other import type "save"; plug-ins may change
        // this just below.
        importContext.getExtOption().put("submitOP", "delete".equals(tpl.getString("importtype")) ? "delete" : "save");
        AfterInitContextArgs args = new AfterInitContextArgs(importContext);
        args.setEntityIdToUniqueValMap(importContext.getEntityIdToUniqueValMap());
        HRImpPluginEngine.fireImptPluginEvent(this, "afterInitContext", args);
        // Only non-null values from the args are applied, so a plug-in that leaves them unset
        // keeps the option as it is.
        if (args.getSubmitOP() != null) {
            importContext.getExtOption().put("submitOP", args.getSubmitOP());
        }
        if (args.getDisableRepeatDataValidator() != null) {
            importContext.getExtOption().put("disableRepeatDataValidator", args.getDisableRepeatDataValidator());
        }
    }

    /** Number and name property of the entity each base data field refers to, entries included. */
    private static void putBdMainProp(DataEntityPropertyCollection properties, Map<String, Map<String, Object>> bdMainProp) {
        // Entries are walked recursively into the same map keyed by field name alone, so two
        // fields of one name at different levels share a key and the one met later wins.
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof IBasedataField) {
                bdMainProp.put(prop.getName(), MethodUtil.getBdMainProp(((IBasedataField) prop).getBaseEntityId()));
            } else if (prop instanceof EntryProp) {
                putBdMainProp(((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties(), bdMainProp);
            }
        }
    }

    private void putUniqueVal(String entity, String fields) {
        // A null entity or blank field text leaves the map untouched, so such entities get no
        // unique-key entry.
        if (entity != null && fields != null && !fields.isEmpty()) {
            importContext.getEntityIdToUniqueValMap().put(entity, fields);
        }
    }

    /**
     * Reads the data sheets: row 1 names each column's entity or entry, row 2 its title, row 3 its
     * field key; from row 5 on (row 6 when the template merges columns of an entity of the sheet, as
     * template generation writes them), a row with values of the sheet's entity starts a bill and a
     * row with entry values only adds entry rows to the bill above it.
     */
    private void parse(List<String> dataSheets) throws Exception {
        // Read once; every bill created below carries this import type.
        String opType = importContext.getTpl().getString("importtype");
        // Built against a new workbook; parsing uses it only to ask isExistMergeCol for the
        // entities of row 1.
        ExportSheetStyle styles = ExcelStyleUtil.getExportSheetStyle(importContext.getTpl(), new XSSFWorkbook());
        // The handler keeps per-sheet state in its fields and resets it on each row 1, so it
        // depends on each sheet's rows arriving in order and one sheet at a time.
        new ExcelReader(this).read(new File(filePath), new SheetHandler() {
            // Column index to owning entity or entry, from getSplitValue of each row 1 cell.
            private final Map<Integer, String> owners = new HashMap<>();
            // Column index to field key from row 3; data cells in columns without a key or owner
            // are dropped.
            private final Map<Integer, String> keys = new HashMap<>();
            // The sheet's entity: the first non-empty owner in the owners map's iteration order.
            private String entity;
            // Starts at 5 and is reset by each sheet's row 1.
            private int firstDataRow = 5;
            // Bill being built; it stays open across rows until a new main row, the next sheet's
            // row 1 or the end of the document flushes it.
            private ImportBillData bill;

            @Override
            public void handleRow(ParsedRow row) {
                String sheet = getCurrentSheetName();
                // Sheets not named in the template check's effectSheetNames are skipped whole.
                if (!dataSheets.contains(sheet)) {
                    return;
                }
                int num = row.getRowNum();
                // Row 1 opens a sheet: the previous sheet's last bill is flushed before the column
                // maps are rebuilt.
                if (num == 1) {
                    owners.clear();
                    keys.clear();
                    flush();
                    row.getData().forEach((col, text) -> owners.put(col, HIESUtil.getSplitValue(text)));
                    entity = owners.values().stream().filter(v -> !v.isEmpty()).findFirst().orElse(null);
                    // If any owner is an entity whose columns the template merges, data start one
                    // row later, at row 6.
                    firstDataRow = owners.values().stream().anyMatch(styles::isExistMergeCol) ? 6 : 5;
                } else if (num == 2) {
                    // Column letter to title, e.g. column 0 becomes "A"; stored under the sheet's
                    // entity, so a later sheet of the same entity replaces it.
                    Map<String, String> names = new LinkedHashMap<>();
                    row.getData().forEach((col, text) -> names.put(CellReference.convertNumToColString(col), text));
                    importContext.getCellNameIndexOfEntities().put(entity, names);
                } else if (num == 3) {
                    Map<String, String> cells = new LinkedHashMap<>();
                    row.getData().forEach((col, text) -> {
                        keys.put(col, text);
                        cells.put(CellReference.convertNumToColString(col), text);
                    });
                    importContext.getCellIndexOfEntities().put(entity, cells);
                } else if (num >= firstDataRow) {
                    addRow(sheet, row);
                }
            }

            private void addRow(String sheet, ParsedRow row) {
                // Metadata of the sheet's entity, used to tell entry columns from header columns.
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                JSONObject main = new JSONObject();
                Map<String, JSONObject> entries = new LinkedHashMap<>();
                row.getData().forEach((col, text) -> {
                    String key = keys.get(col);
                    String owner = owners.get(col);
                    if (key == null || owner == null) {
                        return;
                    }
                    // A column counts as an entry column only when its owner differs from the
                    // sheet's entity and names an EntryProp of it; values of any other owner go to
                    // the main record.
                    boolean isEntry = !owner.equals(entity) && type.getProperties().containsKey(owner)
                            && type.getProperties().get(owner) instanceof EntryProp;
                    JSONObject target = isEntry ? entries.computeIfAbsent(owner, k -> new JSONObject()) : main;
                    // Only the first dot splits: "dept.number" with text "D1" gives
                    // {"dept":{"number":"D1"}}, and "a.b.c" sets key "b.c" under "a".
                    int dot = key.indexOf('.');
                    if (dot < 0) {
                        target.put(key, text);
                    } else {
                        JSONObject ref = target.getJSONObject(key.substring(0, dot));
                        if (ref == null) {
                            ref = new JSONObject();
                            target.put(key.substring(0, dot), ref);
                        }
                        ref.put(key.substring(dot + 1), text);
                    }
                });
                // Every data row is counted, whether it opens a bill or only adds entry rows.
                importContext.addTotalRowCount(1);
                // A row with any main value, or a data row with no open bill, flushes the previous
                // bill and opens a new one. E.g. rows 5 (main and entry), 6 (entry only) and 7
                // (main) give bills spanning 5-6 and 7-7.
                if (!main.isEmpty() || bill == null) {
                    flush();
                    // Marks the sheet row on the main record as entry records are marked below, so
                    // later messages can be mapped back to sheet rows.
                    main.put("$excelIndex", row.getRowNum());
                    JSONObject data = new JSONObject();
                    data.put(entity, main);
                    // Start and end begin at this row; the end moves forward as entry-only rows
                    // join the bill.
                    bill = new ImportBillData(sheet, row.getRowNum(), row.getRowNum(), entity, data, opType);
                }
                JSONObject record = bill.getMainData();
                bill.setEndIndex(row.getRowNum());
                // Each entry's values become one new element of that entry's array in the main
                // record, tagged with this row; the array is created on first use.
                entries.forEach((entry, value) -> {
                    value.put("$excelIndex", row.getRowNum());
                    JSONArray rows = record.getJSONArray(entry);
                    if (rows == null) {
                        rows = new JSONArray();
                        record.put(entry, rows);
                    }
                    rows.add(value);
                });
            }

            @Override
            public void endDocument() {
                // Flushes the last bill of the last sheet, which no later row 1 or main row would
                // otherwise do.
                flush();
            }

            private void flush() {
                if (bill != null) {
                    // Plug-ins see the bill first and may replace it through the args; what
                    // getData returns is what gets counted and queued.
                    AfterParseBillDataEventArgs args = new AfterParseBillDataEventArgs(importContext, bill);
                    HRImpPluginEngine.fireImptPluginEvent(ImportStart.this, "afterParseBillData", args);
                    importContext.addTotalBillCount(1);
                    paserQueue.put(args.getData());
                    // Cleared so that a second flush, e.g. a row 1 right after endDocument's, does
                    // nothing.
                    bill = null;
                }
            }
        }, true);
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public ImportQueue<ImportBillData> getPaserQueue() {
        return paserQueue;
    }

    public Map<String, ImportWorker> getWorkers() {
        return workers;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public boolean isStoped() {
        return stoped;
    }

    public void stop() {
        // Only sets the flag; it neither interrupts threads nor finishes any queue.
        stoped = true;
    }

    public void writeErrorLog(Throwable e) {
        // Only the exception's class name and message reach the log; a null message appears as
        // "null".
        importContext.getImportLog().addError(e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    /** Elapsed times, counts and cache sizes by name. */
    public static class Monitor {
        /**
         * Concurrent maps with atomic counters, so stage threads may add at the same time.
         */
        private final Map<String, AtomicLong> expense = new ConcurrentHashMap<>();
        private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();

        public void addExpenseStatistics(String name, long millis, boolean once) {
            expense.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(millis);
        }

        public void addOtherListData(String name, long count) {
            counts.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(count);
        }

        /**
         * Shares the counts map with addOtherListData, so a name used by both adds into one
         * counter.
         */
        public void addTotalCachedCount(String name, long count) {
            counts.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(count);
        }

        public Map<String, AtomicLong> getExpense() {
            return expense;
        }

        public Map<String, AtomicLong> getCounts() {
            return counts;
        }
    }
}
