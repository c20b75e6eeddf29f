package com.teltaren.client.ui.activities.project.forms;

/** Called when an end-of-work-day check has finished. */
public interface EndDayCheckDelegate {
    void OnDone();
}
