/*
 * Checks the column codes of an uploaded import template against entity metadata and builds
 * localized error text for the upload. getFieldSuffix produces the suffix that
 * hasMustFillFieldContains needs to test a required column, and getBDFields produces the basedata
 * list that hasReversalContains uses to accept dotted columns. Failing codes are gathered in a
 * collection and flushed by addErrMsg into a caller-owned StringBuilder, which also empties the
 * collection. The enabled language list, loaded in the constructor, is the only instance state; it
 * lets a column with a language suffix match its base field.
 */
package kd.hr.impt.core.validate;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.constant.HIESConstant;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractTemplateValidator {

	// 多语言支持
	private final List<EnabledLang> enabledLang;

	public AbstractTemplateValidator() {
		// Loaded once per instance; hasReversalContains loops over it to strip a trailing
		// ".<language number>" from a column code.
		enabledLang = new InteServiceImpl().getMultiLangEnabledLang();
	}

	/**
	 * code:<br>
	 * -5：系统检测到上传文件不属于当前页面，请使用正确的引入模板。<br>
	 * -4：系统检测到您没有该引入模板的使用权限，如需继续引入，请联系系统管理员。<br>
	 * -3：系统检测到上传文件的引入模板不属于当前页面的对应引入模板，请使用正确的引入模板。<br>
	 * -2：系统检测到【%1$s】页前%2$s行固定行有缺失，请检查上传文件。<br>
	 * -1：系统检测到【%1$s】页前10行无数据，视为该模板为空模板，请检查数据重新上传文件。<br>
	 * 0：系统中未匹配到【%1$s】页第%2$s行的模板编码“%3$s“，请检查上传文件。<br>
	 * 1：系统中未匹配到【%1$s】页第%2$s行实体或单据体编码“%3$s“，请检查上传文件。<br>
	 * 2：系统中未检测到【%1$s】页第%2$s行的必填字段“%3$s”，请检查上传文件。<br>
	 * 3：系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。<br>
	 * 4：系统在上传文件的【%1$s】页第%2$s行未检测到实体关联字段“%3$s”，请检查上传文件。<br>
	 * 5：系统中未匹配到【%1$s】页第%2$s行实体编码“%3$s“，请检查上传文件。<br>
	 * 6：系统中未匹配到【%1$s】页第%2$s行单据体编码“%3$s“，请检查上传文件。<br>
	 * 7：系统中未检测到【%1$s】页第%2$s行的必填字段“%3$s”，请检查上传文件。<br>
	 * 8：系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。<br>
	 * 9：系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与系统不匹配，请检查上传文件。<br>
	 * 10:系统中未匹配到【%1$s】页第%2$s行实体编码“%3$s“，请检查上传文件。<br>
	 * 11:系统检查到【%1$s】页第%2$s行缺少实体或单据体编码“%3$s“，请检查上传文件。<br>
	 * 
	 * @param type
	 *            错误类型
	 * @param errMsg
	 *            错误信息
	 * @param sheetName
	 *            错误所在页签名称
	 * @param line
	 *            错误所在的行
	 * @param errInfoList
	 *            错误信息
	 */
	protected void addErrMsg(String type, StringBuilder errMsg, String sheetName, int line, Collection<String> errInfoList) {
		// An empty list appends nothing and skips the clear below, so even types -5 to -1, whose
		// text uses no list value, need a non-empty list to be reported.
		if (errInfoList.size() == 0) {
			return;
		}
		// Codes are comma-joined for the %3$s slot, e.g. ["a","b"] becomes "a,b".
		String err = String.join(",", errInfoList);
		switch (type) {
			case "-5":
				errMsg.append(ResManager.loadKDString("系统检测到上传文件不属于当前页面，请使用正确的引入模板。", "BaseTemplateValidator_13", "hrmp-hies-import")).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "-4":
				errMsg.append(ResManager.loadKDString("系统检测到您没有该引入模板的使用权限，如需继续引入，请联系系统管理员。", "BaseTemplateValidator_12", "hrmp-hies-import")).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "-3":
				errMsg.append(ResManager.loadKDString("系统检测到上传文件的引入模板不属于当前页面的对应引入模板，请使用正确的引入模板。", "BaseTemplateValidator_11", "hrmp-hies-import")).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "-2":
				errMsg.append(String.format(ResManager.loadKDString("系统检测到【%1$s】页前%2$s行固定行有缺失，请检查上传文件。", "BaseTemplateValidator_10", "hrmp-hies-import"), sheetName, line)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "-1":
				errMsg.append(String.format(ResManager.loadKDString("系统检测到【%1$s】页前10行无数据，视为该模板为空模板，请检查数据重新上传文件。", "BaseTemplateValidator_0", "hrmp-hies-import"), sheetName)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "0":
				errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行的模板编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_1", "hrmp-hies-import"), sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "1":
				// Type "1" shows only the first code in iteration order, e.g. ["x","y"] reports
				// "x" and drops "y".
				err = errInfoList.stream().findFirst().get();
				errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行实体或单据体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_2", "hrmp-hies-import"), sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "2":
				errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未检测到【%1$s】页第%2$s行的必填字段“%3$s”，请检查上传文件。", "BaseTemplateValidator_3", "hrmp-hies-import"),
						sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "3":
				errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。", "BaseTemplateValidator_4", "hrmp-hies-import"),
						sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "4":
				errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统在上传文件的【%1$s】页第%2$s行未检测到实体关联字段“%3$s”，请检查上传文件。", "BaseTemplateValidator_5", "hrmp-hies-import"),
						sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "5":
				errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行实体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_6", "hrmp-hies-import"),
						sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "6":
				errMsg.append(String.format(ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行单据体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_7", "hrmp-hies-import"), sheetName,
						line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "7":
				errMsg.append(String.format(ResManager.loadKDString("系统中未检测到【%1$s】页第%2$s行的必填字段“%3$s”，请检查上传文件。", "BaseTemplateValidator_8", "hrmp-hies-import"),
						sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "8":
				errMsg.append(
						String.format(ResManager.loadKDString("系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与引入模板不匹配，请检查上传文件。", "BaseTemplateValidator_9", "hrmp-hies-import"), sheetName, line,
								err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "9":
				errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统检测到上传文件【%1$s】页第%2$s行中的字段编码为“%3$s”，与系统不匹配，请检查上传文件。", "BaseTemplateValidator_14", "hrmp-hies-import"),
						sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "10":
				errMsg.append(String.format(Locale.ROOT, ResManager.loadKDString("系统中未匹配到【%1$s】页第%2$s行实体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_15", "hrmp-hies-import"),
						sheetName, line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			case "11":
				errMsg.append(String.format(ResManager.loadKDString("系统检查到【%1$s】页第%2$s行缺少实体或单据体编码“%3$s“，请检查上传文件。", "BaseTemplateValidator_16", "hrmp-hies-import"), sheetName,
						line, err)).append(HIESConstant.LINE_SEPARATOR);
				break;
			// An unknown type appends nothing, but the list is still cleared below.
			default:
				break;
		}
		// Clearing lets the caller reuse one list row by row; it must be a mutable collection, or
		// clear throws UnsupportedOperationException.
		errInfoList.clear();
	}

	/**
	 * 获取字段编码后缀<br>
	 * 国际化语言后缀或.id/.number/.name等
	 *
	 * @param bdFormat
	 *            引入数据类型
	 * @param fieldProp
	 *            字段
	 * @return 字段编码后缀，无后缀时为空串
	 */
	protected String getFieldSuffix(String bdFormat, IDataEntityProperty fieldProp) {
		String fieldSuffix;
		// Multi-language text is tested first, so bdFormat is ignored for it and the suffix is the
		// current session language from Lang.get().
		if (fieldProp instanceof MuliLangTextProp) {
			fieldSuffix = '.' + Lang.get().toString();
		} else if ("number".equals(bdFormat) && fieldProp instanceof BasedataProp) {
			// The suffix is the referenced entity's own number property name, so it follows that
			// entity's metadata rather than a fixed ".number".
			fieldSuffix = '.' + ((RefEntityType) ((BasedataProp) fieldProp).getComplexType()).getNumberProperty();
		} else if ("name".equals(bdFormat) && fieldProp instanceof BasedataProp) {
			fieldSuffix = '.' + ((RefEntityType) ((BasedataProp) fieldProp).getComplexType()).getNameProperty();
		} else if ("id".equals(bdFormat) && fieldProp instanceof BasedataProp) {
			fieldSuffix = ".id";
		} else if ("number".equals(bdFormat) && fieldProp instanceof MulBasedataProp) {
			fieldSuffix = '.' + ((RefEntityType) ((MulBasedataProp) fieldProp).getComplexType()).getNumberProperty();
		} else if ("name".equals(bdFormat) && fieldProp instanceof MulBasedataProp) {
			fieldSuffix = '.' + ((RefEntityType) ((MulBasedataProp) fieldProp).getComplexType()).getNameProperty();
		} else if ("id".equals(bdFormat) && fieldProp instanceof MulBasedataProp) {
			fieldSuffix = ".id";
		} else if (!"number_name".equals(bdFormat) && fieldProp instanceof IQueryProp) {
			String baseEntityId = ((IQueryProp) fieldProp).getBaseEntityId();
			if ("hrpi_depempf7query".equals(baseEntityId) || "hrpi_employeef7query".equals(baseEntityId)) {
				fieldSuffix = '.' + bdFormat;
			} else {
				fieldSuffix = "";
			}
		} else {
			// An empty suffix makes hasMustFillFieldContains fall back to checking the bare code
			// and its "_id" and "_tag" forms.
			fieldSuffix = "";
		}
		return fieldSuffix;
	}

	/**
	 * 必填列校验
	 *
	 * @param fieldSuffix
	 *            字段编码后缀
	 * @param fieldCollection
	 *            上传文件中的字段
	 * @param field
	 *            必填字段
	 * @return boolean 是否不存在
	 */
	protected boolean hasMustFillFieldContains(String fieldSuffix, Collection<String> fieldCollection, String field) {
		// Returns true only when the required column is missing; a null collection counts as not
		// missing, so nothing is reported.
		if (fieldCollection == null) {
			return false;
		}
		// With no suffix, field "org" counts as present if the file has "org", "org_id" or
		// "org_tag".
		if (StringUtils.isBlank(fieldSuffix)) {
			if (fieldCollection.contains(field)) {
				return false;
			} else if (fieldCollection.contains(field + "_id")) {
				return false;
			} else {
				return !fieldCollection.contains(field + "_tag");
			}
		} else {
			// With a suffix only the exact joined code counts, e.g. suffix ".number" needs
			// "org.number".
			return !fieldCollection.contains(field + fieldSuffix);
		}
	}

	/**
	 * 全字校验
	 * 
	 * @param nonFields
	 *            非基础资料视为全相等的字段
	 * @param bdFormat
	 *            引入数据类型
	 * @param bdFields
	 *            实体基础资料字段
	 * @param collection
	 *            实体全部字段
	 * @param field
	 *            待校验字段
	 * @return boolean 是否不存在
	 */
	protected boolean hasReversalContains(Collection<String> nonFields, List<IDataEntityProperty> bdFields, String bdFormat, Collection<String> collection, String field) {
		// Returns true when the column is unknown. A dotted code (dot not at index 0) naming a
		// basedata field plus its number, name or id property is accepted first; the "number_name"
		// format skips this shortcut.
		if (!"number_name".equals(bdFormat) && field.indexOf(".") > 0 && bdFields.stream().anyMatch(prop -> {
			// Query props are checked before the basedata types and accept the fixed endings
			// ".number", ".name" and ".id" whatever entity they reference.
			if (prop instanceof IQueryProp) {
				return field.equals(prop.getName() + ".number") || field.equals(prop.getName() + ".name") || field.equals(prop.getName() + ".id");
			} else if (prop instanceof BasedataProp) {
				return field.equals(prop.getName() + '.' + ((RefEntityType) ((BasedataProp) prop).getComplexType()).getNumberProperty())
						|| field.equals(prop.getName() + '.' + ((RefEntityType) ((BasedataProp) prop).getComplexType()).getNameProperty()) || field.equals(prop.getName() + ".id");
			} else if (prop instanceof MulBasedataProp) {
				return field.equals(prop.getName() + '.' + ((RefEntityType) ((MulBasedataProp) prop).getComplexType()).getNumberProperty())
						|| field.equals(prop.getName() + '.' + ((RefEntityType) ((MulBasedataProp) prop).getComplexType()).getNameProperty()) || field.equals(prop.getName() + ".id");
			} else {
				return false;
			}
		})) {
			return false;
		}
		// An exact match with an entity field ends the check before any suffix stripping.
		if (collection.contains(field)) {
			return false;
		}

		for (EnabledLang lang : enabledLang) {
			// For each enabled language a trailing ".<number>" is cut, so "title.<number>" matches
			// "title"; a code without that ending is compared unchanged on each pass.
			String keyTemp = field.endsWith("." + lang.getNumber()) ? field.substring(0, field.lastIndexOf("." + lang.getNumber())) : field;
			if (collection.contains(keyTemp)) {
				return false;
			}
		}

		// An "_id" column is matched against nonFields, not the entity fields: "dept_id" is
		// accepted when nonFields holds "dept". lastIndexOf cuts only the trailing "_id".
		String keyTempId = field.endsWith("_id") ? field.substring(0, field.lastIndexOf("_id")) : field;
		if (nonFields.contains(keyTempId)) {
			return false;
		}

		// A "_tag" column is matched against the entity fields: "remark_tag" is accepted when the
		// collection holds "remark"; anything unmatched by now is reported as not existing.
		String keyTempTag = field.endsWith("_tag") ? field.substring(0, field.lastIndexOf("_tag")) : field;
		return !collection.contains(keyTempTag);
	}

	/**
	 * 实体/单据体的基础资料字段集合
	 *
	 * @param curEntityNumber
	 *            实体编码
	 * @return 基础资料及多选基础资料字段
	 */
	protected List<IDataEntityProperty> getBDFields(String curEntityNumber) {
		// Metadata is looked up on each call, and the filter keeps single and multi-select
		// basedata fields in the order getAllFields returns them; query props are not kept.
		return MetadataServiceHelper.getDataEntityType(curEntityNumber).getAllFields().entrySet().stream()
				.filter(entry -> entry.getValue() instanceof BasedataProp || entry.getValue() instanceof MulBasedataProp).map(Map.Entry::getValue).collect(Collectors.toList());
	}
}
