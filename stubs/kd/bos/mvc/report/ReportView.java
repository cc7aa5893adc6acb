/* Stand-in for the host platform's report view: a form view with a report query parameter. */
package kd.bos.mvc.report;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class ReportView extends FormView {
    private final ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter showParameter) {
        super(showParameter);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
