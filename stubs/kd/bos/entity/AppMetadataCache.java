/* Stand-in for the host platform's app metadata cache: app info whose id is the app id. */
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }

    public static class AppInfo {
        private final String id;

        public AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
