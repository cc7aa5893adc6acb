/* Stand-in for the host platform's reference property: a property whose value is one object of another type. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
