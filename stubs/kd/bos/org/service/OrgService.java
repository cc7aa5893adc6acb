/* Stand-in for the host platform's org service: an org has a function when it exists in the bos_org store and the pair was not denied by a test. */
package kd.bos.org.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgService {
    private static final Set<String> denied = new HashSet<>();

    public static void denyOrgFunction(long orgId, String funcId) {
        denied.add(orgId + "#" + funcId);
    }

    public static void reset() {
        denied.clear();
    }

    public boolean checkOrgFunction(Long orgId, String funcId) {
        if (orgId == null || denied.contains(orgId + "#" + funcId)) {
            return false;
        }
        return QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("id", "=", orgId)});
    }
}
