/* Stand-in for the host platform's operation error message: pk, index and text of one validation failure. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Mutable holder of one message whose level starts as Error, indexes as zero and other fields as
 * null until set; toString returns the message.
 */
public class OperateErrorInfo implements IOperateInfo {

    private Object pkValue;
    private String message;
    private String title;
    private ErrorLevel level = ErrorLevel.Error;
    private int dataEntityIndex;
    private int rowIndex;
    private int subRowIndex;
    private String errorCode;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    @Override
    public int getSubRowIndex() {
        return subRowIndex;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return message;
    }
}
