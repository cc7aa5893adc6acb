/* Stand-in helper of the host platform's query filter: compares row values with filter values (numbers, text, dates, booleans, references). */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.orm.datamanager.MemoryDataStore;

public class FilterCompare {

    /** True when any candidate value satisfies the operator (join semantics over entries / multi values). */
    public static boolean matchAny(List<Object> values, String cp, Object value) {
        String op = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (values.isEmpty()) {
            values = new ArrayList<>();
            values.add(null);
        }
        for (Object v : values) {
            if (match(v, op, value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean match(Object value, String op, Object right) {
        Object left = MemoryDataStore.pkOf(value);
        // Nulls take part in most comparisons here, unlike in a SQL database, where any ordinary
        // comparison with NULL finds no row. In this stub, = matches two nulls, != and <> match a
        // value against null, and > or >= is true for any non-null value against a null right
        // side, because compare sorts null lowest. Only < and <= are guarded against null.
        switch (op) {
            case "=":
            case "==":
                return isEqual(left, right);
            case "!=":
            case "<>":
                return !isEqual(left, right);
            case ">":
                return compare(left, right) > 0;
            case ">=":
                return compare(left, right) >= 0;
            case "<":
                return left != null && right != null && compare(left, right) < 0;
            case "<=":
                return left != null && right != null && compare(left, right) <= 0;
            case "in":
                return toList(right).stream().anyMatch(r -> isEqual(left, r));
            case "not in":
                return toList(right).stream().noneMatch(r -> isEqual(left, r));
            case "like":
                return like(left, right);
            case "not like":
                return !like(left, right);
            case "ftlike":
                return left != null && right != null && text(left).toLowerCase().contains(text(right).toLowerCase());
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + op);
        }
    }

    public static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < len; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    public static boolean isEqual(Object left, Object right) {
        left = MemoryDataStore.pkOf(left);
        right = MemoryDataStore.pkOf(right);
        if (left == null || right == null) {
            return left == null && right == null;
        }
        return compare(left, right) == 0;
    }

    /** Orders two values; nulls sort first. Numbers and numeric text compare as numbers. */
    public static int compare(Object left, Object right) {
        left = MemoryDataStore.pkOf(left);
        right = MemoryDataStore.pkOf(right);
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBool(left), toBool(right));
        }
        BigDecimal l = toNumber(left);
        BigDecimal r = toNumber(right);
        if (l != null && r != null && (left instanceof Number || right instanceof Number)) {
            return l.compareTo(r);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Date || right instanceof Date) {
            return text(left instanceof Date ? new java.sql.Timestamp(((Date) left).getTime()) : left)
                    .compareTo(text(right instanceof Date ? new java.sql.Timestamp(((Date) right).getTime()) : right));
        }
        return text(left).compareTo(text(right));
    }

    public static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value == null ? "" : value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static boolean like(Object left, Object right) {
        if (left == null || right == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : text(right).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text(left)).matches();
    }
}
