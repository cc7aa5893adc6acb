/* Stand-in for the HR library's template-designer tab descriptor: entity id (key) and display name. */
package kd.hr.hies.common.dto;

public class CustomTabPage {
    private String key;
    private String name;

    public CustomTabPage(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
