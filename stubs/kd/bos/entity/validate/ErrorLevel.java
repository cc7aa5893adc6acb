/* Stand-in for the host platform's validation message level. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, FatalError
}
