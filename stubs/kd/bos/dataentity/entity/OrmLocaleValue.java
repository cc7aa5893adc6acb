/* Stand-in for the host platform's stored multi-language value: the LocaleString held by a multi-language text field. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
