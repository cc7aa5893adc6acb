/*
 * Import plugin hook that only logs the entity id, field id and base-data name of each
 * reference-data query event, without changing its arguments.
 */
package kd.hr.impt.formplugin.plugindemo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * description：测试引用基础资料arg获取的vo属性是否正确
 */
public class BeforeQueryRefBdEventPlugin extends HRDataBaseList implements HRImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(BeforeQueryRefBdEventPlugin.class);

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        LOGGER.info("BeforeQueryRefBdEventPlugin_EntityId=" + args.getEntityId() + ",FieldId="+ args.getFieldId() +",BaseDataName="+args.getBaseDataName());
    }

}
