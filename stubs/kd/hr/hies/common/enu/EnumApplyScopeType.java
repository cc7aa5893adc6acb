/* Stand-in for the HR library's apply-scope enum: scope type code, the template entry holding it and the tab page key showing it. */
package kd.hr.hies.common.enu;

public enum EnumApplyScopeType {
    USER("1", "userlist", "userpage"),
    ORG("2", "orglist", "orgpage"),
    ROLE("3", "rolelist", "rolepage"),
    USER_ORG("4", "orgrolelist", "orgrolepage");

    private final String type;
    private final String entryKey;
    private final String value;

    EnumApplyScopeType(String type, String entryKey, String value) {
        this.type = type;
        this.entryKey = entryKey;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /** Tab page key of the scope. */
    public String getValue() {
        return value;
    }

    /** Scope type code of the entry named entryKey, or null. */
    public static String getApplyScopeType(String entryKey) {
        for (EnumApplyScopeType item : values()) {
            if (item.entryKey.equals(entryKey)) {
                return item.type;
            }
        }
        return null;
    }

    /** Tab page key of the scope type code, or null. */
    public static String getApplyScopeValue(String type) {
        for (EnumApplyScopeType item : values()) {
            if (item.type.equals(type)) {
                return item.value;
            }
        }
        return null;
    }
}
