/* Stand-in for the host platform's permission service: everything is allowed unless a test restricts the permitted orgs or sets a data rule. */
package kd.bos.permission.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class PermissionService {
    private static Collection<Long> permOrgs;
    private static final Map<String, QFilter> bdDataRules = new HashMap<>();

    /** null = all orgs permitted (default); otherwise only these org ids (empty = none). */
    public static void setPermOrgs(Collection<Long> orgIds) {
        permOrgs = orgIds;
    }

    /** A data rule for base data field propKey of entity entityNum; null removes it. */
    public static void setDataRuleForBdProp(String entityNum, String propKey, QFilter filter) {
        if (filter == null) {
            bdDataRules.remove(entityNum + "." + propKey);
        } else {
            bdDataRules.put(entityNum + "." + propKey, filter);
        }
    }

    public static void reset() {
        permOrgs = null;
        bdDataRules.clear();
    }

    public HasPermOrgResult getUserHasPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(permOrgs == null, permOrgs);
    }

    public QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId) {
        QFilter filter = bdDataRules.get(entityNum + "." + propKey);
        return filter == null ? null : filter.copy();
    }
}
