/* Stand-in for the host platform's metadata element: something with a name. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
