/* Stand-in for the host platform's application info: id and number of an app (both the app id here). */
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return id;
    }
}
