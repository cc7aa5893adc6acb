/* Stand-in for the host platform's multi base data field: rows each holding one base data reference in fbasedataid. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * The named constructor builds item rows of an id key plus fbasedataid pointing at the same
 * entity; getComplexType looks that entity up on each call.
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField, IFieldHandle {
    private String baseEntityId;
    private String orgProp;
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public MulBasedataProp() {
    }

    /** Item rows: id and fbasedataid (the referenced base data). */
    public MulBasedataProp(String name, String baseEntityId) {
        setName(name);
        this.baseEntityId = baseEntityId;
        DynamicObjectType item = new DynamicObjectType(name);
        item.registerProperty(new PKFieldProp("id"));
        item.registerProperty(new BasedataProp("fbasedataid", baseEntityId));
        setItemType(item);
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced base data entity's type. */
    @Override
    public DynamicObjectType getComplexType() {
        return baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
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
