/* Stand-in for the host platform's locale column property: holds per-locale texts (a LocaleString) of a field. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty() {
        setPropertyType(LocaleString.class);
    }

    public DynamicLocaleProperty(String name) {
        super(name, LocaleString.class);
    }
}
