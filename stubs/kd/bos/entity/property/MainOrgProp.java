/* Stand-in for the host platform's main organization field of an entity. */
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {}
