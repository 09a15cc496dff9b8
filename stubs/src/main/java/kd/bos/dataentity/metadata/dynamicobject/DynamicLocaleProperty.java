// Stand-in for the host platform: a multilingual text property, kept here in one text column of the main table (so it has no multilingual table: getDynamicCollectionItemPropertyType() is null).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name, String alias) {
        super(name, alias, LOCALE, null);
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore || alias == null || alias.isEmpty();
    }
}
