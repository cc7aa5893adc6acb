/*
 * Checks that DemoImportIgnoreFieldPlugin trims the rows returned by a reference query only when
 * that query was filtered on iscurrentversion = 1. rowsAfterQuery fires the before event and then
 * the after event on one pair of args and returns how many rows survive.
 */
package kd.hr.impt.formplugin.plugindemo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;

class DemoImportIgnoreFieldPluginTest {

    /** One reference query as template generation runs it: the before event, then the after event with the rows found. */
    static int rowsAfterQuery(List<HRImportPlugin> plugins, QFilter filter) {
        // Two unsaved bos_org rows stand in for a query result, so the after event has more than
        // one row it could cut.
        DynamicObject[] rows = new DynamicObject[2];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject("bos_org");
            rows[i].set("number", "ORG0" + i);
            rows[i].set("name", "Organization " + i);
        }
        // The query is for the org property of jnc_course against bos_org, with only the given
        // filter.
        BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(null, null, "jnc_course", "org", "bos_org", new QFilter[]{filter}, new HashSet<>());
        HRImpPluginEngine.fireImptPluginEvent(plugins, "beforeQueryRefBd", before);
        AfterQueryRefBdEventArgs after = new AfterQueryRefBdEventArgs(null, "bos_org", rows);
        HRImpPluginEngine.fireImptPluginEvent(plugins, "AfterQueryRefBd", after);
        return after.getDatas().length;
    }

    @Test
    void onlyAQueryWhoseCurrentVersionFilterWasWidenedIsCutToOneRow() {
        List<HRImportPlugin> plugins = Collections.singletonList(new DemoImportIgnoreFieldPlugin());

        // The iscurrentversion filter leaves one row, while an enable filter leaves both.
        assertEquals(1, rowsAfterQuery(plugins, new QFilter("iscurrentversion", "=", "1")));
        assertEquals(2, rowsAfterQuery(plugins, new QFilter("enable", "=", "1")));
    }
}
