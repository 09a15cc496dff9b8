// Stand-in for the host platform: a property of an entity type (name, column).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    LocaleString getDisplayName();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
