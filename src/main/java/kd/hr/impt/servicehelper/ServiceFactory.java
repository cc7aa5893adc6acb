/* Service factory of the module: DispatchServiceHelper finds the module's services here by name. */
package kd.hr.impt.servicehelper;

import kd.hr.impt.mservice.TemplateService;

public class ServiceFactory {

    public static Object getService(String serviceName) {
        if ("ITemplateService".equals(serviceName)) {
            return new TemplateService();
        }
        return null;
    }
}
