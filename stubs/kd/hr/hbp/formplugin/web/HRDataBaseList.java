/* Stand-in for the HR library's base of list plug-ins: a plain form plug-in. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseList extends AbstractFormPlugin {
}
