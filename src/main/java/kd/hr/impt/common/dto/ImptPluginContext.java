/* What an import hands to plug-ins about the run, such as its import type (new or update). */
package kd.hr.impt.common.dto;

import java.io.Serializable;

public class ImptPluginContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private String importtype;

    public String getImporttype() {
        return importtype;
    }

    public void setImporttype(String importtype) {
        this.importtype = importtype;
    }
}
