/* Stand-in for the host platform's query filter: a condition tree (property, operator, value, and/or nests) evaluated on in-memory rows. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.orm.datamanager.MemoryDataStore;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(OR, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Nested conditions joined to this one; with recursive, the nests of nested filters follow theirs. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (recursive) {
                list.addAll(nest.getFilter().getNests(true));
            }
        }
        return list;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    /** Evaluates this filter with its nests from left to right (AND binds tighter than OR). */
    public boolean test(PathResolver resolver) {
        boolean orResult = false;
        boolean andResult = testSelf(resolver);
        for (QFilterNest nest : nests) {
            if (OR.equals(nest.getOp())) {
                orResult = orResult || andResult;
                andResult = nest.getFilter().test(resolver);
            } else {
                andResult = andResult && nest.getFilter().test(resolver);
            }
        }
        return orResult || andResult;
    }

    private boolean testSelf(PathResolver resolver) {
        List<Object> values;
        if (property != null && property.trim().matches("-?\\d+(\\.\\d+)?")) {
            values = Arrays.asList((Object) property.trim());
        } else {
            values = resolver.resolve(property == null ? "" : property.trim());
        }
        return FilterCompare.matchAny(values, cp, value);
    }

    /** Resolves a (dotted) property name to the candidate values of the row under test. */
    public interface PathResolver {
        List<Object> resolve(String path);
    }

    /** Expression text, readable by DataSet.filter. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(selfToString());
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(' ');
            sb.append('(').append(nest.getFilter().toString()).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }

    private String selfToString() {
        String op = cp;
        if (QCP.is_null.equals(op) || QCP.is_notnull.equals(op)) {
            return property + " " + op.toUpperCase();
        }
        if (QCP.in.equals(op) || QCP.not_in.equals(op)) {
            StringBuilder sb = new StringBuilder();
            for (Object item : FilterCompare.toList(value)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(literal(item));
            }
            return property + " " + op.toUpperCase() + " (" + sb + ")";
        }
        return property + " " + op.toUpperCase() + " " + literal(value);
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "'" + new java.sql.Timestamp(((Date) value).getTime()) + "'";
        }
        Object pk = MemoryDataStore.pkOf(value);
        if (pk != value) {
            return literal(pk);
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
