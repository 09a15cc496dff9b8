// Stand-in for the host platform: a multilingual text; here one value for every language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    public String getDefaultItem() {
        return value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
