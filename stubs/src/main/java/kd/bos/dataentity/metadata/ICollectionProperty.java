// Stand-in for the host platform: a property holding a collection (entry rows).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
