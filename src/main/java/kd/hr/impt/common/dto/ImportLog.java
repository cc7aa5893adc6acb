/*
 * Result of one import: bill counts, the row errors per sheet and row index, and errors that
 * concern the whole import (template mismatch, unexpected exceptions).
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every container is concurrent or atomic, so several threads can write errors and counts to one
 * log at the same time.
 */
public class ImportLog {
    /**
     * Maps sheet name to (row index to row log). A null sheet name throws NullPointerException, as
     * ConcurrentHashMap rejects null keys.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final AtomicInteger totalCount = new AtomicInteger();
    private final AtomicInteger successCount = new AtomicInteger();

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    /** Writes a message on the first row of a bill spanning startIndex..endIndex. */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        // endIndex is dropped. For a bill on rows 5..7, the message is stored under row index 5
        // and shown as row 6.
        writeRowLog(sheetName, startIndex, message);
    }

    public void writeRowLog(String sheetName, int rowIndex, String message) {
        // computeIfAbsent is atomic, so two threads logging the same row share one
        // ImportRowErrorLog. addMessage then ignores null and repeated messages.
        rowErrors.computeIfAbsent(sheetName, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(rowIndex, k -> new ImportRowErrorLog(sheetName, rowIndex))
                .addMessage(message);
    }

    /** Row errors of all sheets, ordered by sheet name and row. */
    public List<ImportRowErrorLog> getAllRowErrors() {
        // Builds a fresh list on every call, so sorting it doesn't change the stored maps.
        List<ImportRowErrorLog> list = new ArrayList<>();
        rowErrors.values().forEach(map -> list.addAll(map.values()));
        // Sheet names sort as strings and rows as integers. For example, sheet "A" row 9 comes
        // before sheet "B" row 1.
        list.sort(Comparator.comparing(ImportRowErrorLog::getSheetName).thenComparing(ImportRowErrorLog::getRowIndex));
        return list;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
    }

    public int getTotalCount() {
        return totalCount.get();
    }

    /**
     * Both counts are set, not added, so the last call wins. A success count above the total makes
     * getFailedCount negative.
     */
    public void setTotalCount(int count) {
        totalCount.set(count);
    }

    public int getSuccessCount() {
        return successCount.get();
    }

    public void setSuccessCount(int count) {
        successCount.set(count);
    }

    public int getFailedCount() {
        // The two counts are read one after the other, not together, so a concurrent set can give
        // a mismatched difference.
        return totalCount.get() - successCount.get();
    }

    public boolean isSuccess() {
        // Needs no whole-import error and zero failures. An empty import, with both counts 0 and
        // no errors, counts as a success.
        return errors.isEmpty() && getFailedCount() == 0;
    }

    @Override
    public String toString() {
        // Writes the count line first, then each whole-import error, then the sorted row errors,
        // each on its own line.
        StringBuilder sb = new StringBuilder();
        sb.append("total=").append(getTotalCount()).append(", success=").append(getSuccessCount())
                .append(", failed=").append(getFailedCount());
        errors.forEach(e -> sb.append(System.lineSeparator()).append(e));
        getAllRowErrors().forEach(e -> sb.append(System.lineSeparator()).append(e));
        return sb.toString();
    }
}
