/* Stand-in for the host platform's base data field: a reference to one row of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * getComplexType looks the referenced entity up in EntityMetadataCache on first call and keeps the
 * type once found; import and export are always allowed.
 */
public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {
    private String baseEntityId;
    private String orgProp;
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        setName(name);
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type, resolved from metadata on first use. */
    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null && baseEntityId != null) {
            setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        }
        return super.getComplexType();
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    @Override
    public boolean isImportable() {
        return true;
    }

    @Override
    public boolean isExportable() {
        return true;
    }
}
