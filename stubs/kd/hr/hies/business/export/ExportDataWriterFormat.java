/* Stand-in for the HR library's data format of one entity or entry: column key -> column description (Prop, PropType, InputType, imptattr, baseDataFormat, ColumnSeq) and nested entries. */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportDataWriterFormat {
    private String enityName;
    private String mainEntityName;
    private boolean mainEntity;
    private boolean entryentity;
    private Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
    private List<ExportDataWriterFormat> next = new ArrayList<>();
    private List<F7BdWriteFormat> f7BdWriteFormats = new ArrayList<>();

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return entryentity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }

    public Map<String, Map<String, Object>> getFields() {
        return fields;
    }

    public void setFields(Map<String, Map<String, Object>> fields) {
        this.fields = fields;
    }

    public List<ExportDataWriterFormat> getNext() {
        return next;
    }

    public void setNext(List<ExportDataWriterFormat> next) {
        this.next = next;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }
}
