/* Stand-in for the host platform's app metadata cache: app info by app id. */
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }
}
