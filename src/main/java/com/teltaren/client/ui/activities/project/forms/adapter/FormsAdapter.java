/*
 * Binds each row of a forms cursor to the table_row_form layout. Columns 1 to 4 give the form id,
 * name, status id and assigned flag; optional ShortName and ButtonStatus columns replace the
 * status label and turn off taps. Ids of tapped forms are kept in m_selectedItems, which the click
 * handlers change and bindView reads, so the checked look is redrawn whenever a recycled view is
 * bound again. Call setIsMerchandiser and setDelegate before rows are bound and tapped, because
 * bindView reads the flag and the click handlers call the delegate without a null check.
 */
package com.teltaren.client.ui.activities.project.forms.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.Components;
import com.teltaren.client.main.db.coredata.Project;
import com.teltaren.client.ui.components.MultiColorCircleView;

import java.util.Vector;

public class FormsAdapter extends CursorAdapter {
    /**
     * Chooses which of the two button layouts bindView uses; it stays false until
     * setIsMerchandiser is called.
     */
    private Boolean m_isMerchandiser = false;
    /**
     * Form ids from column 1, in the order they were tapped. A tap on an id that is already here
     * removes it, so the vector holds no duplicates.
     */
    private final Vector<Integer> m_selectedItems = new Vector<Integer>();
    private FormsAdapterDelegate m_delegate = null;

    /**
     * Callbacks from row taps: setupSelectedFormsMode runs after each selection toggle, and
     * openPeopleAssignDialog receives the ids of the forms to assign.
     */
    public interface FormsAdapterDelegate {
        void setupSelectedFormsMode();

        void openPeopleAssignDialog(Vector<Integer> selectedItemIds);
    }

