/*
 * Reads the first rows of every sheet in an uploaded import workbook in one streaming SAX pass,
 * validates the layout against the template named in the workbook, and returns the findings as a
 * map. The anonymous SheetHandler writes into local collections and one-element arrays, which act
 * as mutable holders the handler can update from inside the closure. Row 0 of the first sheet
 * gives the template number, which selects the template record and its custom plugins. Row 1 of
 * each sheet names its entity and decides whether the sheet counts as a data sheet. The temporary
 * file is deleted whether parsing succeeds or fails, and then TemplateValidator turns the
 * collected rows into the returned message.
 */
package kd.hr.impt.core.validate.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.parse.ExcelReader;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hr.impt.core.validate.TemplateValidator;

import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 导入模板工具类
 */
public class TemplateUtils {
	private final static Log LOGGER = LogFactory.getLog(TemplateUtils.class);

	/**
	 * 模板解析、获取校验结果
	 * 
	 * @param localPath
	 * @param pageMainEntityNum
	 * @param importPlugin
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> checkTemplate(String localPath, String pageMainEntityNum, String importPlugin,
													String extParam) throws Exception {
		File file = new File(localPath);
		// Running sum of the last row number from each sheet's dimension element, across all
		// sheets.
		int[] totalRow = { 0 };

		// SheetName和行数的Map（文本类型格式行 + 提示行 + 标题行 + 样式行 + 列字段描述行 = 5）
		Map<String, Integer> sheetRowCountMap = Maps.newHashMapWithExpectedSize(3);
		// SheetName和实体的Map
		Map<String, String> sheetEntityMap = Maps.newHashMapWithExpectedSize(3);
		// 行数的Map（提示用下标从0开始）
		MultiValueMap<String, Map<Integer, String>> templateValidater = new LinkedMultiValueMap<>();
		// 此集合用于存储有效的数据SheetName
		List<String> effectSheetNamesSetTemp = new ArrayList<>(6);

		// One-element arrays stand in for variables the anonymous handler must reassign.
		String[] templateNumber = { "" };
		String[] firstSheetName = { "" };
		List<DynamicObject>[] tplDys = new List[] { null };// 匹配的模板（用于临时模板情况判断）
		List<HRImportPlugin>[] templatePlugins = new List[] { new LinkedList() };// 自定义插件

		SheetHandler sheetHandler = null;
		try {
			sheetHandler = new SheetHandler() {
				// UpperCacePattern strips the column letters from a cell reference to leave the
				// row number; IntPattern strips the digits to leave the column letters.
				private Pattern UpperCacePattern = Pattern.compile("[A-Z]");
				private Pattern IntPattern = Pattern.compile("[0-9]");
				/**
				 * 最大列数
				 */
				private int colCount = 0;
				/**
				 * 只解析前16行数据
				 */
				private int onlyParserCount = 16;

				@Override
				protected boolean isSkipEmptyRow() {
					return false;
				}

				@Override
				public void startElement(String uri, String localName, String name, Attributes attributes)
						throws SAXException {

					// Rows at or beyond onlyParserCount end the pass by throwing, so the rest of a
					// large sheet is never parsed.
					if (getRowHolder().getRowNum() < onlyParserCount) {
						super.startElement(uri, localName, name, attributes);
						if ("dimension".equals(name)) {
							String refdata = attributes.getValue("ref");// 第一个Sheet：A1:AF5138
							// For "A1:AF5138" the text after the colon is "AF5138", which gives
							// 5138 rows (5133 data rows after the 5 header rows) and the column
							// letters "AF". A single-cell reference with no colon gives indexOf of
							// -1, so the whole reference is used.
							String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
							int sheetCountRow = Integer.parseInt(UpperCacePattern.matcher(rowCountStr).replaceAll(""));
							sheetRowCountMap.put(getCurrentSheetName(), sheetCountRow - 5);
							totalRow[0] += sheetCountRow;

							colCount = HIESUtil.excelNum2Digit(IntPattern.matcher(rowCountStr).replaceAll(""));
						}
					} else {
						throw new KDBizException(new ErrorCode(ExcelReader.TERMINAL_CODE, "sheet_parse_terminal."));
					}

				}

