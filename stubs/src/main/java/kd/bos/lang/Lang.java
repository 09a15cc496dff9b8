// Stand-in for the host platform: the user interface languages; the current one comes from the RequestContext.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** The language of the current request context. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    /** The language named by text (for example "en_US"); zh_CN when text names none. */
    public static Lang from(String text) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(text)) {
                return lang;
            }
        }
        return zh_CN;
    }
}
