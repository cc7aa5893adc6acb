/* Stand-in for the host platform's entity type: a named list of properties with a primary key. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    IDataEntityType getParent();

    Object createInstance();
}
