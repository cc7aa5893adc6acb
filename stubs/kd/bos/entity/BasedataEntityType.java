/* Stand-in for the host platform's base-data entity type: an entity of kind "basedata" (number/name properties). */
package kd.bos.entity;

public class BasedataEntityType extends RefEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
