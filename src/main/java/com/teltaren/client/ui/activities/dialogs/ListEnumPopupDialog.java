/*
 * Shows a popup list of choices in a borderless dialog placed near an owner view. The caller fills
 * rows with addStringValue, addNull or setItems, then sets the type, value and delegate. It then
 * calls setOwnerView, which stores the window offsets and width. onCreateView reads those fields,
 * so setOwnerView must run first. onCreateView also picks a layout and a row builder by type. Each
 * row click records state and calls dismissAfterDelay, which closes the dialog and passes m_iValue
 * and the clicked bundle to the delegate. The status type also reads and saves the active
 * project's status filter.
 */
package com.teltaren.client.ui.activities.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.ui.activities.dialogs.base.BaseDialog;
import com.teltaren.client.util.Models;
import com.teltaren.client.util.ViewUtilKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ListEnumPopupDialog extends BaseDialog {

    /**
     * Row height in dp. It is multiplied by the screen density to get pixels, so at density 2 a
     * row is 74 px.
     */
    public static final int ITEM_HEIGHT = 37;
    /**
     * Type codes that onCreateView uses to choose a layout and row builder, and that setOwnerView
     * uses to choose width and position.
     */
    public static final int LIST_POPUP_TYPE_PHOTO = 2;
    public static final int LIST_POPUP_TYPE_PERIOD = 0;
    public static final int LIST_POPUP_TYPE_LIST = 3;
    public static final int LIST_POPUP_TYPE_LIST2 = 9;
    public static final int LIST_POPUP_TYPE_LIST_CENTRAL = 10;
    public static final int LIST_POPUP_TYPE_LIST3 = 11;
    public static final int LIST_POPUP_TYPE_RMENU = 4;
    public static final int LIST_POPUP_TYPE_STATUS = 1;
    public static final int LIST_POPUP_TYPE_STATUS_M = 7;
    public static final int LIST_POPUP_TYPE_TASK_STATUS = 5;
    public static final int LIST_POPUP_TYPE_PAGE_MENU = 6;
    public static final int LIST_POPUP_TYPE_TASK_TYPES = 8;

    /**
     * Window offsets in pixels from the top-start corner. setOwnerView sets them and onCreateView
     * applies them to the window attributes.
     */
    int m_top = 0;
    int m_left = 0;
    /**
     * Width in pixels given to the body layout by each row builder. It stays 0 unless setOwnerView
     * ran.
     */
    int m_width = 0;
    int m_type = LIST_POPUP_TYPE_PERIOD;
    /**
     * Caller-supplied rows, each with "name" and optionally "id", "active" and "error". Only
     * initPeriods and setValue(int) read them; the status, photo and task-type builders make their
     * own lists.
     */
    ArrayList<Bundle> m_items = null;
    ListValuesPopupResult m_delegate = null;
    boolean isAutoDismissAfterClick = true;
    /**
     * Bundle of the last clicked row, passed to the delegate. Status rows never set it, so from a
     * fresh dialog the delegate gets null for them.
     */
    Bundle m_activeBundle = null;
    /**
     * Row name shown in red by initPeriods, matched ignoring case.
     */
    String m_value = null;
    /**
     * Selected id or index passed to the delegate. initPhotos and initTaskTypes use it for the
     * initial radio state; only task-type clicks change it.
     */
    int m_iValue = 0;

    private static final String TAG = ListEnumPopupDialog.class.getName();

    /**
     * Creates the list lazily. Rows added here have no "active" or "error" key, so initPeriods
     * keeps them enabled with the default color.
     */
    public void addStringValue(int value, String text) {
        if ( m_items == null )
            m_items = new ArrayList<Bundle>();

        Bundle bundle = new Bundle();
        bundle.putString("name", text);
        bundle.putInt("id", value);
        m_items.add(bundle);
    }

    /**
     * The placeholder row has no "id". Because setValue(int) reads ids with a default of 0,
     * setValue(0) matches whichever comes first: this row or a row whose id is 0.
     */
    public void addNull() {
        if ( m_items == null )
            m_items = new ArrayList<Bundle>();

        Bundle bundle = new Bundle();
        bundle.putString("name", "< значение не задано >");
        m_items.add(bundle);
    }

    /**
     * active and isError are unboxed by putBoolean, so both must be non-null.
     */
    public void addStringValue(int value, String text, Boolean active, Boolean isError) {
        if ( m_items == null )
            m_items = new ArrayList<Bundle>();

        Bundle bundle = new Bundle();
        bundle.putString("name", text);
        bundle.putInt("id", value);
        bundle.putBoolean("active",active);
        bundle.putBoolean("error",isError);
        m_items.add(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View contentView = null;

        // Window styling happens here, while the dialog has no content yet, because requestFeature
        // must come before content is set.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            getDialog().setCanceledOnTouchOutside(true);

            Window window = getDialog().getWindow();
            // With TOP|START gravity, wlp.x and wlp.y act as offsets from the top-start corner,
            // which is how m_left and m_top position the popup.
            window.setGravity(Gravity.TOP | Gravity.START);
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.y = m_top;
            wlp.x = m_left;
            window.setAttributes(wlp);

        }

        // Task types get their own builder. Page and right menus use the third layout with
        // initPeriods. All list and period types use initPeriods, the status types use initStatus,
        // and photo uses initPhotos. Any other type leaves contentView null.
        if ( m_type == LIST_POPUP_TYPE_TASK_TYPES ) {

            contentView = inflater.inflate(R.layout.popup_list_values2, container, false);
            if (contentView != null) initTaskTypes(inflater, contentView);

        } else if (m_type == LIST_POPUP_TYPE_PAGE_MENU ||
                m_type == LIST_POPUP_TYPE_RMENU ) {

            contentView = inflater.inflate(R.layout.popup_list_values3, container, false);
            if (contentView != null) initPeriods(inflater, contentView);

        } else if ( m_type == LIST_POPUP_TYPE_LIST2 ||
                m_type == LIST_POPUP_TYPE_LIST_CENTRAL ) {
            contentView = inflater.inflate(R.layout.popup_list_values2, container, false);
            if (contentView != null) initPeriods(inflater, contentView);
        } else if (m_type == LIST_POPUP_TYPE_LIST) {
            contentView = inflater.inflate(R.layout.popup_list_values2, container, false);
            if (contentView != null) initPeriods(inflater, contentView);
        } else if (m_type == LIST_POPUP_TYPE_PERIOD ||
        m_type == LIST_POPUP_TYPE_LIST3 ) {

            contentView = inflater.inflate(R.layout.popup_list_values2, container, false);
            if (contentView != null) initPeriods(inflater, contentView);

        } else if (m_type == LIST_POPUP_TYPE_STATUS ||
                m_type == LIST_POPUP_TYPE_TASK_STATUS ||
                m_type == LIST_POPUP_TYPE_STATUS_M) {

            contentView = inflater.inflate(R.layout.popup_list_values2, container, false);
            if (contentView != null) initStatus(inflater, contentView);

        } else if (m_type == LIST_POPUP_TYPE_PHOTO) {

            contentView = inflater.inflate(R.layout.popup_list_values2, container, false);
            if (contentView != null) initPhotos(inflater, contentView);
        }

        // Null when the type matched no branch.
        return contentView;
    }

    /****
     *
     * Methods
     *
     ****/

    public void setType(int type) {
        m_type = type;
    }

    /**
     * Also copies the name of the first row whose id equals iValue into m_value, so that row is
     * highlighted. For example, with rows (5, "A") and (7, "B"), setValue(7) sets m_value to "B".
     * With no match, m_value keeps its earlier value.
     */
    public void setValue(int iValue) {
        m_iValue = iValue;

        if (m_items == null) return;

        for (int i = 0; i < m_items.size(); i++) {
            Bundle bundle = m_items.get(i);
            int id = bundle.getInt("id", 0);
            if (id == iValue) {
               setValue(bundle.getString("name"));
               break;
            }
        }
    }
    public void setValue(String value) {
        m_value = value;
    }

    /**
     * contentView is dereferenced, so it must be non-null when ownerView is set. Its measured
     * height is 0 if it was never measured, which makes sdiff the full screen height.
     */
    public void setOwnerView(View ownerView, View contentView) {

        if ( ownerView == null ) return;

        float dpr = OApplication.getAppContext().getResources().getDisplayMetrics().density;

        // screen metrics
        DisplayMetrics metrics = OApplication.getAppContext().getResources().getDisplayMetrics();
        int swidth   = metrics.widthPixels;  // screen width
        int sheight  = metrics.heightPixels; // screen height

        // screen height not covered by the content view
        int h = contentView.getMeasuredHeight();
        int sdiff = sheight - h;

        // coordinates of owner view
        int [] int_array_for_coordinates = new int [2];
        // Coordinates are relative to the owner's window, not the screen.
        ownerView.getLocationInWindow(int_array_for_coordinates);
        int x = int_array_for_coordinates[0];
        int y = int_array_for_coordinates[1] ;

        int w = ownerView.getWidth();
        int h2 = ownerView.getHeight();
        int w2 = ownerView.getWidth();

        // Widths that follow the owner are never narrower than 200 dp.
        if (w2 < ViewUtilKt.getDpToPx(200)) w2 = ViewUtilKt.getDpToPx(200);

         // Menu and LIST2 are right-aligned with a 20 dp margin. For example, at density 2 on a
         // 1080 px screen, a menu is 400 px wide with m_left = 1080 - 400 - 40 = 640.
         if ( m_type == LIST_POPUP_TYPE_RMENU ) {

            m_width = (int)(200 * dpr);
            m_left = swidth - m_width - (int)(20 * dpr);

        } else if (m_type == LIST_POPUP_TYPE_LIST2) {
            m_width = (int)(250 * dpr);
            m_left = swidth - m_width - (int)(20 * dpr);
        } else if (m_type == LIST_POPUP_TYPE_LIST_CENTRAL) {
             m_width = (int)(250 * dpr);
             m_left = (swidth - m_width) / 2;
         } else if (m_type == LIST_POPUP_TYPE_LIST) {
             m_width = w2;
             m_left = x + w / 2 - m_width / 2;
         } else {

            // The default case is left-aligned with the owner.
            m_width = w2;
            m_left = x;

            float minWidth = 100 * dpr;
            if (m_width < minWidth) m_width = (int)minWidth;

        }

        // The page menu is placed above the owner by the full height of its rows. This
        // dereferences m_items, so the items must be set before this call.
        if (m_type == LIST_POPUP_TYPE_PAGE_MENU ) {

            // display on top frame
            m_top = y - (int)( m_items.size() * ITEM_HEIGHT * dpr) - sdiff;

        } else if ( m_type == LIST_POPUP_TYPE_LIST ) {

            // A fixed 20 px below the owner's top edge, not density-scaled.
            m_top = y + 20;

        } else if (m_type == LIST_POPUP_TYPE_LIST2) {

            // Just below the owner's bottom edge, shifted up by the screen height the content view
            // does not cover.
            m_top = y + h2 - sdiff;

        } else if (m_type == LIST_POPUP_TYPE_LIST3) {

            // A fixed 130 px is subtracted, not density-scaled.
            m_top = y + h2 - 130;

        } else if (m_type == LIST_POPUP_TYPE_LIST_CENTRAL) {
            // Centered vertically. If all rows together are taller than the screen, it counts the
            // rows that fit in the measured content height minus 74 dp and centers that many.
            // Otherwise it centers the full list: 10 rows at density 2 on a 2000 px screen give
            // (2000 - 740) / 2 = 630.
            int h1 = contentView.getMeasuredHeight();
            int h2_1 = (int)(m_items.size() * ITEM_HEIGHT * dpr);
            if (h2_1 > sheight) {
                int itemHeight = (int) (dpr * ITEM_HEIGHT);
                int num = (h1 - (int)(74 * dpr)) / itemHeight;
                m_top = (int) ((sheight - itemHeight * num) / 2.0);
            } else {
                m_top = (int) ((sheight - h2_1) / 2.0);
            }
        } else {

            m_top = y + h2 - sdiff;
        }
    }

    public void setItems(ArrayList<Bundle> items) {
        m_items = items;
    }

    public void autoDismissAfterClick(boolean autoDismissAfterClick) {
        isAutoDismissAfterClick = autoDismissAfterClick;
    }

    /**
     * Returns 0 when no items were added.
     */
    public int getItemsCount() {
        int cnt = 0;
        if (m_items != null) cnt = m_items.size();
        return cnt;
    }

    public void setDelegate(ListValuesPopupResult delegate) {
        m_delegate = delegate;
    }

    /**
     * Any exception from dismiss() is logged instead of propagating out of the dismiss callback.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            dismiss();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Waits 200 ms, then closes the dialog and calls the delegate. The delegate must be set before
     * any row is clicked. Handler() binds to the calling thread's looper, which for click
     * listeners is the main thread.
     */
    void dismissAfterDelay() {

        new Handler().postDelayed(() -> {
            dismiss();
            m_delegate.OnResult(m_iValue, m_activeBundle);
        }, 200);
    }

    /**
     * Builds one row per m_items entry, which means an empty or null list gives zero rows and zero
     * height.
     */
    void initPeriods(LayoutInflater inflater, View contentView) {

        float dpr = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        LinearLayout bodyLayout = contentView.findViewById(R.id.bodyLinearLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bodyLayout.getLayoutParams();
        int n = 0;
        if (m_items != null) n = m_items.size();

        LinearLayout itemsLayout = bodyLayout.findViewById(R.id.itemsLinearLayout);

        for (int i = 0; i < n; i++) {
            Bundle bundle = m_items.get(i);
            LinearLayout args = (LinearLayout) inflater.inflate(R.layout.row_item, itemsLayout, false);
            TextView btn_text = args.findViewById(R.id.serverButton);
            btn_text.setText(bundle.getString("name"));
            // Rows flagged "error" turn red. Rows with "active" false turn gray and are disabled;
            // this check runs after the error check, so gray wins.
            if (bundle.get("error") != null){
                boolean error = bundle.getBoolean("error");
                if (error){
                    btn_text.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRed));
                }
            }
            if (bundle.get("active") != null){
                boolean active = bundle.getBoolean("active");
                if (!active){
                    btn_text.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorGrayLight));
                    btn_text.setEnabled(false);
                }
            }

            if (m_type == LIST_POPUP_TYPE_PAGE_MENU)
                btn_text.setGravity(Gravity.CENTER);
            // The current value is drawn red last, overriding gray even on a disabled row.
            if (m_value != null && m_value.equalsIgnoreCase(bundle.getString("name")))
                btn_text.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorRed));

            // A click keeps m_iValue unchanged, so the delegate finds the chosen row's id and name
            // in the bundle.
            btn_text.setOnClickListener(v -> {
                m_activeBundle = bundle;
                dismissAfterDelay();
            });

            itemsLayout.addView(args);
        }

        WindowManager wm = requireActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int windowHeight = size.y;
        // Counted in rows and converted to pixels below.
        int popupHeight = n;

        int itemHeightPx = (int) (ITEM_HEIGHT * dpr);

        // items plus two rows of padding must fit into the window
        if ((popupHeight + 2) * itemHeightPx > windowHeight) {
            popupHeight = windowHeight / itemHeightPx;
        }

        double len = 0.6;

        int height = (int)(OApplication.getAppContext().getResources().getDisplayMetrics().heightPixels * len);

        // The height is also capped at 60% of the screen. In the example above, min(1200, 27 * 74
        // = 1998) = 1200, while 5 items give 370.
        params.height = Math.min(height, itemHeightPx * popupHeight);
        params.width = m_width;
        bodyLayout.setLayoutParams(params);
    }

    /**
     * Three maps, each holding a localized name and an index from 0 to 2, in the same order as the
     * rows built by initTaskTypes.
     */
    public static ArrayList<HashMap<String, Object>> tasktypes() {
        ArrayList<HashMap<String, Object>> tasktypes = new ArrayList<>();

        HashMap<String, Object> tasktypes1 = new HashMap<>();
        tasktypes1.put("name", OApplication.getAppContext().getString(R.string.supplied_by_me));
        tasktypes1.put("index", 0);
        tasktypes.add(tasktypes1);

        HashMap<String, Object> tasktypes2 = new HashMap<>();
        tasktypes2.put("name", OApplication.getAppContext().getString(R.string.assigned_to_me));
        tasktypes2.put("index", 1);
        tasktypes.add(tasktypes2);

        HashMap<String, Object> tasktypes3 = new HashMap<>();
        tasktypes3.put("name", OApplication.getAppContext().getString(R.string.my_subordinates));
        tasktypes3.put("index", 2);
        tasktypes.add(tasktypes3);

        return tasktypes;
    }

    /**
     * Rows come from the active project's allowed statuses, with an "all statuses" row with id 0
     * put first. Without an active project the list is empty and the height is 0.
     */
    void initStatus(LayoutInflater inflater, View contentView) {

        float dpr = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        LinearLayout bodyLayout = contentView.findViewById(R.id.bodyLinearLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bodyLayout.getLayoutParams();
        ArrayList<Bundle> items = new ArrayList<>();
        Project project = Components.sharedProject().getUserManager().getActiveProject();

        if (project != null) {

            List<Models.StatusFilterItem> statuses = Components.sharedProject().getDatabase().getAllowStatus(project);

            // When a filter is stored, the "all" row is checked only if every status is checked.
            // The loop leaves all true only when the list is non-empty and no value is false. With
            // no stored filter, the "all" row is checked.
            if (!project.getStringValue("selectedStatus").isEmpty()) {
                boolean all = false;
                for (Models.StatusFilterItem status : statuses) {
                    if (!status.getValue()) {
                        all = false;
                        break;
                    }
                    all = true;
                }
                statuses.add(0,new Models.StatusFilterItem(0, "Все статусы", all));
            } else {
                statuses.add(0,new Models.StatusFilterItem(0, "Все статусы", true));
            }

            for (Models.StatusFilterItem status : statuses) {
                Bundle bundle = new Bundle();
                bundle.putString("name", status.getName());
                bundle.putBoolean("value", status.getValue());
                bundle.putInt("id", status.getId());
                items.add(bundle);
            }
        }

        int n = items.size();
        int itemsTop = 0;
        LinearLayout itemsLayout = bodyLayout.findViewById(R.id.itemsLinearLayout);

        for (int i = 0; i < n; i++) {
            final Bundle bundle = items.get(i);
            final LinearLayout args = (LinearLayout) inflater.inflate(R.layout.row_select_item, itemsLayout, false);
            final boolean value = bundle.getBoolean("value");
            TextView btn_text = args.findViewById(R.id.serverButton);
            final int pos = i;
            final TextView btn_txt = btn_text;
            final ArrayList<Bundle> mydata = items;
            Drawable cb = value ? ContextCompat.getDrawable(contentView.getContext(), R.drawable.checked) :
                    ContextCompat.getDrawable(contentView.getContext(), R.drawable.unchecked);
            btn_text.setCompoundDrawablesWithIntrinsicBounds(cb, null, null, null);
            btn_text.setText(bundle.getString("name"));
            // A click flips this row's flag in its bundle, saves the resulting filter to the
            // project, redraws this row's checkbox, then dismisses.
            btn_text.setOnClickListener(v -> {

                    Log.d("myLogs", "STATUS_CLICK!");

                    boolean value1 = bundle.getBoolean("value");
                    value1 = !value1;
                    bundle.putBoolean("value", value1);
                    Project project1 = Components.sharedProject().getUserManager().getActiveProject();

                    // Row 0 clears the filter whether it was just checked or unchecked.
                    if (pos == 0) {
                        // нажали - все статусы
                        Log.d("myLogs", "Выбрали_все_статусы");
                        if (project1 != null) {
                            project1.setStringValue("selectedStatus", "");
                            project1.setIntValue("current_show_statuses", 0);
                            project1.save();

                        }

                    } else {

                        // Collects the ids of the checked rows after row 0 as "id;" pairs in list
                        // order. For example, checked ids 2 and 4 give "2;4;".
                        StringBuilder selectedStatusNew = new StringBuilder();

                        for (Bundle b : mydata) {
                            if (b != mydata.get(0) && b.getBoolean("value")) {
                                selectedStatusNew.append(b.getInt("id") + ";");
                            }
                        }

                        Log.d("myLogs", "selectedStatusNew_" + selectedStatusNew);

                        if (project1 != null) {

                            String roleShow;
                            // The string comparison is exact, so it matches the role's default set
                            // only when the checked ids appear in exactly that order. For example,
                            // role 6 with 1, 4 and 9 checked gives "1;4;9;", which is stored as no
                            // filter.
                            if (project1.getIntValue("roleId") == 6) {
                                roleShow = "1;4;9;";
                            } else {
                                roleShow = "1;2;3;4;7;8;";
                            }

                            if (!selectedStatusNew.toString().equals(roleShow) && !selectedStatusNew.toString().isEmpty()) {
                                project1.setStringValue("selectedStatus", selectedStatusNew.toString());
                                project1.setIntValue("current_show_statuses", 1);
                            } else { //выбрали все - можно не передавать
                                project1.setStringValue("selectedStatus", "");
                                project1.setIntValue("current_show_statuses", 0);
                            }

                            project1.save();

                        }
                    }

                    Drawable cb1 = value1 ? ContextCompat.getDrawable(contentView.getContext(), R.drawable.checked) :
                            ContextCompat.getDrawable(contentView.getContext(), R.drawable.unchecked);
                    btn_txt.setCompoundDrawablesWithIntrinsicBounds(cb1, null, null, null);
                    dismissAfterDelay();
            });

            itemsLayout.addView(args);
            // Set to the full height of n rows on each pass. An empty list never enters the loop,
            // which leaves the height at 0.
            itemsTop = (int) (ITEM_HEIGHT * dpr) * n;
        }

        params.height = itemsTop;
        params.width = m_width;
        bodyLayout.setLayoutParams(params);
    }

    /**
     * Three fixed radio rows with indexes 0 to 2. The initial selection follows m_iValue, and any
     * other value leaves all three off.
     */
    void initPhotos(LayoutInflater inflater, View contentView) {
        float dpr = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        LinearLayout bodyLayout = contentView.findViewById(R.id.bodyLinearLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bodyLayout.getLayoutParams();
        ArrayList<Bundle> items = new ArrayList<>();

        Bundle bundle1 = new Bundle();
        bundle1.putString("name", "Все анкеты");
        bundle1.putBoolean("value", m_iValue == 0);
        bundle1.putInt("index", 0);
        items.add(bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putString("name", "С фото");
        bundle2.putBoolean("value", m_iValue == 1);
        bundle2.putInt("index", 1);
        items.add(bundle2);

        Bundle bundle3 = new Bundle();
        bundle3.putString("name", "Без фото");
        bundle3.putBoolean("value", m_iValue == 2);
        bundle3.putInt("index", 2);
        items.add(bundle3);

        Vector<TextView> menu = new Vector<>();

        int n = items.size();
        int itemsTop = 0;
        LinearLayout itemsLayout = bodyLayout.findViewById(R.id.itemsLinearLayout);

        for (int i = 0; i < n; i++) {

            final Bundle bundle = items.get(i);
            final LinearLayout args = (LinearLayout) inflater.inflate(R.layout.row_select_item, itemsLayout, false);
            final boolean value = bundle.getBoolean("value");
            final TextView btn_text = args.findViewById(R.id.serverButton);
            menu.add(btn_text);
            Drawable cb = value ? ContextCompat.getDrawable(contentView.getContext(), R.drawable.radio_on) :
                    ContextCompat.getDrawable(contentView.getContext(), R.drawable.radio_off);
            btn_text.setCompoundDrawablesWithIntrinsicBounds(cb, null, null, null);
            btn_text.setText(bundle.getString("name"));
            final int pos = i;
            btn_text.setOnClickListener(v -> {

                m_activeBundle = bundle;

                // Selecting an unselected row turns it on and turns every other row off, updating
                // both the drawables and the bundles. Clicking the already selected row changes
                // nothing but still dismisses.
                if (!bundle.getBoolean("value")) {

                    bundle.putBoolean("value", true);
                    Drawable cb1 = ContextCompat.getDrawable(contentView.getContext(), R.drawable.radio_on);
                    btn_text.setCompoundDrawablesWithIntrinsicBounds(cb1, null, null, null);

                    for (int j = 0; j < menu.size(); j++) {
                        if (pos == j) continue;
                        TextView other = menu.get(j);
                        Drawable cb2 = ContextCompat.getDrawable(contentView.getContext(), R.drawable.radio_off);
                        other.setCompoundDrawablesWithIntrinsicBounds(cb2, null, null, null);
                        Bundle b = items.get(j);
                        b.putBoolean("value", false);
                    }
                }

                // m_iValue is not updated here, so the caller reads the chosen "index" from the
                // bundle.
                dismissAfterDelay();
            });

            itemsLayout.addView(args);
            itemsTop = (int) (ITEM_HEIGHT * dpr) * n;
        }

        params.height = itemsTop;
        params.width = m_width;
        bodyLayout.setLayoutParams(params);
    }

    /**
     * Three fixed radio rows with indexes 0 to 2, with the initial selection taken from m_iValue.
     */
    void initTaskTypes(LayoutInflater inflater, View contentView) {
        float dpr = OApplication.getAppContext().getResources().getDisplayMetrics().density;
        LinearLayout bodyLayout = contentView.findViewById(R.id.bodyLinearLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bodyLayout.getLayoutParams();
        ArrayList<Bundle> items = new ArrayList<>();

        Bundle bundle10 = new Bundle();
        bundle10.putString("name", "Поставлены мною");
        bundle10.putInt("index", 0);
        items.add(bundle10);

        Bundle bundle11 = new Bundle();
        bundle11.putString("name", "Поставленные мне");
        bundle11.putInt("index", 1);
        items.add(bundle11);

        Bundle bundle12 = new Bundle();
        bundle12.putString("name", "Моих подчиненных");
        bundle12.putInt("index", 2);
        items.add(bundle12);

        Vector<TextView> menu = new Vector<>();

        int n = items.size();
        int itemsTop = 0;
        LinearLayout itemsLayout = bodyLayout.findViewById(R.id.itemsLinearLayout);

        for (int i = 0; i < n; i++) {

            final Bundle bundle = items.get(i);
            final LinearLayout args = (LinearLayout) inflater.inflate(R.layout.row_select_item, itemsLayout, false);
            final TextView btn_text = args.findViewById(R.id.serverButton);
            menu.add(btn_text);
            Drawable cb = m_iValue == i ? ContextCompat.getDrawable(contentView.getContext(), R.drawable.radio_on) :
                    ContextCompat.getDrawable(contentView.getContext(), R.drawable.radio_off);
            btn_text.setCompoundDrawablesWithIntrinsicBounds(cb, null, null, null);
            btn_text.setText(bundle.getString("name"));
            final int pos = i;
            // Here the click does update m_iValue, so the delegate receives the new index
            // directly. All radios are then redrawn so only this row is on.
            btn_text.setOnClickListener(v -> {

                m_activeBundle = bundle;
                m_iValue = pos;

                for (int j = 0; j < menu.size(); j++) {
                    TextView other = menu.get(j);
                    Drawable cb1 = pos == j ? ContextCompat.getDrawable(contentView.getContext(), R.drawable.radio_on) :
                            ContextCompat.getDrawable(contentView.getContext(), R.drawable.radio_off);
                    other.setCompoundDrawablesWithIntrinsicBounds(cb1, null, null, null);
                }

                dismissAfterDelay();
            });

            itemsLayout.addView(args);
            itemsTop = (int) (ITEM_HEIGHT * dpr) * n;
        }

        params.height = itemsTop;
        params.width = m_width;

        bodyLayout.setLayoutParams(params);
    }

    /**
     * Receives m_iValue and the clicked row's bundle after the popup closes. The bundle can be
     * null for the status type.
     */
    public interface ListValuesPopupResult {
        void OnResult(int ivsalue, Bundle object);
    }

    /**
     * Any exception from showing is logged and the dialog is simply not shown. An
     * IllegalStateException, such as showing after the state is saved, is logged a second time at
     * debug level.
     */
    @Override
    public void show(@NonNull final FragmentManager manager, final String tag) {
        try {
            super.show(manager, tag);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if(e instanceof IllegalStateException){
                Log.d("myLogs","ListEnumPopupDialog.show_"+e.getMessage());
            }
        }
    }
}
