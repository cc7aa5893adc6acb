/* Stand-in for the host platform's organization field (base data of bos_org). */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {}
