/* Fired after referenced base data was loaded: plug-ins may replace the loaded rows. */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;

public class AfterQueryRefBdEventArgs extends BaseAfterQueryRefBdEventArgs {
    private static final long serialVersionUID = 1L;

    public AfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams, baseDataName, datas);
    }
}
