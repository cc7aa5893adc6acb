/*
 * Base of the import plug-in event arguments: the run's ImportContext for events fired during an
 * import, or only the page's extParams text for events fired outside one.
 */
package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;

public class ImportBaseEventArgs extends AbstractEventArgs {
    private static final long serialVersionUID = 1L;

    private transient ImportContext importContext;

    public ImportBaseEventArgs() {
    }

    public ImportBaseEventArgs(ImportContext importContext) {
        super(importContext == null ? null : (String) importContext.getExtOption().get("extParam"));
        this.importContext = importContext;
    }

    public ImportBaseEventArgs(String extParams) {
        super(extParams);
    }

    public ImportContext getImportContext() {
        return importContext;
    }
}
