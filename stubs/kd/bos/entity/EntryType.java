/* Stand-in for the host platform's entry type: the row type of an entry (or sub-entry) collection. */
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
