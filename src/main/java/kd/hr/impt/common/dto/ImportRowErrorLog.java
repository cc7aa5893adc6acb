/*
 * Errors of one sheet row: the sheet, the 0-based row index and the messages in the order they
 * were written. getRowNum is the row number the user sees in the spreadsheet (index + 1).
 */
package kd.hr.impt.common.dto;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImportRowErrorLog {
    private final String sheetName;
    private final int rowIndex;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public ImportRowErrorLog(String sheetName, int rowIndex) {
        this.sheetName = sheetName;
        this.rowIndex = rowIndex;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getRowNum() {
        return rowIndex + 1;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void addMessage(String message) {
        if (message != null && !messages.contains(message)) {
            messages.add(message);
        }
    }

    @Override
    public String toString() {
        return sheetName + " row " + getRowNum() + ": " + String.join("; ", messages);
    }
}
