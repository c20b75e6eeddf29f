/*
 * Pairs each of two update modes with an integer type and a request code.
 */
package com.teltaren.client.main;

public enum UpdateType {

    FLEXIBLE(0, 69349),
    IMMEDIATE(1, 94396);

    public int type;
    public int requestCode;

    UpdateType(int type, int requestCode) {
        this.type = type;
        this.requestCode = requestCode;
    }
}
