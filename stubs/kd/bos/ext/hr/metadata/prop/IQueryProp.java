/* Stand-in for the host platform's HR query field interface: a field querying another (person) entity. */
package kd.bos.ext.hr.metadata.prop;

public interface IQueryProp {
    String getBaseEntityId();
}
