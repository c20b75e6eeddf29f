/*
 * Mutable holder for one exception that starts as null and is read back later.
 */
package com.teltaren.client.main.exceptions;

public class OExceptionHandle {
    Exception m_exception = null;

    public void setException(Exception exception) {
        this.m_exception = exception;
    }

    public Exception getException() {
        return this.m_exception;
    }
}
