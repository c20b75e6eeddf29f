package com.teltaren.client.ui.activities.dialogs;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.WorkManager;
import com.teltaren.client.main.db.coredata.User;
import com.teltaren.client.main.project.cursors.WorkdayCursorGenerator;
import com.teltaren.client.ui.activities.dialogs.adapters.WorkdayAdapter;
import com.teltaren.client.ui.activities.dialogs.base.BaseDialog;

/**
 * Today's work day with its pauses, and the buttons that start or end the day and a pause. The
 * host closes the dialog when the started action has finished.
 */
public class WorkdayDialog extends BaseDialog {

    /**
     * Both callbacks toggle. OnStartWorkDay serves the button that starts or ends the day, and
     * OnStartWorkDayBreak serves the button that starts or ends a pause.
     */
    public interface WorkdayDialogDelegate {
        void OnStartWorkDay();

        void OnStartWorkDayBreak();
    }

    private WorkdayDialogDelegate m_delegate;
    private WorkdayAdapter m_adapter;

    public void setDelegate(WorkdayDialogDelegate delegate) {
        m_delegate = delegate;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the window gets its content, which is why it sits at
        // the top of onCreateView.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = inflater.inflate(R.layout.popup_workday, container, false);
        WorkManager workManager = Components.sharedProject().getWorkManager();
        boolean active = workManager.isWorkDayActive();

        User user = Components.sharedProject().getUserManager().getActiveUser();
        // With no active user there is no cursor and no adapter, so the list stays empty.
        Cursor cursor = user != null ? WorkdayCursorGenerator.cursor(user.getStringValue("userId")) : null;
        if (cursor != null) {
            m_adapter = new WorkdayAdapter(requireContext(), cursor, 0);
            ((ListView) view.findViewById(R.id.workdayListView)).setAdapter(m_adapter);
        }

        Button dayButton = view.findViewById(R.id.workdayStartButton);
        dayButton.setText(active ? R.string.workday_end : R.string.workday_start);
        dayButton.setOnClickListener(v -> {
            if (m_delegate != null) m_delegate.OnStartWorkDay();
        });

        Button pauseButton = view.findViewById(R.id.workdayPauseButton);
        // A pause exists only inside an active day, so the button is hidden otherwise.
        pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        pauseButton.setText(workManager.isWorkDayPaused() ? R.string.workday_pause_end : R.string.workday_pause);
        pauseButton.setOnClickListener(v -> {
            if (m_delegate != null) m_delegate.OnStartWorkDayBreak();
        });

        view.findViewById(R.id.closeButton).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter holds the only reference to the cursor opened in onCreateView, so it is
        // closed here.
        if (m_adapter != null && m_adapter.getCursor() != null) m_adapter.getCursor().close();
        super.onDestroyView();
    }
}
