/*
 * Shows each row of a point cursor as a table_row_point view: the name from column 1, grey or
 * black text from the active flag in column 4, a client count computed from the latitude and
 * longitude in columns 2 and 3, and a fixed grey circle. newView only inflates the row. On its
 * first bind, bindView looks up the child views and caches them in a Saver tag.
 */
package com.teltaren.client.ui.activities.projects.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltaren.client.OApplication;
import com.teltaren.client.R;
import com.teltaren.client.main.project.cursors.PointCursorGenerator;
import com.teltaren.client.ui.components.MultiColorCircleView;

import java.util.Locale;

public class PointsAdapter extends CursorAdapter {
    public PointsAdapter(Context context, Cursor cursor) {
        // Flags 0 means the base adapter neither requeries automatically nor registers a content
        // observer, so the caller must swap the cursor to show new data.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view adds the returned row itself.
        return LayoutInflater.from(context).inflate(R.layout.table_row_point, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is null only on the first bind of a freshly inflated row, so recycled rows skip
        // the findViewById lookups.
        Saver saver = (Saver) view.getTag();
        if (saver == null) {
            saver = new Saver();
            saver.nameTextView = view.findViewById(R.id.nameTextView);
            saver.circleView = view.findViewById(R.id.circleColor);
            saver.clientsTextView = view.findViewById(R.id.clientsTextView);
            view.setTag(saver);
        }
        String name = cursor.getString(1);
        int isActive = cursor.getInt(4);
        double latitude = cursor.getDouble(2);
        double longitude = cursor.getDouble(3);
        // The count is computed again on every bind, so scrolling repeats this lookup for each row
        // that appears.
        int countClients = PointCursorGenerator.countClients(latitude, longitude);
        saver.nameTextView.setText(name);
        // Only the value 0 gives grey text; any other value gives black.
        if (isActive == 0) {
            saver.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorGray));
        } else {
            saver.nameTextView.setTextColor(ContextCompat.getColor(OApplication.getAppContext(), R.color.colorBlack));
        }
        saver.clientsTextView.setText(String.format(Locale.getDefault(), "%d", countClients));
        saver.circleView.setColor(Color.parseColor("#9e9e9e"));

    }

    /**
     * Holds the child views of one row so that they are looked up once per inflated view.
     */
    class Saver {
        public TextView nameTextView;
        public MultiColorCircleView circleView;
        public TextView clientsTextView;
    }

}
