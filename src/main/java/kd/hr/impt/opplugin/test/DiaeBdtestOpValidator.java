/*
 * Attaches one fixed validation-failure message to the first data entity of the operation and to
 * no other. With no entities, nothing is reported.
 */
package kd.hr.impt.opplugin.test;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class DiaeBdtestOpValidator extends HRDataBaseValidator {



    public void validate() {
        int i=0;
        ExtendedDataEntity[] dataEntityArr = getDataEntities();
        for(i=0;i<dataEntityArr.length;i++){
            if(i==0)
                addErrorMessage(dataEntityArr[i],ResManager.loadKDString("校验失败！", "ImportHelper_6", "HRMP_HRCS_IMPORT", new Object[0]));
        }
    }
}
