/*
 * Event object carrying one isStart flag, fixed at construction.
 */
package com.teltaren.client.main.data;

public class StarterServiceEvent {

    private boolean isStart;

    public StarterServiceEvent(boolean start) {
        isStart = start;
    }

    public boolean isStart() {
        return isStart;
    }
}
