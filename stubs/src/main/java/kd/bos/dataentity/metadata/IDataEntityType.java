// Stand-in for the host platform: an entity type (table, route, properties).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    String getAlias();

    String getDBRouteKey();

    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getProperty(String name);

    LocaleString getDisplayName();
}
