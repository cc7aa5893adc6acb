/*
 * Tests how UserImportPluginUtil.getHRImportPlugin assembles a plug-in list and how
 * HRImpPluginEngine.fireImptPluginEvent dispatches one event to it. In these calls the first
 * argument is a class name typed on the page, the second a JSON array of {className, enabled}
 * entries from the template, and the sixth a list of entity numbers; the rest stay null.
 */
package kd.hr.impt.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.impt.formplugin.plugindemo.BeforeQueryRefBdEventPlugin;
import kd.hr.impt.formplugin.plugindemo.DemoImportPlugin;

class HRImpPluginEngineTest {

    /**
     * The page class comes first and the template entries follow. The disabled entry is skipped
     * even though its class does not exist, while the same unknown name given as page text throws
     * KDBizException.
     */
    @Test
    void pluginsComeFromPageTextThenTemplateJsonSkippingDisabledOnes() {
        String templatePlugins = "[{\"className\":\"" + DemoImportPlugin.class.getName() + "\",\"enabled\":true},"
                + "{\"className\":\"no.such.Plugin\",\"enabled\":false}]";
        List<HRImportPlugin> plugins = UserImportPluginUtil.getHRImportPlugin(
                BeforeQueryRefBdEventPlugin.class.getName(), templatePlugins, null, null, null, null);
        assertEquals(2, plugins.size());
        assertInstanceOf(BeforeQueryRefBdEventPlugin.class, plugins.get(0));
        assertInstanceOf(DemoImportPlugin.class, plugins.get(1));
        assertThrows(KDBizException.class, () -> UserImportPluginUtil.getHRImportPlugin("no.such.Plugin", null, null, null, null, null));
    }

    /**
     * A list holding only jnc_course yields no plug-in. Adding jnc_bdtest yields exactly one, an
     * instance of the class named in the assertion.
     */
    @Test
    void entitiesWithHistoryVersionsGetTheDefaultPlugins() {
        assertEquals(0, UserImportPluginUtil.getHRImportPlugin(null, null, null, null, null, Arrays.asList("jnc_course")).size());
        List<HRImportPlugin> plugins = UserImportPluginUtil.getHRImportPlugin(null, null, null, null, null, Arrays.asList("jnc_course", "jnc_bdtest"));
        assertEquals(1, plugins.size());
        assertEquals("kd.hr.hies.formplugin.HisModelComHRImptPlugin", plugins.get(0).getClass().getName());
    }

    /**
     * The event name "BeforeTemplateValidate" is matched to the plug-in's handler, which fills the
     * ignore map for the sample entity with two field names. A name that matches no handler
     * throws.
     */
    @Test
    void eventReachesThePluginMethodOfThatNameWhateverItsCase() {
        List<HRImportPlugin> plugins = UserImportPluginUtil.getHRImportPlugin(DemoImportPlugin.class.getName(), null, null, null, null, null);
        BeforeTemplateValidateEventArgs args = new BeforeTemplateValidateEventArgs("ext");
        HRImpPluginEngine.fireImptPluginEvent(plugins, "BeforeTemplateValidate", args);
        assertEquals(Arrays.asList("controlFlag", "cusfield"), args.getIgnoreValidateMap().get("kdtest_00042sample"));
        assertThrows(KDBizException.class, () -> HRImpPluginEngine.fireImptPluginEvent(plugins, "noSuchEvent", args));
    }
}
