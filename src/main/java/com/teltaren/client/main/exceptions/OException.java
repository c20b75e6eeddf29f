/*
 * Checked exception that carries a message and an optional status code, which stays null until
 * setStatusCode is called.
 */
package com.teltaren.client.main.exceptions;

public class OException extends Exception {
    private String m_statusCode;

    public OException(String message) {
        super(message);
        this.m_statusCode = null;
    }

    public void setStatusCode(String statusCode) {
        this.m_statusCode = statusCode;
    }

    public String getStatusCode() {
        return this.m_statusCode;
    }
}
