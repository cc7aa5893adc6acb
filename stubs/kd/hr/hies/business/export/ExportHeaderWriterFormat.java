/* Stand-in for the HR library's header format of one entity or entry: its ordered field keys, column descriptions and nested entries. */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {
    private String enityName;
    private String displayName;
    private int startColNumber;
    private String belongEntityName;
    private boolean mainEntity;
    private boolean entryentity;
    private int rowStartIndex = 1;
    private int dropDownStartIndex = 5;
    private boolean hasFieldimportdesc;
    private List<String> fields = new ArrayList<>();
    private Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    private Map<String, List<String>> flexColumn = new HashMap<>();
    private Map<String, List<String>> flexColumnDisplay = new HashMap<>();
    private Map<String, List<String>> flexColumnDesc = new HashMap<>();
    private List<ExportHeaderWriterFormat> next = new ArrayList<>();
    private List<F7BdWriteFormat> f7BdWriteFormats = new ArrayList<>();

    public ExportHeaderWriterFormat(String enityName, String displayName, int startColNumber) {
        this.enityName = enityName;
        this.displayName = displayName;
        this.startColNumber = startColNumber;
    }

    /**
     * Orders the fields (and those of the entries) as the template configured them; fields not in
     * the configuration keep their place after the configured ones.
     */
    public ExportHeaderWriterFormat ready(Collection<String> configuredFields) {
        if (configuredFields != null && !configuredFields.isEmpty()) {
            List<String> order = new ArrayList<>(configuredFields);
            fields.sort(Comparator.comparingInt(f -> order.contains(f) ? order.indexOf(f) : Integer.MAX_VALUE));
            for (ExportHeaderWriterFormat sub : next) {
                sub.ready(configuredFields);
            }
        }
        return this;
    }

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }

    public String getBelongEntityName() {
        return belongEntityName;
    }

    public void setBelongEntityName(String belongEntityName) {
        this.belongEntityName = belongEntityName;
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

    public int getRowStartIndex() {
        return rowStartIndex;
    }

    public void setRowStartIndex(int rowStartIndex) {
        this.rowStartIndex = rowStartIndex;
    }

    public int getDropDownStartIndex() {
        return dropDownStartIndex;
    }

    public void setDropDownStartIndex(int dropDownStartIndex) {
        this.dropDownStartIndex = dropDownStartIndex;
    }

    public boolean isHasFieldimportdesc() {
        return hasFieldimportdesc;
    }

    public void setHasFieldimportdesc(boolean hasFieldimportdesc) {
        this.hasFieldimportdesc = hasFieldimportdesc;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    public Map<String, List<String>> getFlexColumnDisplay() {
        return flexColumnDisplay;
    }

    public Map<String, List<String>> getFlexColumnDesc() {
        return flexColumnDesc;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }
}
