/* Stand-in for the host platform's permitted-org result: all orgs, or the listed org ids. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, Collection<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
