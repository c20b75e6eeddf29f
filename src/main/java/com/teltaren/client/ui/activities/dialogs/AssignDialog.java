/*
 * Lets the user choose, per project role, which project user is assigned to a set of forms, then
 * writes the choices into each form's stored field values and starts a background assignment
 * request. Building the view loads the roles first, which sets the selected role, and then the
 * user list for that role. Each user click records the choice in m_cache under the role's field
 * name, so choices for several roles survive switching between roles. OK writes every cached
 * choice to the forms, calls the form manager with the form ids and reports OK or error to the
 * delegate; cancel reports cancel and writes nothing. setFormIds has to be called before OK is
 * pressed.
 */
package com.teltaren.client.ui.activities.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.DatabaseManager;
import com.teltaren.client.main.db.coredata.ProjectFormValue;
import com.teltaren.client.main.db.coredata.ProjectUser;
import com.teltaren.client.main.db.coredata.ProjectUserRole;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.dialogs.base.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class AssignDialog extends BaseDialog
{
    private static final String TAG = "AssignDialog";

    /**
     * Codes passed to OnResult; on error the dialog stays open, while OK and cancel dismiss it
     * first.
     */
    public interface AssignDialogDelegate
    {
        public static final int RESULT_OK = 0;
        public static final int RESULT_CANCEL = 1;
        public static final int RESULT_ERROR = 2;
        public void OnResult(int res);
    }

    /**
     * Maps a role's FieldName, as returned by currentKey, to the chosen UserIntId, where 0 means
     * do not assign. Only roles whose user rows were clicked get an entry, and only those entries
     * are written on OK.
     */
    HashMap<String, Integer> m_cache = new HashMap<>();
    Vector<Integer> m_form_ids = null;
    /**
     * Position of the selected role in the roles list, while m_selectedRole holds its RoleId;
     * loadRoles sets both to the first role.
     */
    int m_selectedRoleIndex = 0;
    int m_selectedRole = 0;
    /**
     * User radio buttons in row order, index 0 being the do-not-assign row; loadUsers clears and
     * refills it.
     */
    ArrayList<Button> m_buttons = null;
    ArrayList<Button> m_roles = null;
    /**
     * True while the role selector list is collapsed; each tap on the open button flips it.
     */
    Boolean m_selectorClose = true;
    AssignDialogDelegate m_delegate = null;

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if(getDialog() != null && getDialog().getWindow() != null){
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setGravity(Gravity.CENTER);
        }
        Context context = OApplication.getAppContext();
        float scale = context.getResources().getDisplayMetrics().density;
        View v = inflater.inflate(R.layout.popup_assign, container, false);

        LinearLayout bodyLayout = (LinearLayout)v.findViewById(R.id.bodyLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bodyLayout.getLayoutParams();

        // Sizes are in dp scaled by density: at density 2.0 on a 1080 by 2000 pixel screen the
        // body becomes 1000 by 1840 pixels.
        int padding = (int)(40 * scale);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        params.width = metrics.widthPixels - padding;
        params.height = metrics.heightPixels - (int)(80 * scale);
        bodyLayout.setLayoutParams(params);

        v.findViewById(R.id.cancelButton).setOnClickListener(view -> {
            dismiss();
            if (m_delegate != null)
            {
                m_delegate.OnResult(AssignDialogDelegate.RESULT_CANCEL);
            }
        });

        v.findViewById(R.id.okButton).setOnClickListener(view -> {
            // Cached choices are written to the form values first, and the background request on
            // the same form ids starts only after that.
            showActivityIndicatorDialog();
            saveAssignInfo();
            int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            Components.sharedProject().getFormManager().assignUserInBackground(project_id, m_form_ids, new CommandSender.Result() {
                @Override
                public void OnResult(Object object)
                {
                    hideActivityIndicatorDialog();
                    dismiss();
                    if (m_delegate != null)
                    {
                        m_delegate.OnResult(AssignDialogDelegate.RESULT_OK);
                    }
                }
                @Override
                public void OnError(Exception ex)
                {
                    // The dialog is not dismissed here, so OK can be pressed again; values already
                    // written by saveAssignInfo stay saved.
                    hideActivityIndicatorDialog();
                    Log.e(TAG, ex.getMessage(), ex);
                    showAlert(getString(R.string.error), ex.getLocalizedMessage(), "ОК", null);

                    AppLog.writeErrorToLog(ex);
                    if (m_delegate != null)
                    {
                        m_delegate.OnResult(AssignDialogDelegate.RESULT_ERROR);
                    }
                }
            });
        });

        // Created before loadUsersList because loadUsers clears and fills this list.
        m_buttons = new ArrayList<>();

        loadUsersList(inflater,v);

        return v;
    }

    public void setDelegate(AssignDialogDelegate delegate)
    {
        m_delegate = delegate;
    }

    public void setFormIds(Vector<Integer> ids)
    {
        m_form_ids = ids;
    }

    /**
     * Fills the role selector from the project's roles ordered by FieldOrder and preselects the
     * first. With no roles the open button is hidden and m_selectedRole keeps its previous value.
     * Each role row, when tapped, highlights itself, relabels the open button and rebuilds the
     * user list for that role.
     */
    void loadRoles(LayoutInflater inflater,View v)
    {
        int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");

        ArrayList<Pair<Integer,String>> roles = new ArrayList<>();

        DatabaseManager pdba = Components.sharedProject().getDatabase();
        Vector<DBBase> rv = pdba.find("ProjectUserRole", String.format(Locale.US,"project_id=%d order by FieldOrder", project_id), null);

        for (int i = 0; i < rv.size(); i++)
        {
            ProjectUserRole role = (ProjectUserRole)rv.get(i);
            Pair<Integer,String> p = new Pair<>(role.getIntValue("RoleId"), role.getStringValue("RoleName"));
            roles.add(p);

            if (i==0)
                m_selectedRole = p.first;
        }

        m_selectedRoleIndex = 0;

        m_roles = new ArrayList<>();

        Button open_button = (Button)v.findViewById(R.id.openListButton);
        // Index 0 exists only when at least one role was found.
        if (roles.size() > m_selectedRoleIndex)
            open_button.setText(roles.get(m_selectedRoleIndex).second);
        else
            open_button.setVisibility(View.GONE);

        LinearLayout selectorView = (LinearLayout) v.findViewById(R.id.itemsSelectorView);
        selectorView.setVisibility(View.GONE);

        for (int i = 0; i < roles.size(); i++)
        {
            String role = roles.get(i).second;
            LinearLayout rowView = (LinearLayout)inflater.inflate(R.layout.row_role, selectorView, false);
            Button roleButt = (Button)rowView.findViewById(R.id.itemButton);
            roleButt.setText(role);
            m_roles.add(roleButt);

            if (i == m_selectedRoleIndex)
                roleButt.setBackgroundColor(Color.parseColor("#f7f7f7"));
            else
                roleButt.setBackgroundColor(Color.parseColor("#ffffff"));


            // Each listener captures its own copy of the row position.
            final int index = i;
            roleButt.setOnClickListener(view -> {
                m_selectedRoleIndex = index;
                open_button.setText(roles.get(index).second);
                m_selectedRole = roles.get(m_selectedRoleIndex).first;

                // All role buttons are repainted so only the chosen one keeps the light gray
                // background.
                for (int j=0; j < roles.size(); j++)
                {
                    Button curButt = m_roles.get(j);
                    if (j == m_selectedRoleIndex)
                    {
                        curButt.setBackgroundColor(Color.parseColor("#f7f7f7"));
                    }
                    else
                    {
                        curButt.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }

                // Choosing a role leaves the selector open and only rebuilds the user list.
                loadUsers(inflater, v);
            });
            selectorView.addView(rowView);
        }

        open_button.setOnClickListener(view -> {
            // Collapsed shows the down arrow and expanded shows the up arrow.
            m_selectorClose = !m_selectorClose;
            if (m_selectorClose)
            {
                selectorView.setVisibility(View.GONE);
                open_button.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view.getContext(), R.drawable.arrow_down), null);
            }
            else
            {
                selectorView.setVisibility(View.VISIBLE);
                open_button.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view.getContext(), R.drawable.open_filter_active_up), null);
            }
        });
    }

    /**
     * Rebuilds the list for m_selectedRole: a do-not-assign row first, then one row per user in
     * that role. The marked radio follows findUser, so a cached choice for this role, or an
     * assignee shared by all forms, is marked; when findUser returns null the do-not-assign row is
     * marked. The header is refreshed last.
     */
    void loadUsers(LayoutInflater inflater,View v)
    {
        LinearLayout scrollView = (LinearLayout)v.findViewById(R.id.scrollListView);
        scrollView.removeAllViews();
        m_buttons.clear();

        int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        DatabaseManager pdba = Components.sharedProject().getDatabase();

        Vector<DBBase> users = pdba.find("ProjectUser", String.format(Locale.US,"project_id=%d and RoleId=%d", project_id, m_selectedRole), null);

        ProjectUser u = findUser();

        String name = getString(R.string.do_not_assign);
        ConstraintLayout rowView = (ConstraintLayout)inflater.inflate(R.layout.row_user_new, scrollView, false);
        Button userButt = (Button)rowView.findViewById(R.id.itemButton);
        userButt.setText(name);

        if (u == null)
            userButt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(v.getContext(), R.drawable.radio_on), null);
        else
            userButt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(v.getContext(), R.drawable.radio_off), null);
        m_buttons.add(userButt);
        // Clearing still stores 0 in the cache, so OK writes an empty value for this field on
        // every form.
        userButt.setOnClickListener(view -> {
            loadUser(v, null);
            assignedUser(null);

            for (int i = 0; i < m_buttons.size(); i++)
            {
                Button curButt = m_buttons.get(i);
                if (i == 0)
                {
                    curButt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view.getContext(), R.drawable.radio_on), null);
                }
                else
                {
                    curButt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view.getContext(), R.drawable.radio_off), null);
                }
            }
        });
        scrollView.addView(rowView);

        for (int i = 0; i < users.size(); i++)
        {
            ProjectUser user = (ProjectUser)users.get(i);
            name = user.getStringValue("FullName");
            rowView = (ConstraintLayout)inflater.inflate(R.layout.row_user_new, scrollView, false);
            userButt = (Button)rowView.findViewById(R.id.itemButton);
            userButt.setText(name);
            // Rows are matched to the current assignee by UserIntId.
            if (u != null && (user.getIntValue("UserIntId") == u.getIntValue("UserIntId")))
                userButt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(v.getContext(), R.drawable.radio_on), null);
            else
                userButt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(v.getContext(), R.drawable.radio_off), null);
            m_buttons.add(userButt);
            // button 0 is the "do not assign" row
            final int index = i + 1;
            userButt.setOnClickListener(view -> {
                loadUser(v,user);
                assignedUser(user);

                // index is the loop position plus one for the do-not-assign row, so it matches
                // positions in m_buttons.
                for (int j = 0; j < m_buttons.size(); j++)
                {
                    Button curButt = m_buttons.get(j);
                    if (j == index)
                    {
                        curButt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view.getContext(), R.drawable.radio_on), null);
                    }
                    else
                    {
                        curButt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view.getContext(), R.drawable.radio_off), null);
                    }
                }

            });

            scrollView.addView(rowView);
        }

        loadUser(v, u);
    }

    /**
     * Null shows the gray avatar and the not-assigned text; otherwise the user's full name in
     * black.
     */
    void loadUser(View v, ProjectUser u)
    {
        TextView nameThreadView = (TextView)v.findViewById(R.id.nameTextView);
        ImageView avatarImage = (ImageView)v.findViewById(R.id.imageView16);

        if (u==null)
        {
            nameThreadView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.colorGrayUser));
            nameThreadView.setText(R.string.not_assigned);
            avatarImage.setImageResource(R.drawable.avatar_icon_gray);
        }
        else
        {
            nameThreadView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.colorBlack));
            avatarImage.setImageResource(R.drawable.avatar_icon);
            nameThreadView.setText(u.getStringValue("FullName"));
        }
    }

    /**
     * Returns the role's FieldName, the key used both in form values and in m_cache, looked up by
     * RoleId alone; returns an empty string when no role row matches.
     */
    String currentKey(int role_id)
    {
        DatabaseManager pdba = Components.sharedProject().getDatabase();
        Vector<DBBase> roles = pdba.find("ProjectUserRole", String.format(Locale.US,"RoleId=%d", role_id), null);
        if (!roles.isEmpty())
        {
            ProjectUserRole role = (ProjectUserRole)roles.get(0);
            return role.getStringValue("FieldName");
        }
        return "";
    }

    String currentKey()
    {
        return currentKey(m_selectedRole);
    }

    /**
     * Works out who should appear selected for the current role. A cached choice wins: it is
     * looked up among the role's users, and a cached 0 or an id not in the role gives null.
     * Without a cached choice, the forms' stored values decide.
     */
    ProjectUser findUser()
    {
        int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
        ProjectUser result = null;

        String key = currentKey();

        Integer user_id =  m_cache.get(key);

        if (user_id != null)
        {
            DatabaseManager pdba = Components.sharedProject().getDatabase();
            Vector<DBBase> users = pdba.find("ProjectUser", String.format(Locale.US,"project_id=%d and RoleId=%d and UserIntId=%d", project_id, m_selectedRole, user_id), null);
            if (!users.isEmpty())
            {
                return (ProjectUser)users.get(0);
            }
        }
        else
        {
            // the user is shown only when all selected forms share the same assignee
            if (m_form_ids != null)
            {
                for (int i = 0; i < m_form_ids.size(); i++)
                {
                    int form_id = m_form_ids.get(i);

                    DatabaseManager pdba = Components.sharedProject().getDatabase();
                    Vector<DBBase> values = pdba.find("ProjectFormValue", String.format(Locale.US,"project_id=%d and FormId=%d and Field='%s'", project_id, form_id, key), null);
                    if (!values.isEmpty())
                    {
                        ProjectFormValue val = (ProjectFormValue)values.get(0);
                        int u_id = val.getIntValue("ValueInt");

                        pdba = Components.sharedProject().getDatabase();
                        Vector<DBBase> users = pdba.find("ProjectUser", String.format(Locale.US,"project_id=%d and RoleId=%d and UserIntId=%d", project_id, m_selectedRole, u_id), null);
                        if (!users.isEmpty())
                        {
                            if (result == null)
                            {
                                result = (ProjectUser)users.get(0);
                            }
                            else
                            {
                                // Example: forms storing users 7 and 7 give user 7, while 7 and 9
                                // give null. Forms with no stored value, or whose user is not in
                                // this role, are skipped.
                                if (((ProjectUser)users.get(0)).getIntValue("UserIntId") != result.getIntValue("UserIntId"))
                                    return null;
                            }
                        }
                    }
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Saves every role key touched in this session, whatever role it belongs to.
     */
    void saveAssignInfo()
    {
        for (String key : m_cache.keySet())
        {
            saveAssignInfo(key);
        }
    }

    /**
     * For each form, reuses the stored value row for this field or creates one with project, field
     * and form set. A nonzero id sets ValueInt and is_empty 0; null or 0 stores ValueInt 0 with
     * is_empty 1. Each row gets dirty set to 1 and is saved.
     */
    void saveAssignInfo(String key)
    {
        if (m_cache.containsKey(key))
        {
            int project_id = Components.sharedProject().getUserManager().getActiveProject().getIntValue("project_id");
            Integer user_id = m_cache.get(key);

            for (int i = 0; i < m_form_ids.size(); i++)
            {
                int form_id = m_form_ids.get(i);

                ProjectFormValue val = null;

                DatabaseManager pdba = Components.sharedProject().getDatabase();
                Vector<DBBase> values = pdba.find("ProjectFormValue", String.format(Locale.US,"project_id=%d and FormId=%d and Field='%s'", project_id, form_id, key), null);
                if (!values.isEmpty())
                {
                    val = (ProjectFormValue)values.get(0);
                }
                else
                {
                    val = (ProjectFormValue)Components.sharedProject().getDatabase().addItem("ProjectFormValue");
                    val.setIntValue("project_id", project_id);
                    val.setStringValue("Field", key);
                    val.setIntValue("FormId", form_id);
                }


                if (user_id != null && user_id != 0)
                {
                    val.setIntValue("is_empty", 0);
                    val.setIntValue("ValueInt", user_id);
                }
                else
                {
                    val.setIntValue("is_empty", 1);
                    val.setIntValue("ValueInt", 0);
                }
                val.setIntValue("dirty", 1);
                val.save();
            }
        }
    }

    /**
     * Records the choice for the selected role; null is stored as 0 so the role is still written
     * on OK.
     */
    void assignedUser(ProjectUser u)
    {
        String key = currentKey();
        if (u != null)
        {
            int user_id = u.getIntValue("UserIntId");
            m_cache.put(key, user_id);
        }
        else
        {
            m_cache.put(key, 0);
        }
    }

    /**
     * Roles load first because they set m_selectedRole, which the user queries in loadUsers and
     * findUser filter on.
     */
    void loadUsersList(LayoutInflater inflater,View v)
    {
        loadRoles(inflater,v);
        loadUsers(inflater,v);
    }
}
