/*
 * Event carrying a single int count, fixed at construction.
 */
package com.teltaren.client.main.data;

public class UpdateFormsEvent {

    private int unsavingFormsCount;

    public UpdateFormsEvent(int unsavingFormsCount) {
        this.unsavingFormsCount = unsavingFormsCount;
    }

}
