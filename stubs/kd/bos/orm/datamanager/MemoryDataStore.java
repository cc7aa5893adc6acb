/* Stand-in for the host platform's database: rows of every entity kept in memory by id, with filter, projection and copy helpers the data services share. */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.FilterCompare;
import kd.bos.orm.query.QFilter;

public final class MemoryDataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private MemoryDataStore() {
    }

    /** Drops every stored row (for tests). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** The stored rows of an entity, in save order; callers must not change them. */
    public static synchronized List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        return table == null || pk == null ? null : table.get(key(pk));
    }

    /** Gives the object (and its entry rows) ids when they have none, and stores a copy of it. */
    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        TABLES.computeIfAbsent(entityName(obj), k -> new LinkedHashMap<>())
                .put(key(obj.getPkValue()), copy(obj, obj.getDynamicObjectType(), false));
    }

    public static synchronized int remove(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        int count = 0;
        if (table != null) {
            for (Object pk : pks) {
                if (table.remove(key(pk)) != null) {
                    count++;
                }
            }
        }
        return count;
    }

    public static String entityName(DynamicObject obj) {
        return obj.getDynamicObjectType().getName();
    }

    public static void assignIds(DynamicObject obj) {
        if (isEmptyPk(obj.getPkValue()) && hasProp(obj, "id")) {
            obj.set("id", nextId());
        }
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                for (Object row : (DynamicObjectCollection) value) {
                    assignIds((DynamicObject) row);
                }
            }
        }
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk) || "0".equals(pk);
    }

    /** Deep copy into an instance of type (properties the type lacks are left out); with refreshRefs, base-data references are replaced by copies of their stored rows. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type, boolean refreshRefs) {
        DynamicObject dst = (DynamicObject) type.createInstance();
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            if (!hasProp(src, name)) {
                continue;
            }
            Object value = src.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = dst.getDynamicObjectCollection(name);
                target.clear();
                for (Object row : (DynamicObjectCollection) value) {
                    DynamicObject srcRow = (DynamicObject) row;
                    DynamicObjectType rowType = target.getDynamicObjectType() != null ? target.getDynamicObjectType() : srcRow.getDynamicObjectType();
                    target.add(copy(srcRow, rowType, refreshRefs));
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = refreshRefs ? refresh(ref) : ref;
                dst.set(name, stored == ref ? ref : copy(stored, stored.getDynamicObjectType(), false));
            } else {
                dst.set(name, value);
            }
        }
        return dst;
    }

    /** The stored row for a base-data reference, or the reference itself when it is not stored. */
    public static DynamicObject refresh(DynamicObject ref) {
        DynamicObject stored = get(entityName(ref), ref.getPkValue());
        return stored == null ? ref : stored;
    }

    /** Stored rows of the entity matching all filters (entry/multi-value conditions match when any row does). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(row, new HashMap<>(), filters)) {
                result.add(row);
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject row, Map<String, DynamicObject> bound, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(path -> resolve(row, path, bound))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Query rows of an entity: one map per stored row (one per joined entry row when a selected field
     * goes through an entry), keyed by the selected names (or their "as" aliases).
     */
    public static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = parseFields(selectFields);
        List<Object[]> contexts = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            for (Map<String, DynamicObject> bound : joins(row, fields, orderBy)) {
                if (matches(row, bound, filters)) {
                    contexts.add(new Object[]{row, bound});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            contexts.sort(orderComparator(orderBy));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object[] ctx : contexts) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (String[] field : fields) {
                values.put(field[1], plain(first(resolve((DynamicObject) ctx[0], field[0], bound(ctx)))));
            }
            result.add(values);
        }
        return result;
    }

    /** [path, alias] pairs of a select-field text such as "id,number,dept.number as deptnum". */
    public static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] asParts = f.split("(?i)\\s+as\\s+");
            fields.add(new String[]{asParts[0].trim(), asParts.length > 1 ? asParts[1].trim() : asParts[0].trim()});
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> bound(Object[] ctx) {
        return (Map<String, DynamicObject>) ctx[1];
    }

    private static Comparator<Object[]> orderComparator(String orderBy) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> c = (a, b) -> FilterCompare.compare(
                    plain(first(resolve((DynamicObject) a[0], words[0], bound(a)))),
                    plain(first(resolve((DynamicObject) b[0], words[0], bound(b)))));
            comparator = comparator.thenComparing(desc ? c.reversed() : c);
        }
        return comparator;
    }

    /** Every combination of collection rows the selected fields go through (a left join: an empty collection binds null). */
    private static List<Map<String, DynamicObject>> joins(DynamicObject row, List<String[]> fields, String orderBy) {
        List<String> paths = new ArrayList<>();
        List<String> all = new ArrayList<>();
        fields.forEach(f -> all.add(f[0]));
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                all.add(part.trim().split("\\s+")[0]);
            }
        }
        for (String field : all) {
            String[] segs = field.split("\\.");
            Object current = row;
            String prefix = "";
            for (int i = 0; i < segs.length - 1 && current instanceof DynamicObject; i++) {
                DynamicObject obj = (DynamicObject) current;
                if (!hasProp(obj, segs[i])) {
                    break;
                }
                Object value = obj.get(segs[i]);
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                if (value instanceof DynamicObjectCollection) {
                    if (!paths.contains(prefix)) {
                        paths.add(prefix);
                    }
                    DynamicObjectCollection coll = (DynamicObjectCollection) value;
                    current = coll.isEmpty() ? null : coll.get(0);
                } else {
                    current = value;
                }
            }
        }
        paths.sort(Comparator.comparingInt(String::length));
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String path : paths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> bound : result) {
                List<Object> colls = resolveRaw(row, path, bound);
                List<DynamicObject> items = new ArrayList<>();
                for (Object coll : colls) {
                    if (coll instanceof DynamicObjectCollection) {
                        for (Object item : (DynamicObjectCollection) coll) {
                            items.add((DynamicObject) item);
                        }
                    }
                }
                if (items.isEmpty()) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put(path, null);
                    next.add(b);
                }
                for (DynamicObject item : items) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put(path, item);
                    next.add(b);
                }
            }
            result = next;
        }
        return result;
    }

    /** Candidate values of a dotted path on a row; collections not bound by a join give one value per row. */
    public static List<Object> resolve(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        List<Object> values = new ArrayList<>();
        for (Object value : resolveRaw(row, path, bound)) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = (DynamicObjectCollection) value;
                if (coll.isEmpty()) {
                    values.add(null);
                }
                for (Object item : coll) {
                    DynamicObject obj = (DynamicObject) item;
                    values.add(hasProp(obj, "fbasedataid") ? obj.get("fbasedataid") : obj);
                }
            } else {
                values.add(value);
            }
        }
        return values;
    }

    private static List<Object> resolveRaw(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        String[] segs = path.split("\\.");
        Object start = row;
        int from = 0;
        for (int i = segs.length; i > 0; i--) {
            String prefix = String.join(".", java.util.Arrays.copyOfRange(segs, 0, i));
            if (bound.containsKey(prefix)) {
                start = bound.get(prefix);
                from = i;
                break;
            }
        }
        List<Object> out = new ArrayList<>();
        walk(start, segs, from, out);
        return out;
    }

    private static void walk(Object current, String[] segs, int i, List<Object> out) {
        if (i == segs.length) {
            out.add(current);
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) current;
            if (coll.isEmpty()) {
                out.add(null);
            }
            for (Object item : coll) {
                walk(item, segs, i, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = refresh((DynamicObject) current);
        String seg = segs[i];
        if (hasProp(obj, seg)) {
            walk(obj.get(seg), segs, i + 1, out);
        } else if ("id".equalsIgnoreCase(seg)) {
            walk(obj.getPkValue(), segs, i + 1, out);
        } else if (seg.endsWith("_id") && hasProp(obj, seg.substring(0, seg.length() - 3))) {
            walk(pkOf(obj.get(seg.substring(0, seg.length() - 3))), segs, i + 1, out);
        } else if (hasProp(obj, "fbasedataid")) {
            walk(obj.get("fbasedataid"), segs, i, out);
        } else {
            out.add(null);
        }
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** Query-style value: references become their pk, localized texts their current text. */
    public static Object plain(Object value) {
        return pkOf(value);
    }

    /** The comparable plain value: a DynamicObject's pk, a localized text's current text, else the value. */
    public static Object pkOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        return value;
    }

    public static boolean hasProp(DynamicObject obj, String name) {
        return obj.getDynamicObjectType().getProperty(name) != null;
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }
}
