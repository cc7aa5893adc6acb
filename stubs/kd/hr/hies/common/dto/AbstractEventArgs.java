/* Stand-in for the HR library's base of plug-in event arguments: carries the caller's extParams text. */
package kd.hr.hies.common.dto;

import java.io.Serializable;

public abstract class AbstractEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    private String extParams;

    protected AbstractEventArgs() {
    }

    protected AbstractEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
