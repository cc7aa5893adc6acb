/* Stand-in for the HR library's "after querying referenced base data" event arguments: the loaded rows a plug-in may replace. */
package kd.hr.hies.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class BaseAfterQueryRefBdEventArgs extends AbstractEventArgs {
    private static final long serialVersionUID = 1L;
    private String baseDataName;
    private DynamicObject[] datas;

    public BaseAfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams);
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
