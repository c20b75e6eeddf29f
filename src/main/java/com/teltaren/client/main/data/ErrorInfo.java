/*
 * Immutable Serializable record of one error: a message with the field id, index and row id it
 * belongs to, plus an isText flag, all set once in the constructor.
 */
package com.teltaren.client.main.data;

import java.io.Serializable;

public class ErrorInfo implements Serializable {

    private final int fieldId, index, rowId;
    private final String message;
    private final boolean isText;

    /**
     * The argument order puts message first, then fieldId, index, rowId and isText.
     */
    public ErrorInfo(String message, int fieldId, int index, int rowId, boolean isText) {
        this.message = message;
        this.fieldId = fieldId;
        this.index = index;
        this.rowId = rowId;
        this.isText = isText;
    }

    public String getMessage() {
        return message;
    }

    public int getIndex() {
        return index;
    }

    public int getRowId() {
        return rowId;
    }

    public boolean isText() {
        return isText;
    }
}
