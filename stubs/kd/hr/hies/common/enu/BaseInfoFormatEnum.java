/* Stand-in for the HR library's base-data format enum: how a base data cell is matched (number, name, number_name, id). */
package kd.hr.hies.common.enu;

public enum BaseInfoFormatEnum {
    NUMBER("number"),
    NAME("name"),
    NUMBER_NAME("number_name"),
    ID("id");

    private final String code;

    BaseInfoFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
