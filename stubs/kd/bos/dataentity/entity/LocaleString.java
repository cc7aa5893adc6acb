/* Stand-in for the host platform's multi-language string: texts per language name (e.g. zh_CN), read in the current language. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    private static String currentLang() {
        return RequestContext.getOrCreate().getLang().name();
    }

    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null) {
            for (String v : values()) {
                if (v != null && !v.isEmpty()) {
                    return v;
                }
            }
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
