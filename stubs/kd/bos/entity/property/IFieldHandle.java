/* Stand-in for the host platform's field handle interface: whether a field may be imported/exported. */
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isImportable();

    boolean isExportable();
}
