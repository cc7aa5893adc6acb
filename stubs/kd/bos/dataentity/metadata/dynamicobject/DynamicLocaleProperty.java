/* Stand-in for the host platform's per-language row collection property (not created from metadata JSON here). */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
