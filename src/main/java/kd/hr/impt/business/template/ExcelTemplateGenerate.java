/*
 * Builds an Excel import or export template workbook from a template configuration record and
 * returns a temporary-file-cache URL for it. The three gen* entry points funnel into gen, which
 * loads the system parameter record, resolves import plugins, builds header formats, lets plugins
 * adjust them via the beforeCreateHeaderColumn event, picks sheet styles, then calls writerExcel
 * and saveAndUploadFile. writerExcel lays out sheets by entity type, pairing each import sheet
 * with a hidden dropdown sheet, and writeTplData fills rows from user-supplied data or condition
 * data. The workbook is saved to a temp file and cached under a name built from the template and
 * today's month and day.
 */
package kd.hr.impt.business.template;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.GenExportTplHeaderWriter;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * 生成导入/导出模板文件，写Excel主类.
 */
public class ExcelTemplateGenerate {

    private static final Log log = LogFactory.getLog(ExcelTemplateGenerate.class);

    /**
     * Letters indexed 0 to 25 that getColumnLabel uses to turn one base-26 digit into a column
     * letter.
     */
    private static final String[] sources = new String[]{"A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * 排除特殊字符的正则
     */
    private static Pattern SpecCharPattern =
            Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]");

    /**
     * 生成扩展模板
     *
     * @param view
     * @param conditionDataMap 过滤条件与基础分类映射map
     * @return
     * @throws Exception
     */
    public static String genExtentTpl(IFormView view, Map<String, Map<String, DynamicObject[]>> conditionDataMap,
                                      Map<String, List<Map<Integer, Map<String, Object>>>> userCustomDatas) throws Exception {
        // Gathers the launch parameters from the view's show parameter into the map that gen reads
        // importPlugin and extParam from and later adds userPlugins to.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("tplId", view.getFormShowParameter().getCustomParam("tplId"));
        map.put("formId", view.getFormShowParameter().getCustomParam("formId"));
        map.put("appId", view.getFormShowParameter().getAppId());
        map.put("importPlugin", view.getFormShowParameter().getCustomParam("importPlugin"));
        map.put("extParam", view.getFormShowParameter().getCustomParam("extParam"));
        // tplId must name an existing hies_diaetplconf record, since gen reads its fields without
        // a null check.
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(map.get("tplId"), "hies_diaetplconf");
        return ExcelTemplateGenerate.gen(templateData, map, conditionDataMap, userCustomDatas);
    }

    /**
     * 生成标准模板
     *
     * @param map
     * @param conditionDataMap 过滤条件与基础分类映射map
     * @return
     * @throws Exception
     */
    public static String genStandardTpl(Map<String, Object> map,
                                        Map<String, Map<String, DynamicObject[]>> conditionDataMap) throws Exception {
        // The map must already carry tplId plus the importPlugin and extParam keys gen reads; no
        // user custom data is passed, so rows can come only from conditionDataMap.
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(map.get("tplId"), "hies_diaetplconf");
        return ExcelTemplateGenerate.gen(templateData, map, conditionDataMap, null);
    }

    /**
     * 导入导出数据预览界面下载模板文件
     *
     * @param templateData
     * @param mapParam
     * @return
     * @throws Exception
     */
    public static String genPreView(DynamicObject templateData, Map<String, Object> mapParam) throws Exception {
        // Neither condition data nor user data is passed, so writeTplData writes no data rows;
        // when mapParam's source is preView, its fieldstyle and fieldmerge entries choose the
        // preview styles in gen.
        return ExcelTemplateGenerate.gen(templateData, mapParam, null, null);
    }

