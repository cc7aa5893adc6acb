/* Stand-in for the host platform's list column field: its key and source property. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {
    private final String key;
    private IDataEntityProperty srcFieldProp;

    public ListField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }
}
