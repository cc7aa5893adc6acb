/* Stand-in for the host platform's request context: one settable current user, org and language for the process. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 100000L;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