    public FormsAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view adds the row to parent itself.
        return LayoutInflater.from(context).inflate(R.layout.table_row_form, parent, false);
    }

    public void setIsMerchandiser(Boolean flag) {
        m_isMerchandiser = flag;
    }

    public void setDelegate(FormsAdapterDelegate delegate) {
        m_delegate = delegate;
    }

    /**
     * Only empties the selection; rows already on screen keep their highlight until they are bound
     * again.
     */
    public void clear() {
        m_selectedItems.clear();
    }

    /**
     * Moves the cursor to position and returns false only when a ButtonStatus column exists and
     * holds "readonly" in any case. A cursor without that column makes every row accessible, and
     * "ReadOnly" counts the same as "readonly".
     */
    public boolean isAccessItem(int position) {
        Cursor cursor = (Cursor) getItem(position);
        int buttonStatusIndex = cursor.getColumnIndex("ButtonStatus");
        boolean ret = true;
        if (buttonStatusIndex >= 0) {
            String type = cursor.getString(buttonStatusIndex);
            if (type.equalsIgnoreCase("readonly")) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns the live vector, so changes made by the caller show up in the next bindView.
     */
    public Vector<Integer> selectedItems() {
        return m_selectedItems;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is stored in the view's tag, so the findViewById lookups run only on the
        // first bind of each inflated row.
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();

            holder.nameTextView = view.findViewById(R.id.nameTextView);
            holder.peopleImageButton = view.findViewById(R.id.peopleImageButton);
            holder.detailsImageButton = view.findViewById(R.id.detailsImageButton);

            holder.statusTextView = view.findViewById(R.id.textView33);
            holder.circleView = view.findViewById(R.id.progressView);
            holder.selectorButton = view.findViewById(R.id.selectorButton);
            holder.rowBodyLinear = view.findViewById(R.id.rowBodyLinear);
            holder.checkImageView = view.findViewById(R.id.checkImageView);

            view.setTag(holder);
        }

        // Columns are read by fixed position, so the query must put id, name, status id and
        // assigned flag at indexes 1 to 4.
        final int formId = cursor.getInt(1);
        String name = cursor.getString(2);
        int statusId = cursor.getInt(3);
        int assigned = cursor.getInt(4);

        holder.nameTextView.setText(name);

        // A merchandiser sees neither button. The name is drawn in colorGrayUser only for status 9
        // when the active project is missing or its allowMobChangeAnketa value is 0; every other
        // case draws it in colorBlack.
        if (m_isMerchandiser) {
            holder.peopleImageButton.setVisibility(View.GONE);
            holder.detailsImageButton.setVisibility(View.GONE);

            if (statusId == 9) {
                Project pp = Components.sharedProject().getUserManager().getActiveProject();

                if (pp != null && pp.getIntValue("allowMobChangeAnketa") != 0) {
                    holder.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorBlack));
                } else {
                    holder.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorGrayUser));
                }
            } else {
                holder.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorBlack));
            }
        } else {
            // Other users get the people button only with the assign permission, and its icon is
            // user_active only when assigned is exactly 1. The details button is hidden in both
            // branches.
            if (Components.sharedProject().getPermissionManager().canAssignUser()) {
                holder.peopleImageButton.setVisibility(View.VISIBLE);

                if (assigned == 1) {
                    holder.peopleImageButton.setImageResource(R.drawable.user_active);
                } else {
                    holder.peopleImageButton.setImageResource(R.drawable.user_inactive);
                }
            } else {
                holder.peopleImageButton.setVisibility(View.GONE);
            }

            holder.detailsImageButton.setVisibility(View.GONE);
        }

        boolean updated = false;

        // When a ShortName column exists its text replaces the default status label, but the
        // circle colour still comes from statusId. For example, ShortName "X" with status 2 shows
        // "X" in the circle colour of status 2.
        if (cursor.getColumnIndex("ShortName") > -1) {
            updated = true;
        }

        if (updated) {
            int shortNameIndex = cursor.getColumnIndex("ShortName");
            String code = "";

            if (shortNameIndex >= 0) {
                code = cursor.getString(shortNameIndex);
            }

            holder.statusTextView.setText(code);
        }

        boolean isAccessViewEnabled = true;

        // The same readonly test as isAccessItem, run on the row already under the cursor.
        int buttonStatusIndex = cursor.getColumnIndex("ButtonStatus");

        if (buttonStatusIndex >= 0) {
            String type = cursor.getString(buttonStatusIndex);
            if (type.equalsIgnoreCase("readonly")) {
                isAccessViewEnabled = false;
            }
        }

        // status id -> default short label (unless the cursor has ShortName) and circle color
        if (statusId == 1) {
            if (!updated) {
                holder.statusTextView.setText("НЗ");
            }
            holder.circleView.setColor(Color.parseColor("#9e9e9e"));
        } else if (statusId == 2) {
            if (!updated) {
                holder.statusTextView.setText("З");
            }
            holder.circleView.setColor(Color.parseColor("#2196f3"));
        } else if (statusId == 4) {
            if (!updated) {
                holder.statusTextView.setText("НД");
            }
            holder.circleView.setColor(Color.parseColor("#ff9800"));
        } else if (statusId == 3) {
            if (!updated) {
                holder.statusTextView.setText("П");
            }
            holder.circleView.setColor(Color.parseColor("#8bc34a"));
        } else if (statusId == 8) {
            if (!updated) {
                holder.statusTextView.setText("О");
            }
            holder.circleView.setColor(Color.parseColor("#f44336"));
        } else if (statusId == 7) {
            if (!updated) {
                holder.statusTextView.setText("ПР");
            }
            holder.circleView.setColor(Color.parseColor("#4caf50"));
        } else if (statusId == 9) {
            if (!updated) {
                holder.statusTextView.setText("НО");
            }
            holder.circleView.setColor(Color.parseColor("#E0E0E0"));
        }

        // A status id outside 1, 2, 3, 4, 7, 8 and 9 sets neither a label nor a circle colour, so
        // the view keeps what it last showed unless ShortName replaced the label. The holder is
        // copied to a final local so the lambdas below can capture it.
        final ViewHolder finalHolder = holder;

        if (isAccessViewEnabled) {
            // The tap toggles only when the active project's role allows multi-select; otherwise
            // it does nothing. It updates this row's check and background directly, then tells the
            // delegate so it can switch into selected-forms mode.
            holder.selectorButton.setOnClickListener(v -> {
                if (isMultiSelectEnable()) {
                    boolean isFoundedAlready = false;

                    // The first scan only finds out whether formId is present; the second removes
                    // its first match and stops.
                    for (int i = 0; i < m_selectedItems.size(); i++) {
                        if (m_selectedItems.get(i) == formId) {
                            isFoundedAlready = true;
                            break;
                        }
                    }

                    if (isFoundedAlready) {
                        for (int i = 0; i < m_selectedItems.size(); i++) {

                            if (m_selectedItems.get(i) == formId) {
                                m_selectedItems.remove(i);

                                finalHolder.checkImageView.setVisibility(View.INVISIBLE);
                                finalHolder.rowBodyLinear.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorWhite));
                                break;
                            }
                        }
                    } else {
                        m_selectedItems.add(formId);

                        finalHolder.checkImageView.setVisibility(View.VISIBLE);
                        finalHolder.rowBodyLinear.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorRowSelected));
                    }

                    m_delegate.setupSelectedFormsMode();
                }
            });

            // Opens the assign dialog for this one form, whatever the multi-selection holds.
            holder.peopleImageButton.setOnClickListener(v -> {
                Vector<Integer> selectedItemIds = new Vector<>();
                selectedItemIds.add(formId);
                m_delegate.openPeopleAssignDialog(selectedItemIds);
            });
        } else {
            // recycled rows must not keep listeners bound to another form
            holder.selectorButton.setOnClickListener(null);
            holder.peopleImageButton.setOnClickListener(null);
        }

        // Every bind restores the check and background from the selection, because a recycled view
        // may still show another form's state. A match returns early; otherwise the row is reset
        // to unselected.
        for (int i = 0; i < m_selectedItems.size(); i++) {
            if (m_selectedItems.get(i) == formId) {
                finalHolder.checkImageView.setVisibility(View.VISIBLE);
                finalHolder.rowBodyLinear.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorRowSelected));
                return;
            }
        }

        finalHolder.checkImageView.setVisibility(View.INVISIBLE);
        finalHolder.rowBodyLinear.setBackgroundColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorWhite));
    }

    /**
     * Returns false when there is no active project, and true only for the roleId values listed
     * below.
     */
    private boolean isMultiSelectEnable() {
        Project currentProject = Components.sharedProject().getUserManager().getActiveProject();

        if (currentProject == null) {
            return false;
        }

        // role ids that may select several forms at once
        int role = currentProject.getIntValue("roleId");
        return role == 1
                || role == 3
                || role == 11
                || role == 10
                || role == 2;
    }

    /**
     * Caches the row's child views so that bindView finds them only once per inflated row.
     */
    class ViewHolder {
        TextView nameTextView;
        ImageButton peopleImageButton;
        ImageButton detailsImageButton;
        TextView statusTextView;
        MultiColorCircleView circleView;
        Button selectorButton;
        LinearLayout rowBodyLinear;
        ImageView checkImageView;
    }
}
