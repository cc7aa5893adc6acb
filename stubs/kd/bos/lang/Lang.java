/* Stand-in for the host platform's language enum: the language of the current request. */
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Lang get() {
        return RequestContext.getOrCreate().getLang();
    }
}
