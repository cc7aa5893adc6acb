/* Stand-in for the host platform's data set: a one-pass cursor over query rows, with copy and expression filter. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.FilterCompare;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fields;
    private final List<Row> rows;
    private int cursor;
    private boolean closed;

    public DataSet(List<String> fields, List<Row> rows) {
        this.fields = new ArrayList<>(fields);
        this.rows = new ArrayList<>(rows);
    }

    public boolean hasNext() {
        return !closed && cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** A new data set over the rows not yet read. */
    public DataSet copy() {
        return new DataSet(fields, rows.subList(cursor, rows.size()));
    }

    /** Keeps the unread rows for which the expression (e.g. a QFilter's text) is true. */
    public DataSet filter(String expr) {
        List<Row> kept = new ArrayList<>();
        while (hasNext()) {
            Row row = next();
            if (FilterCompare.toBool(FormulaEngine.eval(expr, row::get))) {
                kept.add(row);
            }
        }
        return new DataSet(fields, kept);
    }

    public List<String> getFieldNames() {
        return new ArrayList<>(fields);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        closed = true;
    }
}