				@Override
				public void handleRow(ParsedRow row) {
					String currentSheetName = this.getCurrentSheetName();

					// The first sheet that reaches handleRow is taken as the first sheet, and it
					// alone yields a row 0.
					if (StringUtils.isEmpty(firstSheetName[0])) {
						firstSheetName[0] = currentSheetName;
					}
					int currRowNum;
					if (currentSheetName.equalsIgnoreCase(firstSheetName[0])) {
						currRowNum = row.getRowNum();
					} else {
						// Raw row 0 of each later sheet becomes row 1 here, so it is read as that
						// sheet's entity row.
						currRowNum = row.getRowNum() + 1;// 从第二个sheet开始，行数从0开始，需要+1
					}

					if (currRowNum == 0) {
						templateNumber[0] = HIESUtil.getSplitValue(row.getData());
						// The template is looked up only once. If the lookup returns null, the
						// checks below are skipped and the plugin list stays empty.
						tplDys[0] = tplDys[0] == null ? TemplateConfService.getByNumber(templateNumber[0]) : tplDys[0];
						if (tplDys[0] != null) {
							if (tplDys[0].size() > 1) {
								throw new KDBizException(new ErrorCode("999",
										ResManager.loadKDString("存在重复编码的模板，请修改。",
												"TemplateUtils_0", "hrmp-hies-import")));
							}
							if (tplDys[0].size() == 0) {
								throw new KDBizException(new ErrorCode("999",
										ResManager.loadKDString("模板编码不存在，请检查。",
												"TemplateUtils_1", "hrmp-hies-import")));
							}
							// 用于字段校验的自定义插件
							templatePlugins[0] = loadUserPlugin(tplDys[0].get(0), importPlugin, extParam);
						}

					} else if (currRowNum < onlyParserCount && currRowNum > 0) {
						// Only row 1 gives the entity name. Its first column is used unless empty,
						// in which case the second column is used.
						if (currRowNum == 1) {
							// 第一列有可能为空值
							boolean emptyColum = StringUtils.isEmpty(HIESUtil.getSplitValue(row.get(0)));
							// 第一列为空时，取第二列的值作为实体编码
							String numberRow;
							if (emptyColum) {
								numberRow = row.get(1);
							} else {
								numberRow = row.get(0);
							}
							String entityName = HIESUtil.getSplitValue(numberRow);
							// An entity name the metadata service cannot resolve makes the lookup
							// throw. The error is only logged, so the sheet is left out of the
							// data sheets but its name is still recorded in sheetEntityMap.
							try {
								// 验证当前SHEET是否为数据SHEET
								MetadataServiceHelper.getDataEntityType(entityName);
								effectSheetNamesSetTemp.add(currentSheetName);
							} catch (Throwable e) {
								LOGGER.warn(e.getMessage());
							}
							String entityNames = sheetEntityMap.get(currentSheetName);
							// A sheet name seen again appends its entity with a comma, e.g. "a"
							// then "b" gives "a,b".
							if (StringUtils.isBlank(entityNames)) {
								sheetEntityMap.put(currentSheetName, entityName);
							} else {
								sheetEntityMap.put(currentSheetName, entityNames + ',' + entityName);
							}
						}
						// Rows of sheets that were not accepted as data sheets are not passed on
						// for validation.
						if (!effectSheetNamesSetTemp.contains(currentSheetName)) {
							return;
						}
						templateValidater.add(currentSheetName, row.getData());
						// After row 5 an extra entry {0: column count} follows, e.g. {0:"32"} for
						// columns up to "AF".
						if (currRowNum == 5) {
							Map<Integer, String> map = new HashMap<>();
							map.put(0, String.valueOf(this.colCount));
							templateValidater.add(currentSheetName, map);
						}
					}
				}

