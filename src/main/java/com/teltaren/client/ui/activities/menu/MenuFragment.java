/*
 * Builds the side menu. Each menu button forwards its view id to a FragmentMoveListener as a
 * command, and touches on the menu background call OnFragmentTouch. Which buttons appear depends
 * on the active project from Components.sharedProject(): its role decides the unfinished-task
 * counter, and its flags hide or show the materials and tests buttons. loadControls fills in the
 * active server and project names and registers a local receiver that retitles the project button
 * on "projectDidChanged"; onDestroyView unregisters it.
 */
package com.teltaren.client.ui.activities.menu;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.main.db.coredata.User;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class MenuFragment extends Fragment implements android.view.View.OnTouchListener
{
    public interface FragmentMoveListener
    {
        void OnFragmentTouch();

        void OnCommand(int tag);
    }

    /**
     * Receives both background touches and button commands; while it is null, both are ignored.
     */
    FragmentMoveListener m_listener = null;

    /**
     * Holds the receiver last registered by loadControls, so it can be unregistered before a
     * replacement is registered or when the view is destroyed.
     */
    BroadcastReceiver m_projectChanged = null;

    public void setFragmentMoveListener(FragmentMoveListener listener)
    {
        m_listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.menu, container, false);

        // The root view consumes touches (see onTouch), so taps on empty parts of the menu are
        // reported to the listener.
        rootView.setOnTouchListener(this);

        // One handler serves all the buttons; the listener tells them apart by the view id passed
        // as the command tag.
        View.OnClickListener onClickListener = v ->
        {
            if(m_listener != null)
                m_listener.OnCommand(v.getId());
        };

        ImageButton serverImageButton = (ImageButton) rootView.findViewById(R.id.serverImageButton);
        TextView serverTextView = (TextView) rootView.findViewById(R.id.serverTextView);

        // The server button is shown and clickable only when avialableServers() returns a
        // non-empty list; otherwise it is hidden and has no click handler.
        serverImageButton.setVisibility(isMoreThanOneServer() ? View.VISIBLE : View.GONE);
        serverImageButton.setOnClickListener(isMoreThanOneServer() ? onClickListener : null);

        // The server label forwards its touches and clicks to the server button
        serverTextView.setEnabled(isMoreThanOneServer());
        // The label's touch listener returns whatever the button's onTouchEvent returns, so the
        // button's handling decides whether the event is consumed.
        serverTextView.setOnTouchListener((v, event) -> serverImageButton.onTouchEvent(event));
        serverTextView.setOnClickListener(v -> serverImageButton.performClick());
        serverTextView.setOnLongClickListener(v -> serverImageButton.performLongClick());

        rootView.findViewById(R.id.projectMenuButton).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.projectAnaliticsButton).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.projectTasksButton).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.projectFormsButton).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.projectProjectsButton).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.projectProjectsButton).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.settingsMenuButton).setOnClickListener(onClickListener);

        Project                  activeProject = Components.sharedProject().getUserManager().getActiveProject();
        // With no active project, the counter, materials and tests views keep their layout
        // defaults, and the materials and tests buttons get no click handler.
        if(activeProject != null)
        {
            // Only a project roleId of 6 gets the unfinished-task badge; for other roles the
            // counter views stay as the layout defines them.
            if(activeProject.getIntValue("roleId") == 6)
            {
                int countTasks = Components.sharedProject().getDatabaseHelper()
                        .countUnfinishedTasksForProject(activeProject.getIntValue("project_id"));

                ImageView counterImageView = (ImageView) rootView.findViewById(R.id.ivCounterTask);
                TextView tv_counterTask = (TextView) rootView.findViewById(R.id.tvCounterTask);

                // A count of 0 hides both the badge image and its number; any positive count shows
                // them, with the number formatted in the default locale.
                if (countTasks > 0) {
                    counterImageView.setVisibility(View.VISIBLE);
                    tv_counterTask.setVisibility(View.VISIBLE);

                    tv_counterTask.setText(String.format(Locale.getDefault(), "%d", countTasks));
                } else {
                    counterImageView.setVisibility(View.GONE);
                    tv_counterTask.setVisibility(View.GONE);
                }

            }

            // A flag value of 0 hides the button; any other value shows it and wires it to the
            // shared click handler.
            if(activeProject.getIntValue("aallowLearning") == 0)
                rootView.findViewById(R.id.projectMaterialsButton).setVisibility(View.GONE);
            else
            {
                rootView.findViewById(R.id.projectMaterialsButton).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.projectMaterialsButton).setOnClickListener(onClickListener);
            }

            if(activeProject.getIntValue("allowTestings") == 0)
                rootView.findViewById(R.id.projectTestsButton).setVisibility(View.GONE);
            else
            {
                rootView.findViewById(R.id.projectTestsButton).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.projectTestsButton).setOnClickListener(onClickListener);
            }
        }
        rootView.findViewById(R.id.projectHelpButton).setOnClickListener(onClickListener);

        loadControls(rootView);

        return rootView;
    }

    private boolean isMoreThanOneServer(){
        // True when avialableServers() returns at least one entry.
        return !Components.sharedProject().getHostManager().avialableServers().isEmpty();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        if(m_listener != null)
            m_listener.OnFragmentTouch();
        // Returns true, which consumes every touch on the menu background after the listener has
        // been notified.
        return true;
    }

    @Override
    public void onDestroyView()
    {
        if(m_projectChanged != null)
        {
            // Once unregistered, the broadcast manager no longer holds the receiver, which refers
            // to this view's project button.
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).unregisterReceiver(m_projectChanged);
            m_projectChanged = null;
        }
        super.onDestroyView();
    }

    void loadControls(View rootView)
    {
        TextView serverTextView      = (TextView)rootView.findViewById(R.id.serverTextView);
        Server activeServer      = Components.sharedProject().getUserManager().getActiveServer();

        if(activeServer != null)
            serverTextView.setText(activeServer.getStringValue("name"));

        Button                  projectMenuButton  = (Button)rootView.findViewById(R.id.projectMenuButton);
        Project                  activeProject  = Components.sharedProject().getUserManager().getActiveProject();

        if(activeProject != null)
            projectMenuButton.setText(rootView.getContext().getString(R.string.project_with_name, activeProject.getStringValue("name")));

        ArrayList<Bundle>     data      = new ArrayList<Bundle>();
        User                  u         = Components.sharedProject().getUserManager().getActiveUser();
        int                   user_id   = (u != null) ? u.getIntValue("id") : 0;

        // Locale.US makes the user id in the query plain ASCII digits, whatever the device locale;
        // with no active user, id 0 is used.
        Vector <DBBase>       projects  = Components.sharedProject().getDatabase().find("Project",
                String.format(Locale.US, "user_id=%d", user_id), null);

        Project             ta = Components.sharedProject().getUserManager().getActiveProject();

        // Collect the user's projects other than the active one
        for (int i = 0; i < projects.size(); i++)
        {
            Project     project = (Project) projects.get(i);
            Bundle      projectBundle = new Bundle();


            // With no active project, every project is collected; otherwise the one whose
            // project_id matches the active project's is skipped.
            if ((ta == null) || (ta.getIntValue("project_id") != project.getIntValue("project_id")))
            {
                projectBundle.putString("name", project.getStringValue("name"));
                projectBundle.putInt("project_id", project.getIntValue("project_id"));

                data.add(projectBundle);
            }
        }

        if(projectMenuButton != null)
        {
            // The collected list only decides the drawable: an open-filter arrow when the user has
            // another project to switch to, and none otherwise.
            if (data.isEmpty() == false)
            {
                projectMenuButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(rootView.getContext(), R.drawable.open_filter_bt), null);
            } else
                projectMenuButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // Updates the project title when the active project changes
        BroadcastReceiver projectChanged = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The intent's extras are not read; the title comes from the user manager's active
                // project at the moment of the broadcast.
                Project     activeProject  = Components.sharedProject().getUserManager().getActiveProject();
                String      projName = rootView.getContext().getString(R.string.project_with_name, activeProject.getStringValue("name"));

                if(projectMenuButton != null)
                    projectMenuButton.setText(projName);
            }
        };

        // A new receiver is registered on every loadControls call, replacing the previous one; it
        // is unregistered when the view is destroyed.
        if(m_projectChanged != null)
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).unregisterReceiver(m_projectChanged);
        m_projectChanged = projectChanged;
        // Because it is registered with LocalBroadcastManager, only broadcasts sent within this
        // app through that manager reach it.
        LocalBroadcastManager.getInstance(OApplication.getAppContext()).registerReceiver(projectChanged, new IntentFilter("projectDidChanged"));
    }
}
