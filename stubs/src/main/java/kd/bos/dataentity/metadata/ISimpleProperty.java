// Stand-in for the host platform: a property holding a single column value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    boolean isPrimaryKey();
}
