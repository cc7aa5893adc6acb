/* Stand-in for the host platform's collection property: a property whose value is a collection of rows of an item type. */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
