/* Stand-in for the host platform's job form info of a scheduled task: the page that started it. */
package kd.bos.schedule.api;

public class JobFormInfo {
    private String parentPageId;

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }
}
