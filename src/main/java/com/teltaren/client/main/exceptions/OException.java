package com.teltaren.client.main.exceptions;

/**
 * Checked exception that can also carry a status code; the code stays null until setStatusCode is
 * called.
 */
public class OException extends Exception {
    private String m_statusCode;

    public OException(String str) {
        super(str);
        this.m_statusCode = null;
    }

    public void setStatusCode(String str) {
        this.m_statusCode = str;
    }

    public String getStatusCode() {
        return this.m_statusCode;
    }
}
