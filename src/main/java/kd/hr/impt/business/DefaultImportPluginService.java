/*
 * Returns the history-model import plugin name when any given entity passes
 * ImportServiceHelper.hasHis, an empty list for null or empty input, and null otherwise.
 */
package kd.hr.impt.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * 动态增加导入插件
 *
 */
public class DefaultImportPluginService {

	private static String[] hismodelPlugins = new String[] {
			"kd.hr.hies.formplugin.HisModelComHRImptPlugin" };

	public static List<String> getDefaultPlugins(List<String> entitys) {
		if (CollectionUtils.isEmpty(entitys)) {
			return new ArrayList<>(0);
		}
		for (String en : entitys) {
			if (ImportServiceHelper.hasHis(en)) {
				// Stops at the first match and builds a fresh list on each call, so callers never
				// change the array.
				return Arrays.stream(hismodelPlugins).collect(Collectors.toList());
			}
		}
		return null;
	}
}
