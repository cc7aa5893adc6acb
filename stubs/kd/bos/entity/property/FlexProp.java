/* Stand-in for the host platform's flex field: base data bound to a base property. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }
}
