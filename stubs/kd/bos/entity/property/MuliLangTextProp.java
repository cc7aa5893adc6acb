/* Stand-in for the host platform's multi-language text field (LocaleString value). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
        setPropertyType(LocaleString.class);
    }

    public MuliLangTextProp(String name) {
        super(name, LocaleString.class);
    }
}
