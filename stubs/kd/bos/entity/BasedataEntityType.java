/* Stand-in for the host platform's base data entity type: a main entity type of kind "basedata". */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
