/*
 * Lets the user pick one of the project's fillable form fields, then a value for it, and saves
 * that value for the forms whose ids were passed in. m_selectValueMode selects between two modes:
 * a field list built from the form manager's fill values, and a value list backed by a
 * FieldsAdapter over the chosen field. updateControls switches the caption, the select button and
 * the visible list between those modes. When m_filterId is positive at creation, a stored filter
 * is loaded and the dialog opens straight in value mode. In that case setForm_ids must come before
 * the view is created, because loadFilterData reaches loadValues during onCreateView.
 */
package com.teltaren.client.ui.activities.dialogs;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.main.db.coredata.ProjectFormFilter;
import com.teltaren.client.main.project.cursors.FormCursorGenerator;
import com.teltaren.client.main.server.CommandSender;
import com.teltaren.client.ui.activities.base.BaseActivity;
import com.teltaren.client.ui.activities.dialogs.base.BaseDialog;
import com.teltaren.client.ui.activities.project.form.adapters.FieldsAdapter;

import java.util.ArrayList;
import java.util.Vector;

public class FillValueDialog extends BaseDialog {
    private static final String TAG = FillValueDialog.class.getSimpleName();

    /**
     * Called after a successful save, once the forms cache is cleared and the dialog is dismissed.
     */
    public interface FillValueDialogDelegate {
        void OnUpdateForms();
    }

    /**
     * Guards loadFields so the field buttons are inflated at most once per dialog; they stay in
     * itemsLayout while the dialog switches to value mode and back.
     */
    Boolean m_hasFields = false;
    /**
     * Id of a stored filter to restore; zero or below means none. A positive id also makes cancel
     * close the dialog outright instead of returning to the field list.
     */
    int m_filterId = -1;
    /**
     * False shows the field list; true shows the value list for m_activeFieldName together with
     * the select button.
     */
    Boolean m_selectValueMode = false;
    FillValueDialogDelegate m_delegate = null;
    LayoutInflater m_inflater = null;
    FieldsAdapter m_valuesAdapter = null;
    /**
     * The "fieldName" of the chosen field; loadValues uses it to build the value cursor and
     * saveData sends it.
     */
    String m_activeFieldName = null;
    /**
     * Values restored from a filter, as bundles with "value" and "display_value" keys; cleared
     * when cancel leaves value mode.
     */
    ArrayList<Bundle> m_selectedValues = new ArrayList<Bundle>();
    Vector<Integer> m_form_ids = null;

