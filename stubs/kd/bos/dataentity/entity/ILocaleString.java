/* Stand-in for the host platform's multi-language text interface: a text with one value per locale. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);
}
