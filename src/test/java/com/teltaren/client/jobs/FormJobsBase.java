package com.teltaren.client.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltaren.client.AppTestBase;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.ui.activities.project.forms.ProjectFormsActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Shared steps of the forms job tests: reaching a project's forms list, tapping texts and rows, the stored forms. */
abstract class FormJobsBase extends AppTestBase {

    /** Logs in and opens the forms list of a project (managers reach it through the side menu). */
    static Activity openForms(String user, String password, int projectId) throws Exception {
        // Column 11 of the projects cursor holds the project id as text.
        Activity projects = login(user, password);
        tapRow(projects.findViewById(R.id.projectsListView), 11, String.valueOf(projectId));
        Activity next = followNext(10000);
        // A merchandiser lands on the forms list directly; any other screen is treated as a
        // manager's project screen, whose right menu leads to the forms.
        if (!(next instanceof ProjectFormsActivity)) {
            next.findViewById(R.id.rightMenuButton).performClick();
            next.findViewById(R.id.projectFormsButton).performClick();
            next = followNext(10000);
        }
        return next;
    }

    /** The device's location switched on with both providers, as the app asks the user to keep it. */
    static void locationOn() {
        // Both providers are switched on as well as location itself, so neither GPS nor network
        // reads as off.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Clicks the shown clickable text (a dialog's first, then the screen's). */
    static void tap(Activity activity, String text) throws InterruptedException {
        View[] view = new View[1];
        // The view comes back through a one-element array because the lambda cannot assign a
        // local. The text gets up to 3 s to appear, since dialogs can show a little after the
        // click that opens them.
        idleUntil(() -> (view[0] = find(activity, text)) != null, 3000);
        // The message lists every shown text, so a wrong or changed label is plain in the failure.
        if (view[0] == null) throw new AssertionError("no \"" + text + "\" to tap on " + texts(activity));
        view[0].performClick();
        // A condition that is never true just runs the main looper for 300 ms, letting the click's
        // effects settle before the next step.
        idleUntil(() -> false, 300);
    }

    private static View find(Activity activity, String text) {
        // Dialogs are searched before the screen, so a dialog's button wins over a view with the
        // same label behind it.
        for (Dialog d : dialogs(activity)) {
            View view = find(d.getWindow().getDecorView(), text);
            if (view != null) return view;
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // Only a shown, enabled TextView with a click listener matches; a plain label with the
        // same text is passed over. The search is depth-first and the first match wins.
        if (v instanceof TextView && v.isShown() && v.isEnabled() && v.hasOnClickListeners() && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the row of a cursor list whose column holds the text. */
    static void tapRow(ListView list, int column, String text) throws InterruptedException {
        // The click goes by adapter position, so the row does not have to be on screen.
        shadowOf(list).performItemClick(position(list, column, text));
        idleUntil(() -> false, 300);
    }

    /** The view of the row whose cursor column holds the text, scrolled into sight. */
    static View row(ListView list, int column, String text) throws InterruptedException {
        int position = position(list, column, text);
        // ListView keeps child views only for visible rows. The row is scrolled into sight first,
        // and its child index is the position minus the first visible one: position 30 with 25
        // first gives child 5.
        list.setSelection(position);
        idleUntil(() -> false, 200);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The form ids of a forms list, in its order. */
    static List<String> formIds(ListView list) {
        List<String> ids = new ArrayList<>();
        // Column 1 of the forms cursor holds the form id.
        for (int i = 0; i < list.getCount(); i++) ids.add(((Cursor) list.getItemAtPosition(i)).getString(1));
        return ids;
    }

    static int position(ListView list, int column, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // This throws instead of returning -1, so a missing row fails with its text and is
            // never clicked blindly.
            if (text.equals(((Cursor) list.getAdapter().getItem(i)).getString(column))) return i;
        }
        throw new AssertionError("no row " + text);
    }

    /** Opens form 902 of project 14 from the merchandiser's forms list and fills in its two fields. */
    static Activity fillPromoForm(Activity forms) throws Exception {
        tapRow(forms.findViewById(R.id.anketsListView), 1, "902");
        tap(forms, "Открыть");
        Activity form = followNext(10000);
        ListView fields = form.findViewById(R.id.fieldsListView);
        // The fields load in the background, so this allows up to 20 s.
        idleUntil(() -> fields.getCount() > 0, 20000);
        // The yes/no field takes its answer from a choice opened by a row click; the number field
        // is typed into directly.
        row(fields, 1, "Стойка установлена").performClick();
        tap(form, "Да");
        ((EditText) row(fields, 1, "Число покупателей у стойки").findViewById(R.id.valueEditText)).setText("21");
        return form;
    }

    static DBBase localForm(int formId) {
        Vector<DBBase> forms = Components.sharedProject().getDatabase().find("ProjectForm", "FormId=?", new String[]{String.valueOf(formId)});
        // Returns the first matching row, or null when the form is not stored locally.
        return forms.isEmpty() ? null : forms.get(0);
    }

    static DBBase localValue(int formId, String field) {
        Vector<DBBase> values = Components.sharedProject().getDatabase().find("ProjectFormValue", "FormId=? and Field=?",
                new String[]{String.valueOf(formId), field});
        return values.isEmpty() ? null : values.get(0);
    }

    static JsonObject serverProject(int projectId) {
        // This is the backend's live state, not a copy: changes made to the returned object alter
        // what the server serves next.
        for (JsonElement p : backend().state().getAsJsonArray("projects")) {
            if (p.getAsJsonObject().get("Id").getAsInt() == projectId) return p.getAsJsonObject();
        }
        throw new AssertionError("no project " + projectId);
    }

    static JsonObject serverForm(int projectId, int formId) {
        for (JsonElement f : serverProject(projectId).getAsJsonArray("Forms")) {
            if (f.getAsJsonObject().get("FormId").getAsInt() == formId) return f.getAsJsonObject();
        }
        // Returns null rather than failing, so tests can assert that a form is gone.
        return null;
    }
}