    public FillValueDialog() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        m_inflater = inflater;

        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        // Sizes the body as the screen minus fixed dp margins: at density 2.0 on a 1080 x 1920
        // screen the width is 1080 - 80 = 1000 px and the height 1920 - 160 = 1760 px.
        final float scale = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        View rootView = inflater.inflate(R.layout.popup_fill_value, container, false);
        LinearLayout bodyLayout = (LinearLayout) rootView.findViewById(R.id.bodyLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bodyLayout.getLayoutParams();

        DisplayMetrics metrics = OApplication.getAppContext().getResources().getDisplayMetrics();
        params.width = metrics.widthPixels - (int) (40 * scale);
        params.height = metrics.heightPixels - (int) (80 * scale);
        bodyLayout.setLayoutParams(params);

        View bt = rootView.findViewById(R.id.cancelButton);
        // Without a filter, cancel steps back one level: in value mode it returns to the field
        // list and drops restored selections, otherwise it closes. With a filter loaded it closes.
        // If getView is still null, the dialog is simply dismissed.
        bt.setOnClickListener((View.OnClickListener) view -> {
            if (m_filterId > 0) {
                dismiss();
            } else {
                if (m_selectValueMode) {
                    m_selectValueMode = false;
                    m_selectedValues.clear();
                    if (getView() != null) {
                        updateControls(getView());
                    } else {
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            }
        });

        // The select button starts hidden and disabled. updateControls shows it in value mode, but
        // only the adapter delegate or a restored filter enables it, so saving needs a picked or
        // restored value.
        Button button = (Button) rootView.findViewById(R.id.selectBt);
        button.setVisibility(View.GONE);
        button.setEnabled(false);
        button.setOnClickListener((View.OnClickListener) view -> saveData());

        // The field list is built first so that loadFilterData can switch to value mode on top of
        // it.
        loadFormParams(inflater, rootView);

        if (m_filterId > 0) {
            loadFilterData(rootView);
        }

        return rootView;
    }

    public void setDelegate(FillValueDialogDelegate delegate) {
        m_delegate = delegate;
    }

    public void setForm_ids(Vector<Integer> form_ids) {
        m_form_ids = form_ids;
    }

    /**
     * Adds one button per entry of getFillValues, labelled with its "name". Tapping a button
     * stores its "fieldName" and enters value mode; a tap while already in value mode closes the
     * dialog instead.
     */
    void loadFields(LayoutInflater inflater, LinearLayout itemsLayout) {
        if (m_hasFields == false) {
            m_hasFields = true;

            ArrayList<Bundle> items = Components.sharedProject().getFormManager().getFillValues();
            for (int i = 0; i < items.size(); i++) {
                final Bundle item = items.get(i);
                final LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.row_filter_field, itemsLayout, false);
                Button button = (Button) itemLayout.findViewById(R.id.itemButton);
                button.setText(item.getString("name"));
                button.setOnClickListener((View.OnClickListener) view -> {
                    if (m_selectValueMode == true) {
                        dismiss();
                    } else {
                        m_selectValueMode = true;
                        m_activeFieldName = item.getString("fieldName");
                        updateControls(requireView());
                    }
                });
                itemsLayout.addView(itemLayout);
            }
        }
    }

    /**
     * Sets the starting state before any field is picked: the field list in its scroll view is
     * shown and the value list is hidden.
     */
    void loadFormParams(LayoutInflater inflater, View rootView) {
        LinearLayout itemsLayout = (LinearLayout) rootView.findViewById(R.id.itemsLayout);
        ListView valuesListView = (ListView) rootView.findViewById(R.id.valuesListView);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        loadFields(inflater, itemsLayout);

        valuesListView.setVisibility(View.INVISIBLE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Applies m_selectValueMode to the view. Value mode sets the input caption, shows the select
     * button and rebuilds the value list. Field mode restores the caption, hides the button and
     * swaps the lists back. The button's enabled state is left unchanged either way.
     */
    void updateControls(View rootView) {
        TextView captionTextView = (TextView) rootView.findViewById(R.id.captionTextView);
        LinearLayout itemsLayout = (LinearLayout) rootView.findViewById(R.id.itemsLayout);

        if (m_selectValueMode == true) {
            captionTextView.setText(getString(R.string.input_value2));
            Button button = (Button) rootView.findViewById(R.id.selectBt);
            button.setVisibility(View.VISIBLE);
            loadValues(rootView);
        } else {
            captionTextView.setText(getString(R.string.select_field));
            Button button = (Button) rootView.findViewById(R.id.selectBt);
            button.setVisibility(View.GONE);

            if (m_hasFields == false) {
                m_hasFields = true;
                loadFields(m_inflater, itemsLayout);
            }

            ListView valuesListView = (ListView) rootView.findViewById(R.id.valuesListView);
            valuesListView.setVisibility(View.INVISIBLE);

            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills m_selectedValues from the stored filter. "fieldValue" and "display_value" are
     * comma-separated lists that are matched by index, and single quotes are stripped from every
     * entry. If display_value has fewer entries than fieldValue, the missing titles fall back to
     * the value itself. A value that itself contains a comma is split into several entries.
     */
    void loadFilterData(final View rootView) {
        // A missing filter leaves the dialog in field mode with nothing selected.
        ProjectFormFilter filter = Components.sharedProject().getDatabaseHelper().findFormFilterById(m_filterId);
        if (filter != null) {
            m_selectValueMode = true;
            m_activeFieldName = filter.getStringValue("fieldName");
            String fieldValue = filter.getStringValue("fieldValue");
            String fieldDisplayValue = filter.getStringValue("display_value");

            // For example, fieldValue 'a','b','c' with display_value 'A','B' yields the pairs a/A,
            // b/B and c/c.
            String[] values = fieldValue.split(",");
            String[] titles = fieldDisplayValue.split(",");
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                String title = (i < titles.length ? titles[i] : value).replace("'", "");
                value = value.replace("'", "");

                Bundle selectedValue = new Bundle();

                selectedValue.putString("value", value);
                selectedValue.putString("display_value", title);

                m_selectedValues.add(selectedValue);
            }

            updateControls(rootView);

            // updateControls only makes the select button visible, so it is enabled here to let
            // the restored selection be saved without picking again.
            Button button = (Button) rootView.findViewById(R.id.selectBt);
            button.setEnabled(true);
        }
    }

    /**
     * Each call builds a new FieldsAdapter over a fresh cursor for m_activeFieldName in the active
     * project, in editing mode and given m_form_ids, and then swaps the value list in for the
     * field list.
     */
    void loadValues(View rootView) {
        ListView valuesListView = (ListView) rootView.findViewById(R.id.valuesListView);
        valuesListView.setVisibility(View.VISIBLE);

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        scrollView.setVisibility(View.INVISIBLE);

        Cursor cursor = FormCursorGenerator.fieldCursor(Components.sharedProject().getUserManager().getActiveProject(), m_activeFieldName);
        m_valuesAdapter = new FieldsAdapter(getActivity(), cursor);
        m_valuesAdapter.setEditing(true);
        m_valuesAdapter.setActivity((BaseActivity) getActivity());
        m_valuesAdapter.setForm_ids(m_form_ids);

        // The adapter calls this to enable the select button; requireView throws if the dialog's
        // view is gone by then.
        m_valuesAdapter.setDelegate(() -> {
            Button button = (Button) requireView().findViewById(R.id.selectBt);
            button.setEnabled(true);
        });

        valuesListView.setAdapter(m_valuesAdapter);
    }

    /**
     * Shows a busy indicator, then sends the project id, the form ids and the active field name in
     * the background; only the success callback closes the dialog.
     */
    void saveData() {
        showActivityIndicatorDialog();
        Project activeProject = Components.sharedProject().getUserManager().getActiveProject();
        int project_id = activeProject.getIntValue("project_id");

        Components.sharedProject().getFormManager().saveFieldValueInBackground(project_id, m_form_ids, m_activeFieldName, new CommandSender.Result() {
            public void OnResult(Object result) throws Exception {
                // The forms cache is cleared before the delegate is notified, so the delegate runs
                // after the cache is emptied.
                Components.sharedProject().getFormManager().clearForms();

                hideActivityIndicatorDialog();
                dismiss();

                if (m_delegate != null)
                    m_delegate.OnUpdateForms();
            }

            public void OnError(final Exception e) {
                // On failure the dialog stays open in value mode, so the user can read the alert
                // and press select again.
                hideActivityIndicatorDialog();
                Log.e(TAG, e.getMessage(), e);
                showAlert(getString(R.string.error), e.getLocalizedMessage(), "ОК", null);
                AppLog.writeErrorToLog(e);
            }
        });
    }
}
