/* Stand-in for the host platform's field control rule: the fields a user may not read. */
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRule {
    private Set<String> noReadFields = new HashSet<>();

    public Set<String> getNoReadFields() {
        return noReadFields;
    }

    public void setNoReadFields(Set<String> noReadFields) {
        this.noReadFields = noReadFields;
    }
}
