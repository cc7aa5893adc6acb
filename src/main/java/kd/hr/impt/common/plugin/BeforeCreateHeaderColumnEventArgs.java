/* Fired before the template's header columns are written: plug-ins may change the header formats. */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;

public class BeforeCreateHeaderColumnEventArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the formats are left out when the args are serialized; the field has no
     * initial value and stays null until setHeaderWriterFormats is called.
     */
    private transient List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(String extParams) {
        super(extParams);
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    /**
     * A plug-in may replace the whole list here or edit the list the getter returns; either change
     * reaches the header writing only when the firing code reads the list back after the event.
     */
    public void setHeaderWriterFormats(List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }
}
