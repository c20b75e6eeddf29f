/*
 * Builds a swipeable project list with two row layouts, chosen by the status id in cursor column
 * 12. Status 6 uses table_row_project, and any other value uses table_row_project_green. bindView
 * fills the counters either straight from cursor columns 4–9 or, for status 6, from count queries
 * on ProjectForm. Rows that are not status 6 also get a last-update line, a connectivity warning
 * and a refresh button. Each bound row is stored in m_hashMap by project id, which lets
 * updateProjectNumbers start a refresh on that row. startUpdate registers three local broadcast
 * receivers for status text, progress and finish, then starts a background update. The finish
 * receiver unregisters all three receivers and reloads the six counters through updateRow.
 */
package com.teltaren.client.ui.activities.projects.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;
import com.teltaren.client.ui.components.RoundAnimation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProjectsAdapter extends CursorSwipeAdapter {
    static final private String TAG = "ProjectsAdapter";
    /**
     * Maps a project id to the last row view bound for it. bindView overwrites entries, and this
     * class only ever adds to the map.
     */
    Map<Integer, View> m_hashMap = new HashMap<>();
    public ProjectsAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);

    }

    /**
     * Returns 0 for status 6 and 1 otherwise. This must use the same test as newView, so that a
     * recycled view always has the layout that bindView expects for that row.
     */
    public int getItemViewType(int position) {
        Cursor cur = (Cursor)getItem(position);
        int status_id = cur.getInt(12);
        if (status_id != 6) {
            return 1;
        }
        return 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Uses the same status-6 test as getItemViewType.
        int status_id = cursor.getInt(12);
        if (status_id != 6) {
            return LayoutInflater.from(context).inflate(R.layout.table_row_project_green, parent, false);

        }
        return LayoutInflater.from(context).inflate(R.layout.table_row_project, parent, false);
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Id of the swipe layout inside each row layout.
        return R.id.rowLinearLayout;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching the values 0 and 1 returned by getItemViewType.
        return 2;
    }

    /**
     * Reads the project id from column 11 and refreshes that project's row. It does nothing when
     * the project is not found, when it already has a last_update date, or when no row has been
     * bound for it. Exceptions thrown by startUpdate are logged, not rethrown.
     */
    public void updateProjectNumbers(int position) {
        Cursor cur = (Cursor)getItem(position);

        int project_id = cur.getInt(11);


        Project pr = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(project_id);
        if (pr != null) {
            if (pr.getDateValue("last_update") != null) {
                 return;
            }
            try {
                View view = m_hashMap.get(project_id);
                if (view != null) {
                    startUpdate(view, project_id);
                }

            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

    }
    @Override
    public void openItem(int position) {
        super.openItem(position);
    }

    @Override
    public void closeAllItems() {
    }

    /**
     * lastUpdateTextView is filled only for rows that are not status 6. The other fields are
     * looked up for both layouts.
     */
    static class Saver {
        public ImageView logoImageView;
        public TextView nameTextView;
        public TextView roleTextView;
        public TextView status1TextView;
        public TextView status2TextView;
        public TextView status3TextView;
        public TextView status4TextView;
        public TextView status5TextView;
        public TextView status6TextView;
        public TextView countFormsTextView;
        public TextView lastUpdateTextView;
    }

    /**
     * Re-reads six per-status counts for one project and writes them into the row's six status
     * views. Each ProjectFormCount alias is filtered to one StatusId: pc1→1, pc2→2, pc3→4, pc4→3,
     * pc7→8, pc8→7. So status3TextView shows StatusId 4, status4TextView shows StatusId 3,
     * status5TextView shows StatusId 8 and status6TextView shows StatusId 7. Because every join is
     * inner, the query returns no row if the project has no count row for any one of these
     * statuses.
     */
    void  updateRow(int project_id, View view) {
        TextView status1TextView = view.findViewById(R.id.status1TextView);
        TextView status2TextView = view.findViewById(R.id.status2TextView);
        TextView status3TextView = view.findViewById(R.id.status3TextView);
        TextView status4TextView = view.findViewById(R.id.status4TextView);
        TextView status5TextView = view.findViewById(R.id.status5TextView);
        TextView status6TextView = view.findViewById(R.id.status6TextView);
        String strCount =  "pc1.Count, pc2.Count, pc3.Count, pc4.Count, pc7.Count, pc8.Count ";
        // Each step wraps the previous FROM clause in parentheses and adds one more join. After
        // this first step the clause is "((Project p inner join Role r on p.roleId=r.id)) inner
        // join ProjectFormCount pc1 on ... and pc1.StatusId=1 ".
        String strFrom =  String.format(Locale.US, "(%s) inner join ProjectFormCount pc1 on p.project_id=pc1.project_id and pc1.StatusId=%d ", "(Project p inner join Role r on p.roleId=r.id)", 1);

        strFrom =  String.format(Locale.US, "(%s) inner join ProjectFormCount pc2 on p.project_id=pc2.project_id and pc2.StatusId=%d ", strFrom, 2);
        strFrom =  String.format(Locale.US, "(%s) inner join ProjectFormCount pc3 on p.project_id=pc3.project_id and pc3.StatusId=%d ", strFrom, 4);
        strFrom =  String.format(Locale.US, "(%s) inner join ProjectFormCount pc4 on p.project_id=pc4.project_id and pc4.StatusId=%d ", strFrom, 3);

        strFrom =  String.format(Locale.US, "(%s) inner join ProjectFormCount pc7 on p.project_id=pc7.project_id and pc7.StatusId=%d ", strFrom,  8);

        strFrom =  String.format(Locale.US, "(%s) inner join ProjectFormCount pc8 on p.project_id=pc8.project_id and pc8.StatusId=%d ", strFrom, 7);

        String sql = String.format(Locale.US, "select %s from %s where p.project_id=%d", strCount, strFrom, project_id);
        Cursor cursor = Components.sharedProject().getDatabase().getCursor(sql);
        // When the query returns no row, the status views keep their previous text.
        if (cursor.moveToFirst()) {
            int status1 = cursor.getInt(0);
            int status2 = cursor.getInt(1);
            int status3 = cursor.getInt(2);
            int status4 = cursor.getInt(3);
            int status5 = cursor.getInt(4);
            int status6 = cursor.getInt(5);


            status1TextView.setText(String.format(Locale.getDefault(), "%d", status1));
            status2TextView.setText(String.format(Locale.getDefault(), "%d", status2));
            status3TextView.setText(String.format(Locale.getDefault(), "%d", status3));
            status4TextView.setText(String.format(Locale.getDefault(), "%d", status4));
            status5TextView.setText(String.format(Locale.getDefault(), "%d", status5));
            status6TextView.setText(String.format(Locale.getDefault(), "%d", status6));
            cursor.close();
        }

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Status 6 selects the finished layout and the count-query path below.
        int status_id = cursor.getInt(12);
        boolean isFinished = (status_id == 6);


        Saver saver = (Saver) view.getTag();
        if (saver == null) {

            saver = new Saver();
            saver.nameTextView = view.findViewById(R.id.nameTextView);
            saver.roleTextView = view.findViewById(R.id.roleTextView);
            saver.logoImageView = view.findViewById(R.id.logoImageView);
            saver.status1TextView = view.findViewById(R.id.status1TextView);
            saver.status2TextView = view.findViewById(R.id.status2TextView);
            saver.status3TextView = view.findViewById(R.id.status3TextView);
            saver.status4TextView = view.findViewById(R.id.status4TextView);
            saver.status5TextView = view.findViewById(R.id.status5TextView);
            saver.status6TextView = view.findViewById(R.id.status6TextView);
            saver.countFormsTextView = view.findViewById(R.id.countFormsTextView);
            // The finished layout is never given last-update text, so this view is looked up only
            // for the other layout.
            if (!isFinished) {
                saver.lastUpdateTextView = view.findViewById(R.id.lastUpdateTextView);
            }
            view.setTag(saver);
        }
        // Cursor columns: 1 name, 2 role, 3 logo URL, 4–9 the six counters, 10 last sync date, 11
        // project id, 12 status, 13 period id, 14 active flag, 15–16 base latitude and longitude.
        int projectId =  cursor.getInt(11);
        int periodId =  cursor.getInt(13);
        String projectName = cursor.getString(1);
        String role = cursor.getString(2);
        String logoUrl = cursor.getString(3);
        int status1 = cursor.getInt(4);
        int status2 = cursor.getInt(5);
        int status3 = cursor.getInt(6);
        int status4 = cursor.getInt(7);
        int status5 = cursor.getInt(8);
        int status6 = cursor.getInt(9);
        String lastSyncDate = cursor.getString(10);

        // Column 14 is first read as a string, so that an SQL NULL (null here) can be told apart
        // from 0. The result is grey for 0 and black for NULL or any other value.
        String is_actived =cursor.getString(14) ;

        if  (is_actived != null) {
            if (cursor.getInt(14)== 0) {
                saver.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorGray));
                saver.roleTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorGray));

            }
            else {
                saver.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorBlack));
                saver.roleTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorBlack));

            }
        }
        else {
            saver.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorBlack));
            saver.roleTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorBlack));

        }
        // The row is registered under its project id on every bind. This is what
        // updateProjectNumbers uses to find it.
        m_hashMap.put(Integer.valueOf(projectId), view);
        if (isFinished) {
            // A NULL active flag counts forms for the whole project and period and hides the
            // total. Otherwise the count is limited to forms at this row's base coordinates, and
            // the total is shown.
            if (is_actived == null) {
                // The results are written to the counters in a different order from the queries:
                // StatusId 1 goes to status1, 9 to status2 and 4 to status3.
                int formsInComplette = Components.sharedProject().getDatabase().getCountRow(String.format(Locale.US, "select count(*) from ProjectForm where project_id=%d and period_id=%d and StatusId=%d", projectId, periodId, 9));
                int formsWait = Components.sharedProject().getDatabase().getCountRow(String.format(Locale.US, "select count(*) from ProjectForm where project_id=%d and period_id=%d and StatusId=%d", projectId, periodId, 1));
                int formsComplette = Components.sharedProject().getDatabase().getCountRow(String.format(Locale.US, "select count(*) from ProjectForm where project_id=%d and period_id=%d and StatusId=%d", projectId, periodId, 4));

                saver.countFormsTextView.setVisibility(View.GONE);
                status1 = formsWait;
                status2 = formsInComplette;
                status3 = formsComplette;
            }
            else {

                double latitude =  cursor.getDouble(15);
                double longitude = cursor.getDouble(16);
                // %f rounds to six decimals. For example, 55.75 and 37.62 become
                // "base_latitude=55.750000 and base_longitude=37.620000", so forms match only when
                // their stored values equal these rounded numbers.
                String locationName = String.format(Locale.US, "base_latitude=%f and base_longitude=%f",  latitude,  longitude);
                // SQL needs a dot as the decimal separator
                locationName = locationName.replace(",", ".");
                int formsInComplette = Components.sharedProject().getDatabase().getCountRow(String.format(Locale.US, "select count(*) from ProjectForm where project_id=%d and period_id=%d and %s and StatusId=%d", projectId, periodId, locationName, 9));
                int formsWait = Components.sharedProject().getDatabase().getCountRow(String.format(Locale.US, "select count(*) from ProjectForm where project_id=%d and period_id=%d and %s and StatusId=%d", projectId, periodId, locationName, 1));
                int formsComplette = Components.sharedProject().getDatabase().getCountRow(String.format(Locale.US, "select count(*) from ProjectForm where project_id=%d and period_id=%d and %s and StatusId=%d", projectId, periodId, locationName, 4));
                // Logs the same three queries under the tag SQL, formatted with the default
                // locale.
                Log.i("SQL", String.format("select count(*) from ProjectForm where project_id=%d and period_id=%d and %s and StatusId=%d", projectId, periodId, locationName, 9));

                Log.i("SQL", String.format("select count(*) from ProjectForm where project_id=%d and period_id=%d and %s and StatusId=%d", projectId, periodId, locationName, 1));

                Log.i("SQL", String.format("select count(*) from ProjectForm where project_id=%d and period_id=%d and %s and StatusId=%d", projectId, periodId, locationName, 4));


                saver.countFormsTextView.setVisibility(View.VISIBLE);
                // The total is the sum of the three counts. For example, 2 waiting + 1 incomplete
                // + 5 complete shows 8.
                saver.countFormsTextView.setText(String.format(Locale.getDefault(), "Количество анкет: %d", formsWait + formsInComplette + formsComplette));

                status1 = formsWait;
                status2 = formsInComplette;
                status3 = formsComplette;
            }
            // Finished rows write only the first three counters.
            saver.status1TextView.setText(String.format(Locale.getDefault(), "%d", status1));
            saver.status2TextView.setText(String.format(Locale.getDefault(), "%d", status2));
            saver.status3TextView.setText(String.format(Locale.getDefault(), "%d", status3));
        }
        else {
            saver.status1TextView.setText(String.format(Locale.getDefault(), "%d", status1));
            saver.status2TextView.setText(String.format(Locale.getDefault(), "%d", status2));
            saver.status3TextView.setText(String.format(Locale.getDefault(), "%d", status3));
            saver.status4TextView.setText(String.format(Locale.getDefault(), "%d", status4));
            saver.status5TextView.setText(String.format(Locale.getDefault(), "%d", status5));
            saver.status6TextView.setText(String.format(Locale.getDefault(), "%d", status6));
            saver.countFormsTextView.setVisibility(View.GONE);
        }
        // Shows the last sync date when it is non-empty, and the update_project text otherwise.
        if (!isFinished) {
            if (lastSyncDate != null  && ! lastSyncDate.equalsIgnoreCase("")) {
                saver.lastUpdateTextView.setText(String.format( "Последнее обновление %s", lastSyncDate));
            }
            else {
                saver.lastUpdateTextView.setText(R.string.update_project);
            }
        }


        // Glide loads the logo only while the context can still host it. A failed load shows the
        // placeholder, and a null URL sets the placeholder directly.
        if (logoUrl != null) {
            if (isValidContextForGlide(saver.logoImageView.getContext())) {
                Glide.with(saver.logoImageView.getContext())
                        .load(logoUrl)
                        .error(R.drawable.project_placeholder)
                        .into( saver.logoImageView);
            }
        }
        else {
            saver.logoImageView.setImageResource(R.drawable.project_placeholder);
        }

        saver.nameTextView.setText(projectName);
        saver.roleTextView.setText(role);
        // On each bind the progress bar is hidden with INVISIBLE, which keeps its space. Either
        // the warning icon or the refresh button is shown, depending on connectivity.
        if (!isFinished) {
            ImageView connectWarningView = view.findViewById(R.id.imageView8);
            ImageButton refreshImageButton = view.findViewById(R.id.imageButton3);
            LinearLayout statusLinearLayout = view.findViewById(R.id.statusLayout);
            statusLinearLayout.setVisibility(View.INVISIBLE);

            if (Components.sharedProject().getServerManager().isInternetAvailable()) {
                connectWarningView.setVisibility(View.GONE);
                refreshImageButton.setVisibility(View.VISIBLE);
            }
            else {
                connectWarningView.setVisibility(View.VISIBLE);
                refreshImageButton.setVisibility(View.GONE);
            }

            // The finish receiver compares this tag with the project id. That check stops a
            // recycled row, now showing another project, from being overwritten.
            refreshImageButton.setTag(projectId);
            final View rowView = view;
            refreshImageButton.setOnClickListener((v) -> {
                startUpdate(rowView, projectId);
            });
        }
    }
    /**
     * Returns false for a null context and for a ProjectsActivity that is destroyed or finishing.
     * Any other context, including other activities, returns true.
     */
    public static boolean isValidContextForGlide(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof ProjectsActivity) {
            final ProjectsActivity activity = (ProjectsActivity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing while the project is already updating. Otherwise the steps run in this order:
     * register the status-text receiver, show the progress bar at zero width, start the animation,
     * register the progress receiver, start the background update, and register the finish
     * receiver.
     */
    void startUpdate(View rowView, int project_id) {
        ImageView connectWarningView = rowView.findViewById(R.id.imageView8);
        ImageButton refreshImageButton = rowView.findViewById(R.id.imageButton3);
        TextView statusTextView = rowView.findViewById(R.id.lastUpdateTextView);
        LinearLayout statusLinearLayout = rowView.findViewById(R.id.statusLayout);
        LinearLayout frameStatusLayout = rowView.findViewById(R.id.frameStatusLayout);



        final RoundAnimation imageRoundAnimation = new RoundAnimation();
        Project pr  =  Components.sharedProject().getDatabaseHelper().findProjectByProjectId(project_id);
        if (! Components.sharedProject().getProjectManager().isProjectUpdating(pr)) {
            BroadcastReceiver updateTextReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String strStatus = intent.getStringExtra("status");
                    // The status line shows the "status" extra of each updateTextMessage
                    // broadcast.
                    statusTextView.setText(strStatus);
                }
            };
            // The receivers registered here are unregistered by the finish receiver once the
            // project is no longer updating.
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).registerReceiver((updateTextReceiver),
                    new IntentFilter("updateTextMessage"));


            statusTextView.setText(R.string.update_project);
            statusLinearLayout.setVisibility(View.VISIBLE);
            imageRoundAnimation.start(connectWarningView, refreshImageButton);
            {
                Rect rect = new Rect();
                frameStatusLayout.getLocalVisibleRect(rect);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) statusLinearLayout.getLayoutParams();
                // The bar starts at width 0, because rect.width() * 0.0 is always 0.
                layoutParams.width = (int) (rect.width() * 0.0);
                statusLinearLayout.setLayoutParams(layoutParams);
            }

            BroadcastReceiver offsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int offset = intent.getIntExtra("offset", 0);
                    int count = intent.getIntExtra("count", 0);

                    if (count > 0) {
                        Rect rect = new Rect();
                        frameStatusLayout.getLocalVisibleRect(rect);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) statusLinearLayout.getLayoutParams();
                        // The bar grows in proportion to offset/count. For example, a visible
                        // width of 300, offset 25 and count 100 give (306) * 0.25 = 76 px. A count
                        // of 0 or a missing count leaves the width unchanged.
                        layoutParams.width = (int) ((rect.width() + 6) * ((double) offset / count));
                        statusLinearLayout.setLayoutParams(layoutParams);
                    }

                }
            };
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).registerReceiver((offsetReceiver),
                    new IntentFilter("updateProjectStatusUpdating"));

            Components.sharedProject().getProjectManager().updateProjectNumbersBackground(pr);

            BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    Project tempProject = Components.sharedProject().getDatabaseHelper().findProjectByProjectId(project_id);
                    // Finish broadcasts may arrive while other work is still running. The receiver
                    // acts only once its project is found and no longer updating; until then all
                    // three receivers stay registered.
                    if (tempProject != null && ! Components.sharedProject().getProjectManager().isProjectUpdating(tempProject)) {
                        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(OApplication.getAppContext());
                        manager.unregisterReceiver(updateTextReceiver);
                        manager.unregisterReceiver(offsetReceiver);
                        manager.unregisterReceiver(this);
                        {
                            imageRoundAnimation.stop();
                        }
                        // Only a row still tagged with this project id gets the new date and the
                        // refreshed counters from updateRow.
                        if (Integer.valueOf(project_id).equals(refreshImageButton.getTag())) {
                            statusTextView.setText(String.format("Последнее обновление %s", DBBase.stringFromDate(tempProject.getDateValue("last_update"))));
                            updateRow(project_id, rowView);
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(OApplication.getAppContext()).registerReceiver((finishedReceiver),
                    new IntentFilter("updateProjectUpdating"));
        }
    }

}