    /**
     * 生成文件主调用方法。生成后会保存到临时文件缓存系统中，返回其临时路径
     *
     * @param templateData
     * @param mapParam
     * @param conditionDataMap 过滤条件与基础分类映射map
     * @return
     * @throws Exception
     */
    private static String gen(DynamicObject templateData, Map<String, Object> mapParam,
                              Map<String, Map<String, DynamicObject[]>> conditionDataMap,
                              Map<String, List<Map<Integer, Map<String, Object>>>> userCustomDatas) throws Exception {
        // 获取系统参数
        QFilter[] qFilters = null;
        // The system parameter record is handed to ExportWriterBuilder.build together with the
        // template record.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
        String templatePlugins = templateData.getString("plugin");
        List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(templateData);
        // Plugins are resolved from the caller's importPlugin and extParam, the template's plugin
        // field and every entity the template covers.
        List<HRImportPlugin> hrTemplatePlugin =
                UserImportPluginUtil.getHRImportPlugin(
                        (String) mapParam.get("importPlugin"), templatePlugins, null,
                        (String) mapParam.get("extParam"), null,
                        tplAllEntitys);
        // 进行导入模板组装
        ExportWriterBuilder builder = new ExportWriterBuilder();
        // The resolved plugins reach build inside mapParam under userPlugins; the same map is
        // later read by saveAndUploadFile for the file name.
        mapParam.put("userPlugins", hrTemplatePlugin);
        List<ExportHeaderWriterFormat> headerWriterFormats = builder.build(templateData, sysparam, mapParam);
        // 增加导入模板头格式写插件构造
        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs((String) mapParam.get("extParam"));
        args.setHeaderWriterFormats(headerWriterFormats);
        // Plugins may change the header formats held by args before any cell is written, because
        // that same list is then passed to writerExcel.
        HRImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, "beforeCreateHeaderColumn", args);