				@Override
				public void endElement(String uri, String localName, String name) throws SAXException {
					// Mirrors startElement so that elements beyond the parsed rows are not passed
					// to the base handler.
					if(getRowHolder().getRowNum() < onlyParserCount)
						super.endElement(uri, localName, name);
				}

				@Override
				public void endDocument() throws SAXException {

				}
			};
			new ExcelReader(null).read(file, sheetHandler,false);
		} catch (Throwable e) {
			LOGGER.error("TemplateUtils_checkTemplate",e);
			// A file that is not Office XML gets a user-facing message. Every other error is
			// rethrown unchanged after logging.
			if (e instanceof OLE2NotOfficeXmlFileException) {
				throw new KDBizException(new ErrorCode("909", ResManager.loadKDString("无法上传可能被加密的文件，请检查。", "TemplateUtils_2", "hrmp-hies-import")));
			}
			throw e;
		} finally {
			// A failed delete is only logged, so it never hides the parse result or error.
			try {
				ImportFileUtil.deleteLocalTempFile(localPath);
			} catch (Throwable e) {
				LOGGER.error(e);
			}
		}

		Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);

		// The result keys are filled only when a template was found.
		if (tplDys[0] != null) {
			boolean needRelationInStore = HIESUtil.needRelationInStoreForMEMS(tplDys[0].get(0));
			// 导入类型（更新或者新增）
			String importtype = tplDys[0].get(0).getString("importtype");

			/** 返回结果 */
			map.put("needRelationInStore", String.valueOf(needRelationInStore));
			map.put("sheetEntityMap", JSONObject.toJSONString(sheetEntityMap));
			map.put("sheetRowCountMap", JSONObject.toJSONString(sheetRowCountMap));
			map.put("effectSheetNames", JSONObject.toJSONString(effectSheetNamesSetTemp));
			// One block of 5 header rows is subtracted from the total of all sheets, e.g. sheets
			// ending at rows 5138 and 105 give 5238.
			map.put("totalrow", totalRow[0] - 5);
			map.put("tplpkid", tplDys[0].get(0).getString("id"));
			map.put("optype", importtype);
			map.put("optypeText", getImporTtypeText(tplDys[0].get(0), importtype));

		}

		// 校验模板
		DynamicObject tpl = tplDys[0] == null ? null : tplDys[0].get(0);
		TemplateValidator validator = new TemplateValidator(firstSheetName[0], templateNumber[0], templatePlugins[0],
				extParam, tpl, pageMainEntityNum);
		// 返回数据转成String
		String msg = validator.validate(templateValidater, tpl);
		map.put("msg", msg);
		return map;
	}

	/**
	 * Merges the plugins given for the page with those in the template's plugin field, scoped to
	 * all entities of the template; returns null for a null template.
	 */
	private static List<HRImportPlugin> loadUserPlugin(DynamicObject tpl, String importPlugin,  String extparam) {
		if(tpl == null){
			return null;
		}
		String templatePlugins = tpl.getString("plugin");
		List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(tpl);
		return UserImportPluginUtil.getHRImportPlugin(importPlugin, templatePlugins, null, extparam, null, tplAllEntitys);
	}

	/**
	 * Returns the localized label of the import-type combo item whose value equals val, or an
	 * empty string when no item matches, including when val is null.
	 */
	private static String getImporTtypeText (DynamicObject tpl, String val) {
		ComboProp importTypeProp = (ComboProp) tpl.getDynamicObjectType().getProperty("importtype");
		String name = "";
		for (ValueMapItem item : importTypeProp.getComboItems()) {
			if (item.getValue().equals(val)) {
				name = item.getName().getLocaleValue();
				break;
			}
		}
		return name;
	}
}
