/* Stand-in for the host platform's base data field interface: a field referencing base data of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField {
    String getName();

    LocaleString getDisplayName();

    String getBaseEntityId();

    DynamicObjectType getComplexType();

    String getOrgProp();
}
