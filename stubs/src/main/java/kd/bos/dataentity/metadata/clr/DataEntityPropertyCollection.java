// Stand-in for the host platform: the properties of an entity type, found by name (case-insensitive).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** Entry properties; with includeLocale also the multilingual properties. */
    public List<ICollectionProperty> getCollectionProperties(boolean includeLocale) {
        List<ICollectionProperty> result = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                if (!includeLocale && p instanceof DynamicLocaleProperty) {
                    continue;
                }
                result.add((ICollectionProperty) p);
            }
        }
        return result;
    }
}
