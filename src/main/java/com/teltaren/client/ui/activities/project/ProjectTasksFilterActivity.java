/*
 * Lets the user filter a project's tasks by a date range and a task type. The start and end bounds
 * live in the task manager: each date button opens a picker seeded with its current bound, and a
 * picked date is stored only if the start stays no later than the end. The task type is kept as
 * "current_task_type" on the active project; its button opens a ListEnumPopupDialog, guarded by
 * m_openingDialog, and a result is saved to the project before the label is rebuilt. Both setup
 * methods assume an active project exists.
 */
package com.teltaren.client.ui.activities.project;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.ui.activities.dialogs.ListEnumPopupDialog;
import com.teltaren.client.ui.activities.project.base.ProjectFilterBaseActivity;
import com.teltaren.client.ui.components.date.ExDataPickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ProjectTasksFilterActivity extends ProjectFilterBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_tasks_filter);

        // Type 8 is passed on to the popup dialog's setType; the task-type button is set up before
        // loadControls, and both read the active project without a null check.
        setupTaskTypesDropdown(8);
        loadControls();
    }

    void loadControls() {
        ((TextView) findViewById(R.id.countTextView)).setText(String.format("%d", Components.sharedProject().getDatabaseHelper().countTasksForProject(Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id"))));
        final Button startDateButton = findViewById(R.id.startDateButton);
        final Button endDateButton = findViewById(R.id.endDateButton);
        Date sDate = Components.sharedProject().getTaskManager().findStartDate();
        Date eDate = Components.sharedProject().getTaskManager().findEndDate();
        // Day, month and two-digit year separated by dots; the same formatter instance is captured
        // by both click listeners below.
        DateFormat iso8601Format = new SimpleDateFormat("dd.MM.yy");
        String sDateString = iso8601Format.format(sDate);
        String eDateString = iso8601Format.format(eDate);
        startDateButton.setText(sDateString);
        endDateButton.setText(eDateString);

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date editDate = Components.sharedProject().getTaskManager().findStartDate();
                editDate(editDate, new DateEditDelegate() {
                    @Override
                    public void setDate(Date date) {
                        Date edDate = Components.sharedProject().getTaskManager().findEndDate();
                        // Equal dates give a diff of 0 and are accepted; a start even 10 ms after
                        // the stored end gives a negative diff and shows the error instead of
                        // saving.
                        long diff = edDate.getTime() - date.getTime();
                        if (diff < 0) {
                            showAlert(getString(R.string.error), getString(R.string.start_date_must_be_less_than_end_date));
                        } else {
                            Components.sharedProject().getTaskManager().setStartDate(date);
                            // The button is relabeled from the value read back out of the task
                            // manager, not from the picked date.
                            Date sDate = Components.sharedProject().getTaskManager().findStartDate();
                            startDateButton.setText(iso8601Format.format(sDate));
                        }
                    }
                });
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date editDate = Components.sharedProject().getTaskManager().findEndDate();
                editDate(editDate, new DateEditDelegate() {
                    @Override
                    public void setDate(Date date) {
                        Date stDate = Components.sharedProject().getTaskManager().findStartDate();
                        // End minus start, so an end equal to the start is allowed and an earlier
                        // one is rejected.
                        long diff = date.getTime() - stDate.getTime();

                        if (diff < 0) {
                            showAlert(getString(R.string.error), getString(R.string.end_date_must_be_greater_than_start_date));
                        } else {
                            Components.sharedProject().getTaskManager().setEndDate(date);
                            Date edDate = Components.sharedProject().getTaskManager().findEndDate();
                            endDateButton.setText(iso8601Format.format(edDate));
                        }
                    }
                });
            }
        });
    }

    /**
     * The m_openingDialog check stops a second popup from opening on repeated taps; only the
     * dialog's result callback clears it.
     */
    protected void setupTaskTypesDropdown(final int type) {
        final Button weekDayButton = findViewById(R.id.taskTypeButton);
        weekDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!m_openingDialog) {
                    m_openingDialog = true;
                    showTaskTypesList(type);
                }
            }
        });
        updateTaskTypes();
    }

    /**
     * The label joins, with ", ", the names of every entry whose "index" equals the project's
     * current type, so two matching entries read "A, B" and no match leaves the button blank.
     */
    protected void updateTaskTypes() {
        final Button weekDayButton = findViewById(R.id.taskTypeButton);
        final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        int tasktype = activeProject.getIntValue("current_task_type");
        ArrayList<HashMap<String, Object>> menuItems = ListEnumPopupDialog.tasktypes();

        String tasktypestring = "";
        for (int i = 0; i < menuItems.size(); i++) {
            HashMap<String, Object> row = menuItems.get(i);
            int val = (int) row.get("index");
            if (val == tasktype) {
                String item = (String) row.get("name");
                if (tasktypestring.equalsIgnoreCase("")) {
                    tasktypestring = item;
                } else {
                    tasktypestring = String.format("%s, %s", tasktypestring, item);
                }
            }
        }

        weekDayButton.setText(tasktypestring);
    }

    /**
     * The project is captured when the dialog opens and preselects its current type; the flag is
     * reset on every result, but a null extra saves nothing.
     */
    void showTaskTypesList(final int type) {
        openDialog(new Runnable() {
            @Override
            public void run() {
                final ListEnumPopupDialog dialog = new ListEnumPopupDialog();
                dialog.setType(type);
                dialog.setOwnerView(findViewById(R.id.statusLinearLayout), findViewById(R.id.topLayout));
                final Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
                dialog.setValue(activeProject.getIntValue("current_task_type"));
                dialog.setDelegate(new ListEnumPopupDialog.ListValuesPopupResult() {
                    @Override
                    public void OnResult(int value, Bundle extra) {
                        m_openingDialog = false;
                        if (extra != null) {
                            activeProject.setIntValue("current_task_type", value);
                            activeProject.save();
                            updateTaskTypes();
                        }
                    }
                });
                dialog.show(getSupportFragmentManager(), "list_dialog");
            }
        });
    }

    /**
     * Receives the date chosen in the picker; each caller checks it against the other bound before
     * storing it.
     */
    interface DateEditDelegate {
        void setDate(Date date);
    }

    /**
     * The picker opens on baseDate; its zero-based month is shifted by one, so month 0 and day 5
     * produce "-01-05" at the end of the string, which is then parsed with the matching yyyy-MM-dd
     * pattern.
     */
    void editDate(Date baseDate, final DateEditDelegate delegate) {
        Calendar cur_calender = Calendar.getInstance();
        cur_calender.setTime(baseDate);
        DatePickerDialog.OnDateSetListener date_ListenerTo = (view, year, monthOfYear, dayOfMonth) -> {
            String dateString = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
            Date date = DBBase.dateFromString(dateString, "yyyy-MM-dd");
            delegate.setDate(date);
        };
        new ExDataPickerDialog(ProjectTasksFilterActivity.this, date_ListenerTo, cur_calender).show();
    }
}
