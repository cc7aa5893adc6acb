/* Stand-in for the host platform's multi-select combo field (comma separated values). */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    public MulComboProp() {
    }

    public MulComboProp(String name) {
        super(name);
    }
}