        // The source check ignores case here, while saveAndUploadFile compares it
        // case-sensitively.
        boolean isPreView = "preView".equalsIgnoreCase((String) mapParam.get("source"));
        // The streaming workbook keeps a window of 5000 rows in memory and flushes older rows to
        // temporary files, which the next line compresses.
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
        ExportSheetStyle styles = isPreView ? ExcelStyleUtil.getPreViewExportSheetStyle(templateData, wb, (String) mapParam.get("fieldstyle"), (String) mapParam.get("fieldmerge"))
                : ExcelStyleUtil.getExportSheetStyle(templateData, wb);
        // 写入表头和模板数据
        writerExcel(conditionDataMap, userCustomDatas, headerWriterFormats, templateData, wb, styles);
        // 保存到临时文件缓存并返回地址
        return saveAndUploadFile(wb, templateData, mapParam);
    }

    /**
     * getColumnLabel:根据columnNo返回Excel的列名.
     *
     * @param columnNo
     * @return
     */
    public static String getColumnLabel(int columnNo) {
        // Converts a 1-based column number to its letter label, building digits least-significant
        // first and reversing at the end. Example 28: 28 % 26 = 2 gives B; then (28 - 2) / 26 - 1
        // = 0 gives sources[0] = A; then (0 - 0) / 26 - 1 = -1 ends the loop, so BA reversed is
        // AB.
        StringBuilder sb = new StringBuilder(5);
        int remainder;
        remainder = columnNo % 26;
        // A remainder of 0 means the last letter is Z, and remainder becomes 26 so the update
        // below subtracts a full 26; for 52 this gives Z, then (52 - 26) / 26 - 1 = 0 gives A, so
        // AZ.
        if (remainder == 0) {
            sb.append('Z');
            remainder = 26;
        } else {
            sb.append(sources[remainder - 1]);
        }
        // Higher digits are zero-based, hence the -1 in the update and sources[remainder] without
        // the -1 used for the first digit; the loop stops once the quotient drops below 0. Example
        // 703: A, then 26 gives A, then 0 gives A, so AAA.
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(sources[remainder]);
        }

        return sb.reverse().toString();
    }

    /**
     * Returns the same workbook it was given, after adding data sheets, dropdown sheets and
     * base-data source data. dataWriterFormats gets one entry per entity only for import templates
     * (IMPT), and writeTplData consumes that list.
     */
    private static SXSSFWorkbook writerExcel(Map<String, Map<String, DynamicObject[]>> conditionDataMap,
                                             Map<String, List<Map<Integer, Map<String, Object>>>> userCustomDatas,
                                             List<ExportHeaderWriterFormat> headerWriterFormats,
                                             DynamicObject templateData, SXSSFWorkbook wb, ExportSheetStyle styles) {
        boolean existMergeCol = false;
        String tmpltype = templateData.getString("tmpltype");
        String entitytype = templateData.getString("entitytype");
        List<ExportDataWriterFormat> dataWriterFormats = new ArrayList<ExportDataWriterFormat>(headerWriterFormats.size());
        // SE and MESS place every entity on one sheet, so headerTotalOffset carries the next free
        // column from one format's headers to the next.
        if ("SE".equals(entitytype) || "MESS".equals(entitytype)) {
            int headerTotalOffset = 0;
            String name = templateData.getString("entity.name");
            name = HIESUtil.getLegalSheetName(name, tmpltype);
            SXSSFSheet sheet = wb.createSheet(name);
            // The dropdown sheet is named after the data sheet plus DDM and is hidden once all
            // headers are written.
            SXSSFSheet dropdownSheet = wb.createSheet(name + "DDM");
            // 1.确保多个实体的isHasFieldimportdesc相等
            if ("MESS".equals(entitytype) && "IMPT".equalsIgnoreCase(tmpltype)) {
                dealHasFieldimportdesc(headerWriterFormats);
            }
            // 是否启用字段配置合并状态
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                if (styles.isExistMergeCol(format.getEnityName())) {
                    existMergeCol = true;
                    break;
                }
            }

            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
                dataWriterFormat.setEnityName(format.getEnityName());
                dataWriterFormat.setMainEntity(format.isMainEntity());
                dataWriterFormat.setEntryentity(format.isEntryentity());
                if (existMergeCol) {// 存在合并列，数据校验的下拉项起始列+1
                    format.setDropDownStartIndex(format.getDropDownStartIndex() + 1);
                }
                // Only import formats are added to dataWriterFormats, so for export templates the
                // list stays empty and writeTplData writes no rows.
                if ("IMPT".equalsIgnoreCase(tmpltype)) {
                    headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format,
                            headerTotalOffset, templateData, dataWriterFormat, existMergeCol);// 为业务数据写列名。
                    dataWriterFormats.add(dataWriterFormat);
                } else {
                    headerTotalOffset = GenExportTplHeaderWriter.writeHeader(wb, sheet, styles, format,
                            headerTotalOffset, null, dataWriterFormat, existMergeCol);// 为业务数据写列名。
                }
                dataWriterFormat.setF7BdWriteFormats(format.getF7BdWriteFormats());
                String entityDisplayName = null;
                // For MESS the entity's display name is passed to the base-data source writer; for
                // SE it stays null.
                if ("MESS".equals(entitytype)) {
                    entityDisplayName = format.getDisplayName();
                }
                // 为基础资料f7写数据源。
                GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, entityDisplayName,
                        format.getF7BdWriteFormats(), styles);
                // Sub-entries returned by getNext also get their base-data sources written, under
                // the parent's display name.
                for (ExportHeaderWriterFormat subEntryWriteFormat : format.getNext()) {
                    GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, entityDisplayName,
                            subEntryWriteFormat.getF7BdWriteFormats(), styles);
                }
            }

            wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
            writeTplData(sheet, styles, templateData, conditionDataMap, userCustomDatas, dataWriterFormats, existMergeCol);
            // Sets the sheet's used-range dimension in the underlying XML to span the header
            // columns and physical rows; with headerTotalOffset 28 and 10 rows the range is
            // A1:AB10.
            CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
            ctSheet.getDimension().setRef("A1" + ":"
                    + getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());

        } else if ("MEMS".equals(entitytype)) {
            // MEMS gives each entity its own sheet named from its display name, and
            // headerTotalOffset restarts at 0 for every sheet.
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                int headerTotalOffset = 0;
                String displayName = format.getDisplayName();
                displayName = HIESUtil.getLegalSheetName(displayName, tmpltype);
                // existMergeCol is never reset inside this loop, so once one entity has merged
                // columns every later entity also gets the shifted dropdown start column.
                if (styles.isExistMergeCol(format.getEnityName())) {
                    existMergeCol = true;// 是否启用字段配置合并状态
                }
                SXSSFSheet sheet = wb.createSheet(displayName);
                ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
                dataWriterFormat.setEnityName(format.getEnityName());
                dataWriterFormat.setMainEntity(format.isMainEntity());
                dataWriterFormat.setEntryentity(format.isEntryentity());
                if (!format.isMainEntity()) {
                    format.setDropDownStartIndex(5);// 子实体下拉项开始列置为F列。
                }
                if (existMergeCol) {// 存在合并列，数据校验的下拉项起始列+1
                    format.setDropDownStartIndex(format.getDropDownStartIndex() + 1);
                }
                // Each import sheet gets its own dropdown sheet named displayName plus DDM, hidden
                // right after the header is written.
                if ("IMPT".equalsIgnoreCase(tmpltype)) {
                    String dropdownSheetName = displayName + "DDM";
                    SXSSFSheet dropdownSheet = wb.createSheet(dropdownSheetName);
                    headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format,
                            headerTotalOffset, templateData, dataWriterFormat, existMergeCol);// 为业务数据写列名。
                    dataWriterFormats.add(dataWriterFormat);
                    wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
                    // Data rows go only onto the main entity's sheet, using the data formats
                    // gathered up to this point.
                    if (format.isMainEntity()) {// 主实体
                        writeTplData(sheet, styles, templateData, conditionDataMap, userCustomDatas, dataWriterFormats, existMergeCol);
                    }
                } else {
                    headerTotalOffset = GenExportTplHeaderWriter.writeHeader(wb, sheet, styles, format, headerTotalOffset, null,
                            dataWriterFormat, existMergeCol);// 为业务数据写列名。
                }
                dataWriterFormat.setF7BdWriteFormats(format.getF7BdWriteFormats());
                CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
                ctSheet.getDimension().setRef("A1" + ":"
                        + getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());

            }

            // Base-data sources are written only after all entity sheets exist, again covering
            // each format's sub-entries.
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                // 为基础资料f7写数据源。
                GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, format.getDisplayName(),
                        format.getF7BdWriteFormats(), styles);

                for (ExportHeaderWriterFormat subEntryWriteFormat : format.getNext()) {
                    GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, format.getDisplayName(),
                            subEntryWriteFormat.getF7BdWriteFormats(), styles);
                }
            }
        }
        return wb;
    }

    /**
     * Data starts at row index 5, or 6 when merged columns are present. User custom data takes
     * precedence: condition data is used only when userCustomDatas is null or empty. Entities
     * without data are skipped, and every entity's writer starts at the same currentRowNumber,
     * which is never advanced here.
     */
    private static void writeTplData(SXSSFSheet sheet, ExportSheetStyle styles, DynamicObject templateData, Map<String, Map<String, DynamicObject[]>> conditionDataMap,
                                     Map<String, List<Map<Integer, Map<String, Object>>>> userCustomDatas, List<ExportDataWriterFormat> dataWriterFormats, boolean existMergeCol) {
        int currentRowNumber = 5;
        if (existMergeCol) {
            ++currentRowNumber;
        }
        // 优先写用户自定义数据
        if (userCustomDatas != null && userCustomDatas.size() > 0) {
            for (ExportDataWriterFormat format : dataWriterFormats) {
                // 组装获取导出数据
                List<Map<Integer, Map<String, Object>>> entityDatas = userCustomDatas.get(format.getEnityName());
                if (CollectionUtils.isNotEmpty(entityDatas)) {
                    ExportByTplDataWriter dataWriter = new ExportByTplDataWriter(sheet, entityDatas);
                    dataWriter.write(currentRowNumber);
                }
            }
        } else {
            if (conditionDataMap != null && conditionDataMap.size() > 0) {
                // 写标准数据
                for (ExportDataWriterFormat format : dataWriterFormats) {
                    Map<String, DynamicObject[]> entityFields = conditionDataMap.get(format.getEnityName());
                    if (entityFields != null && entityFields.size() > 0) {
                        // 移除不需要填充的字段导出数据
                        removeNoNeedFillFields(format, entityFields);
                        // 组装获取导出数据
                        List<DynamicObject> objects = composeEntityData(entityFields, format.getEnityName());
                        List<Map<Integer, Map<String, Object>>> tempDatas = new LinkedList<>();
                        // convert turns the composed objects into per-row cell maps in tempDatas
                        // using the trimmed format and the styles, and the writer then puts those
                        // rows on the sheet.
                        ExportTplDataConvertParam para =
                                new ExportTplDataConvertParam(objects.toArray(new DynamicObject[0]), format, styles, templateData, null, null, false);
                        ExportTplDataConverter.convert(para, tempDatas);
                        ExportByTplDataWriter dataWriter = new ExportByTplDataWriter(sheet, tempDatas);
                        dataWriter.write(currentRowNumber);
                    }
                }
            }
        }
    }

    /**
     * Creates one empty object of entity entityId per array element and sets only the property
     * named by the map key to that element. Example: {dept: [d1, d2], pos: [p1]} yields three
     * objects, two with dept set and one with pos set, in map iteration order.
     */
    private static List<DynamicObject> composeEntityData(Map<String, DynamicObject[]> data, String entityId) {
        List<DynamicObject> list = new LinkedList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        for (Iterator<Map.Entry<String, DynamicObject[]>> iterator = data.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, DynamicObject[]> next = iterator.next();
            for (DynamicObject dy : next.getValue()) {
                DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
                dynamicObject.set(next.getKey(), dy);
                list.add(dynamicObject);
            }
        }
        return list;
    }

    /**
     * Mutates format in place and returns it: every non-basedata field is removed, and a basedata
     * field survives only if its first dot segment, or its second when there is one, is a key of
     * entityFields. Example: key J.com is kept when entityFields contains com or J. Afterwards
     * every child format's fields are cleared.
     */
    private static ExportDataWriterFormat removeNoNeedFillFields(ExportDataWriterFormat format, Map<String, DynamicObject[]> entityFields) {
        Iterator<Map.Entry<String, Map<String, Object>>> iterator1 = format.getFields().entrySet().iterator();
        while (iterator1.hasNext()) {
            boolean canRemove = true;
            Map.Entry<String, Map<String, Object>> next = iterator1.next();
            String type = (String) next.getValue().get("InputType");
            if ("basedata".equalsIgnoreCase(type)) {// 基础资料类型
                /*
                 * 主实体根据实体编码判断，基础资料类型字段的schemaNumber，若为单级与数据库一致，若为多级则为number
                 * 子实体为J.com、J.txdcom,故以.分割判断长度
                 */
                String[] split = next.getKey().split("\\.");
                if ((split.length > 1 && entityFields.containsKey(split[1])) || entityFields.containsKey(split[0])) {
                    canRemove = false;
                }
            }
            if (canRemove) {
                iterator1.remove();
            }
        }
        clearEntry(format.getNext());
        return format;
    }

    /**
     * Empties the field maps of nested formats at every depth, so child formats carry no fields
     * into the conversion.
     */
    private static void clearEntry(List<ExportDataWriterFormat> nextFormats) {
        for (ExportDataWriterFormat format : nextFormats) {
            format.getFields().clear();
            if (CollectionUtils.isNotEmpty(format.getNext())) {
                clearEntry(format.getNext());
            }
        }
    }

    /*
     * 将工作簿写入临时文件，再保存到临时文件缓存，返回其地址。
     */
    private static String saveAndUploadFile(SXSSFWorkbook book, DynamicObject templateData, Map<String, Object> map)
            throws IOException {
        // The workbook is written through fos into the temp file, and the cache reads the same
        // file back through fis, which is opened up front but only read after writing. Returns the
        // full URL from the temp file cache; a failure while creating or writing the file
        // propagates as IOException.
        String url = null;
        // The temp file gets a random UUID prefix and is deleted once the cache holds its copy.
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        log.info("saveAndUploadFile_temp.path=" + temp.getPath());
        try (OutputStream fos = new FileOutputStream(temp); FileInputStream fis = new FileInputStream(temp)) {
            book.write(fos);
            // dispose removes the streaming workbook's own temporary row files once the workbook
            // has been written.
            book.dispose();
            book.close();
            // 以月-日为文件名字命名
            LocalDate now = LocalDate.now();
            String fileName;
            Object source = map.get("source");
            String tmpltype = templateData.getString("tmpltype");
            // Export-template previews get one name prefix and every other case another; source is
            // compared case-sensitively here.
            if ("preView".equals(source) && TemplateTypeEnum.EXPT.getCode().equals(tmpltype)) {
                fileName = ResManager.loadKDString("引出数据_", "ExcelTemplateGenerate_0", "hrmp-hies-import", new Object[0]);
            } else {
                fileName = ResManager.loadKDString("数据模板_", "ExcelTemplateGenerate_1", "hrmp-hies-import", new Object[0]);
            }
            String name = templateData.getString("name");
            // For full-source templates the last underscore segment of name is replaced by the
            // entity number, e.g. a_b_c with number X1 becomes a_b_X1; the number is empty when no
            // entity is set.
            if ("full".equals(templateData.getString("source"))) {
                DynamicObject obj = templateData.getDynamicObject("entity");
                String number = Objects.nonNull(obj) ? obj.getString("number") : "";
                List<String> stringList = Lists.newArrayList(StringUtils.split(name, "_"));
                stringList.remove((stringList.size() - 1));
                name = Joiner.on("_").join(stringList) + "_" + number;
            }
            // Month and day are zero-padded to four digits, so prefix P, name a_b_X1 and March 5
            // give Pa_b_X1_0305.xlsx.
            fileName = fileName.concat(name).concat("_")
                    .concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()))
                    .concat(".xlsx");
            // The pattern strips newlines, spaces and the listed ASCII and full-width punctuation;
            // the ASCII period, underscore and hyphen are not in the class, so the suffix and
            // separators survive.
            fileName = SpecCharPattern.matcher(fileName).replaceAll("");
            log.info("saveAndUploadFile_fileName=" + fileName);

            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // Stores the file bytes read through fis under fileName and returns the full URL.
            url = tfc.saveAsFullUrl(fileName, fis, 60);
            log.info("saveAndUploadFile_url=" + url);

        } finally {
            // Disposes and closes the workbook again, also when writing failed; an IOException
            // here is only logged and not rethrown.
            try {
                if (book != null) {
                    book.dispose();
                    book.close();
                }
                if (temp != null) {
                    temp.delete();
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
        return url;
    }

    /**
     * Sets the import-description flag on every format when at least one format has it, and
     * changes nothing when none do; e.g. flags false, true, false become all true. AtomicBoolean
     * holds the result because the lambda cannot assign a local variable.
     */
    public static void dealHasFieldimportdesc(List<ExportHeaderWriterFormat> headerWriterFormats) {
        AtomicBoolean hasFieldimportdesc = new AtomicBoolean(false);
        headerWriterFormats.forEach(format -> {
            if (format.isHasFieldimportdesc()) {
                hasFieldimportdesc.set(true);
            }
        });
        if (hasFieldimportdesc.get()) {
            headerWriterFormats.forEach(format -> format.setHasFieldimportdesc(true));
        }
    }

}
