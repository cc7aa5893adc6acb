/* Stand-in for the HR library's import plug-in of entities with history versions: it handles no event here. */
package kd.hr.hies.formplugin;

import kd.hr.impt.common.plugin.HRImportPlugin;

public class HisModelComHRImptPlugin implements HRImportPlugin {
}
