/*
 * Carries settings for the event after the import context is initialised, and a listener may read
 * or replace each of them. They are a map from entity id to a string value, a list and a set of
 * strings for multi-entity database transactions, a flag for the repeat-data validator, an Integer
 * and a submit operation string.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 初始化上下文完成后事件参数
 *
 */
@SdkPublic(scriptName = "初始化上下文后事件参数")
public class AfterInitContextArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = -7553277075949870043L;

    /**
     * The map, list and set stay null until set and are held by reference, not copied.
     */
    private Map<String, String> entityIdToUniqueValMap;
    private List<String> multiEntityDbTranSeq;
    private Set<String> excludeMultiEntityDbTran;
    /**
     * Boolean and Integer are boxed, so null means never set and differs from false or 0; unboxing
     * a null into a primitive throws NullPointerException.
     */
    private Boolean disableRepeatDataValidator;
    private Integer callopStandExpense;
    private String submitOP;

    public AfterInitContextArgs(ImportContext context) {
        super(context);
    }

    public List<String> getMultiEntityDbTranSeq() {
        return multiEntityDbTranSeq;
    }

    public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
        this.multiEntityDbTranSeq = multiEntityDbTranSeq;
    }

    public Set<String> getExcludeMultiEntityDbTran() {
        return excludeMultiEntityDbTran;
    }

    public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
        this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
    }

    public Integer getCallopStandExpense() {
        return callopStandExpense;
    }

    public void setCallopStandExpense(Integer callopStandExpense) {
        this.callopStandExpense = callopStandExpense;
    }

    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    public String getSubmitOP() {
        return submitOP;
    }

    public void setSubmitOP(String submitOP) {
        this.submitOP = submitOP;
    }

    public Boolean getDisableRepeatDataValidator() {
        return disableRepeatDataValidator;
    }

    public void setDisableRepeatDataValidator(Boolean disableRepeatDataValidator) {
        this.disableRepeatDataValidator = disableRepeatDataValidator;
    }

}
