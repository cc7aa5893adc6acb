/* Stand-in for the host platform's filter comparison operators: the operator texts QFilter understands. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String not_equals2 = "<>";
    public static final String large_than = ">";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
    public static final String less_equals = "<=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";
    public static final String not_like = "not like";
    public static final String ftlike = "ftlike";
    public static final String is_null = "is null";
    public static final String is_notnull = "is not null";
}
