/* Stand-in for the HR library's "before querying referenced base data" event arguments: filters and select fields a plug-in may change. */
package kd.hr.hies.common.plugin;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class BaseBeforeQueryRefBdEventArgs extends AbstractEventArgs {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> customParams;
    private String entityId;
    private String fieldId;
    private String baseDataName;
    private QFilter[] filters;
    private Set<String> selectFields;

    public BaseBeforeQueryRefBdEventArgs(String extParams, Map<String, Object> customParams, String entityId, String fieldId,
                                         String baseDataName, QFilter[] filters, Set<String> selectFields) {
        super(extParams);
        this.customParams = customParams;
        this.entityId = entityId;
        this.fieldId = fieldId;
        this.baseDataName = baseDataName;
        this.filters = filters;
        this.selectFields = selectFields;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }
}
