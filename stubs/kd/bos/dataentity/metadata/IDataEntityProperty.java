/* Stand-in for the host platform's entity property: name, display name, value type, owner and value access. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
