/* Stand-in for the host platform's multi-language text field (LocaleString value). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
        setPropertyType(LocaleString.class);
    }

    public MuliLangTextProp(String name) {
        super(name, LocaleString.class);
    }

    /** A plain text becomes the stored multi-language value in the current language. */
    @Override
    public Object convertValue(Object value) {
        return value instanceof String ? new OrmLocaleValue((String) value) : super.convertValue(value);
    }
}
