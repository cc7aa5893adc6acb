/* Stand-in for the host platform's DateRange field editor: a pair of start and end fields. */
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    private final String startDateFieldKey;
    private final String endDateFieldKey;

    public DateRangeEdit(String key, String startDateFieldKey, String endDateFieldKey) {
        super(key);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
